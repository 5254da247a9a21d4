/*
 * Collects database commands by name during an XA phase and runs them together. addCommand
 * replaces an earlier command of the same name but keeps its original position, and getCommand
 * lets a caller find a queued batch to extend. synchronize runs the commands in insertion order on
 * one non-autocommit connection, which it binds to the thread through
 * JdbcPersistenceStore.bindConnection. It commits once at the end, or on any failure rolls back
 * and throws a JMSException; either way it unbinds and clears the queue.
 */
package jeus.jms.server.store.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.sql.DataSource;

import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.server.store.XASynchronization;

/**
 * The batches the JDBC stores queue by name during an XA phase. synchronize() runs them in the
 * order they were added on one connection, in one database transaction: while they run, the stores
 * hand out that connection with its commit, rollback and close held back.
 */
public class JdbcXASynchronization implements XASynchronization {
	private final DataSource dataSource;

	private final Map<String, DatabaseCommand> commands = new LinkedHashMap<String, DatabaseCommand>();

	public JdbcXASynchronization(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public synchronized DatabaseCommand getCommand(String name) {
		return commands.get(name);
	}

	public synchronized void addCommand(DatabaseCommand command) {
		commands.put(command.getName(), command);
	}

	public synchronized void synchronize() throws JMSException {
		// With nothing queued, no connection is opened.
		if (commands.isEmpty()) {
			return;
		}
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			conn.setAutoCommit(false);
			// The stores receive the holding proxy, so the commands' own commit, rollback or close
			// calls cannot end the transaction; the real connection is kept for the commit below.
			JdbcPersistenceStore.bindConnection(hold(conn));
			for (DatabaseCommand command : commands.values()) {
				command.executeAndWait();
			}
			conn.commit();
		} catch (Throwable e) {
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException ignore) {
				}
			}
			// Any Throwable, including an Error, is wrapped after the rollback.
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._6003, e);
		} finally {
			// Unbinding and clearing happen even after a failure, so failed commands are not run
			// again by a later call.
			JdbcPersistenceStore.bindConnection(null);
			commands.clear();
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
	}

	private static Connection hold(final Connection conn) {
		// Matching is by method name, so every overload of commit, rollback, close and
		// setAutoCommit is ignored, and getAutoCommit always reports false. Other calls go to the
		// real connection, with InvocationTargetException unwrapped so callers see the original
		// SQLException.
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String name = method.getName();
						if (name.equals("commit") || name.equals("rollback") || name.equals("close")
								|| name.equals("setAutoCommit")) {
							return null;
						}
						if (name.equals("getAutoCommit")) {
							return Boolean.FALSE;
						}
						try {
							return method.invoke(conn, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}
}
