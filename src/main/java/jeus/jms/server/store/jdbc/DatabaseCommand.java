/*
 * Base class for one database operation. run borrows a connection, sets its auto-commit mode to
 * what the subclass wants, and builds a prepared or plain statement. The subclass executes it,
 * then run commits or rolls back when auto-commit is off and records the result or the error. A
 * one-shot latch holds callers in await until executeDone or executeFailed has fired. execute runs
 * on the calling thread, so the waiting variants return right after run completes.
 */
package jeus.jms.server.store.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.store.jdbc.DatabasePlatform;
import jeus.util.logging.JeusLogger;

public abstract class DatabaseCommand<T, S extends JdbcPersistenceStore> implements Runnable, DatabaseConstants {
	protected static final JeusLogger logger = LogUtils.getLogger(DatabaseCommand.class);

	protected final S store;
	protected final DatabasePlatform dbmsPlatform;
	private Throwable error;
	private T result;
	/**
	 * Counted down once, by whichever of executeDone or executeFailed comes first. Later countDown
	 * calls have no effect.
	 */
	private final CountDownLatch latch = new CountDownLatch(1);

	protected DatabaseCommand(S store) {
		this.store = store;
		this.dbmsPlatform = store.getDatabasePlatform();
	}

	public S getStore() {
		return store;
	}

	abstract public String getName();

	abstract public String getQuery();

	abstract public DatabaseCommandParameter[] getParameters();

	abstract public T executeStatement(PreparedStatement stmt) throws Throwable;
	
	abstract public T executeStatement(Statement stmt, String query) throws Throwable;

	protected boolean isAutoCommit() {
		return true;
	}

	public String createQuery() {
		return getQuery();
	}
	
	public boolean needPreparedStatement() {
		return true;
	}

	@Override
	public void run() {
		Connection conn = null;
		Statement stmt = null;
		try {
			String query = createQuery();
			if(query != null) {
				conn = store.getConnection();

				// Any open transaction is committed before the mode is switched, so earlier work
				// on a pooled connection is not mixed into this command's transaction.
				if (conn.getAutoCommit() != isAutoCommit()) {
					if (conn.getAutoCommit() == false)
						conn.commit();
					conn.setAutoCommit(isAutoCommit());
				}
				
				T result;
				if(needPreparedStatement()) {
					PreparedStatement pstmt = conn.prepareStatement(query);
					stmt = pstmt;
					DatabaseCommandParameter[] params = getParameters();
					// JDBC parameter indexes start at 1, so params[0] binds placeholder 1.
					for (int i = 0; i < params.length; i++) {
						params[i].setParameter(i + 1, pstmt);
					}
					
					if(LogUtils.isLoggable(logger, JeusMessage_JMS5._5501_LEVEL))
						LogUtils.log(logger, JeusMessage_JMS5._5501_LEVEL, JeusMessage_JMS5._5501, new Object[] { getName(), query + (params.length > 0 ? Arrays.asList(params) : "") });
					
					result = executeStatement(pstmt);
				} else {
					if(LogUtils.isLoggable(logger, JeusMessage_JMS5._5501_LEVEL))
						LogUtils.log(logger, JeusMessage_JMS5._5501_LEVEL, JeusMessage_JMS5._5501, new Object[] { getName(), query });
				
					stmt = conn.createStatement();
						
					result = executeStatement(stmt, query); 
				}
				
				// Commits only in manual mode. In auto-commit mode the driver has already
				// committed the statement.
				if (!isAutoCommit())
					conn.commit();
				executeDone(result);
			} else {
				// A null query means there is nothing to run. No connection is taken, and waiters
				// are released with a null result.
				executeDone(null);
			}
		} catch (Throwable e) {
			// A failed command in manual mode is rolled back before waiters see the error. A
			// rollback failure is only logged, so the original error is the one reported.
			if (!isAutoCommit() && conn != null) {
				try {
					conn.rollback();
				} catch (SQLException re) {
					if(logger.isLoggable(Level.SEVERE))
						logger.log(Level.SEVERE, "failed to rollback.", re);
				} 
			}
			executeFailed(e);
		} finally {
			// Runs on every path, including the null-query path, where both stmt and conn are
			// still null.
			store.closeStatement(stmt);
			store.closeConnection(conn);
		}
	}
	
	public final void execute() {
		run();
	}

	public final T executeAndWait() throws Throwable {
		execute();
		return await();
	}

	/**
	 * The store handles the error first, and then it is rethrown unchecked so callers need no
	 * throws clause.
	 */
	public final T executeAndWaitIfErrorSuspend() {
		execute();
		try {
			return await();
		} catch (Throwable e) {
			store.handleException(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Blocks without a timeout, so a command that never reaches executeDone or executeFailed
	 * leaves its waiters stuck.
	 */
	final T await() throws Throwable {
		latch.await();
		if (error != null)
			throw error;
		return result;
	}

	public final boolean awaitNoError() {
		try {
			await();
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	public void executeDone(T result) {
		// Once an error is recorded, a later success is ignored.
		if (error != null)
			return;
		this.result = result;
		latch.countDown();
	}

	public void executeFailed(Throwable error) {
		// Only the first error is kept. Later failures do not replace it.
		if (this.error != null)
			return;
		this.error = error;
		latch.countDown();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality depends only on getName, so two commands with the same name but different
		// parameters compare equal.
		return obj instanceof DatabaseCommand && ((DatabaseCommand)obj).getName().equals(getName());
	}
}
