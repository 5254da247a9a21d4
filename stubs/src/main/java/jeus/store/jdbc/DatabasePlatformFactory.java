/*
 * Stand-in for the host application server's database platform lookup (jeus.store.jdbc): picks the
 * platform by the product name the driver reports.
 */
package jeus.store.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import jeus.store.jdbc.platform.DerbyPlatform;

public class DatabasePlatformFactory {
    public static DatabasePlatform findPlatform(Connection con) throws SQLException {
        String product = con.getMetaData().getDatabaseProductName();
        if (product != null && product.contains("Derby")) {
            return new DerbyPlatform();
        }
        return new DatabasePlatform();
    }
}
