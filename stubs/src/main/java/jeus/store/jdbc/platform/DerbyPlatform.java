/*
 * Stand-in for the host application server's Apache Derby platform (jeus.store.jdbc.platform):
 * makes and shuts down the embedded Derby database that the journal store keeps its destinations
 * and durable subscriptions in.
 */
package jeus.store.jdbc.platform;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;

import jeus.store.jdbc.DatabasePlatform;

public class DerbyPlatform extends DatabasePlatform {
    public static DataSource getEmbeddedDataSource(String dir) {
        EmbeddedDataSource dataSource = new EmbeddedDataSource();
        dataSource.setDatabaseName(dir);
        dataSource.setCreateDatabase("create");
        return dataSource;
    }

    /**
     * Derby reports a successful shutdown as an SQLException, so that one is expected.
     */
    public static void shutdownEmbeddedDataSource(DataSource dataSource) {
        if (!(dataSource instanceof EmbeddedDataSource)) {
            return;
        }
        EmbeddedDataSource shutdown = new EmbeddedDataSource();
        shutdown.setDatabaseName(((EmbeddedDataSource) dataSource).getDatabaseName());
        shutdown.setShutdownDatabase("shutdown");
        try {
            shutdown.getConnection().close();
        } catch (SQLException expected) {
        }
    }
}
