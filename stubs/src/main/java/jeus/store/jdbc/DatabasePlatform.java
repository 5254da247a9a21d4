/*
 * Stand-in for the host application server's database platform (jeus.store.jdbc): what the JMS
 * JDBC store needs to know about a database, read from the driver's metadata, with standard SQL
 * column types. Platform subclasses adjust it for one product.
 */
package jeus.store.jdbc;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabasePlatform {
    private boolean supportsBatchUpdates = true;

    public void init(Connection con) throws SQLException {
        supportsBatchUpdates = con.getMetaData().supportsBatchUpdates();
    }

    /**
     * Looks the table up in the metadata, in the identifier case the database stores.
     */
    public static boolean checkTable(Connection con, String tableName) throws SQLException {
        DatabaseMetaData metaData = con.getMetaData();
        String name = tableName;
        if (metaData.storesUpperCaseIdentifiers()) {
            name = tableName.toUpperCase();
        } else if (metaData.storesLowerCaseIdentifiers()) {
            name = tableName.toLowerCase();
        }
        ResultSet rs = metaData.getTables(null, null, name, new String[] { "TABLE" });
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

    public boolean supportsBatchUpdates() {
        return supportsBatchUpdates;
    }

    /**
     * Messages at or above this length are written alone rather than in a batch.
     */
    public int getMaxRowSize() {
        return Integer.MAX_VALUE;
    }

    public byte[] getBinaryData(ResultSet rs, String column, int length) throws SQLException {
        Blob blob = rs.getBlob(column);
        if (blob == null) {
            return null;
        }
        return blob.getBytes(1, (int) Math.min(length, blob.length()));
    }

    /**
     * The SQL type of a column holding values of the given Java type; size applies to strings.
     */
    public String getColumnType(Class<?> type, Object size) {
        if (type == String.class) {
            return "VARCHAR(" + (size == null ? 255 : size) + ")";
        } else if (type == Long.class) {
            return "BIGINT";
        } else if (type == Integer.class) {
            return "INTEGER";
        } else if (type == Short.class || type == Byte.class || type == Boolean.class) {
            return "SMALLINT";
        }
        return "BLOB";
    }
}
