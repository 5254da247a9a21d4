/*
 * Base for stores kept in one database table each. startInternal drops the table first when
 * DELETE_TABLES_ON_START is set, then creates the table if it is missing. Commands borrow
 * connections through getConnection and closeConnection; a connection bound to the current thread
 * by bindConnection is handed out instead of a new one and is never closed here. handleException
 * adds a JDBC reconnect when a lost-connection SQL state appears anywhere in the cause chain.
 */
package jeus.jms.server.store.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.store.BasePersistenceStore;
import jeus.jms.server.store.PersistenceStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.jdbc.command.CreateTableCommand;
import jeus.store.jdbc.DatabasePlatform;
import jeus.util.logging.JeusLogger;

/**
 * A store part kept in one database table, which start() creates when it is missing. While an
 * XA synchronization runs its commands on a thread, every store hands out that synchronization's
 * connection there, so the commands share one database transaction.
 */
public abstract class JdbcPersistenceStore extends BasePersistenceStore {
	private static final JeusLogger logger = LogUtils.getLogger(JdbcPersistenceStore.class);

	/**
	 * Static, so one binding is shared by every JDBC store working on the same thread.
	 */
	private static final ThreadLocal<Connection> synchronizationConnection = new ThreadLocal<Connection>();

	protected final String tableName;

	protected final DatabasePlatform databasePlatform;

	protected final DataSource jdbcSource;

	protected JdbcPersistenceStore(PersistenceStoreManager storeManager, PersistenceStore dependentStore, String tableName) {
		super(storeManager, dependentStore);
		this.tableName = tableName;
		this.databasePlatform = storeManager.getJdbcPlatform();
		this.jdbcSource = storeManager.getJdbcSource();
	}

	/**
	 * Null removes the entry rather than storing null, so the thread keeps no stale binding once a
	 * synchronization ends.
	 */
	static void bindConnection(Connection connection) {
		if (connection == null) {
			synchronizationConnection.remove();
		} else {
			synchronizationConnection.set(connection);
		}
	}

	protected abstract CreateTableCommand getCreateTableCommand();

	@Override
	protected void startInternal() throws Throwable {
		// The drop runs only when the table exists, because DROP TABLE on a missing table would
		// fail.
		if (JeusJMSProperties.DELETE_TABLES_ON_START && checkTable()) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7401_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._7401_LEVEL, JeusMessage_JMS5._7401, tableName);
			}
			Connection conn = getConnection();
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				stmt.executeUpdate("DROP TABLE " + tableName);
			} finally {
				closeStatement(stmt);
				closeConnection(conn);
			}
		}
		// The table is checked again after the optional drop, so a dropped table is recreated
		// within the same start.
		if (!checkTable()) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7402_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._7402_LEVEL, JeusMessage_JMS5._7402, tableName);
			}
			CreateTableCommand command = getCreateTableCommand();
			// A subclass may return null to leave table creation out.
			if (command != null) {
				command.executeAndWait();
			}
		}
	}

	public boolean checkTable() throws SQLException {
		Connection conn = getConnection();
		try {
			// The connection is returned through closeConnection, so a bound synchronization
			// connection stays open.
			return DatabasePlatform.checkTable(conn, tableName);
		} finally {
			closeConnection(conn);
		}
	}

	public Connection getConnection() throws SQLException {
		// A thread-bound connection takes precedence and is returned without the acquisition log
		// message.
		Connection conn = synchronizationConnection.get();
		if (conn != null) {
			return conn;
		}
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7403_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7403_LEVEL, JeusMessage_JMS5._7403, jdbcSource);
		}
		return jdbcSource.getConnection();
	}

	public void closeConnection(Connection conn) {
		// The bound connection belongs to the synchronization that bound it; closing it here would
		// end the shared transaction partway through.
		if (conn == null || conn == synchronizationConnection.get()) {
			return;
		}
		try {
			conn.close();
		} catch (SQLException e) {
			// Close failures are logged, not thrown, so cleanup in finally blocks never replaces
			// the exception that was already propagating.
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7404_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._7404_LEVEL, JeusMessage_JMS5._7404, conn, e);
			}
		}
	}

	public void closeStatement(Statement stmt) {
		if (stmt == null) {
			return;
		}
		try {
			stmt.close();
		} catch (SQLException e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7405_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._7405_LEVEL, JeusMessage_JMS5._7405, stmt, e);
			}
		}
	}

	public void closeResultSet(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			rs.close();
		} catch (SQLException e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7406_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._7406_LEVEL, JeusMessage_JMS5._7406, rs, e);
			}
		}
	}

	/**
	 * A lost database connection (SQL state class 08) suspends the engine until the database
	 * answers again.
	 */
	@Override
	public void handleException(Throwable e) {
		super.handleException(e);
		// For example, an SQLException with state 08006 wrapped inside another exception still
		// matches. The first match triggers a single reconnect and the loop stops there.
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			if (cause instanceof SQLException && ((SQLException) cause).getSQLState() != null
					&& ((SQLException) cause).getSQLState().startsWith("08")) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7407_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS5._7407_LEVEL, JeusMessage_JMS5._7407);
				}
				storeManager.reconnectJDBC();
				return;
			}
		}
	}

	public String getTableName() {
		return tableName;
	}

	public DatabasePlatform getDatabasePlatform() {
		return databasePlatform;
	}

	public String getServerName() {
		return storeManager.getBrokerName();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + tableName + "]";
	}
}
