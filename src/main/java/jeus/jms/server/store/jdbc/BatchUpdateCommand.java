/*
 * Collects single-row update commands that share one query and runs them as one JDBC batch inside
 * one transaction. Callers join with addCommand until the batch is full or has begun executing.
 * run first waits up to a configured time for more commands to arrive, and is woken early when the
 * batch fills. executeStatement binds each command's parameters in turn and sums the update
 * counts. After that, every joined command is told it succeeded with SUCCESS_NO_INFO, or failed
 * with the batch's error, and the list is cleared.
 */
package jeus.jms.server.store.jdbc;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.logging.JeusLogger;

public class BatchUpdateCommand<T extends IntegerUpdateCommand, S extends JdbcPersistenceStore> extends DatabaseCommand<Integer, S> {
	final protected static JeusLogger batchLogger = LogUtils.getLogger(BatchUpdateCommand.class);
	
	private final String name;
	protected final List<T> commands;
	/**
	 * Set once execution starts or fails. After that, addCommand returns false and the caller must
	 * run its command on its own.
	 */
	protected volatile boolean disabled = false;
	protected int updateCount;
	protected int commandCount;
	private final boolean checkConstraints;

	public BatchUpdateCommand(String name, S store) {
		this(name, store, true);
	}
	
	public BatchUpdateCommand(String name, S store, boolean checkConstraints) {
		super(store);
		this.name = name;
		commands = new ArrayList<>();
		this.checkConstraints = checkConstraints;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[0];
	}

	public final synchronized boolean addCommand(T command) {
		// With checkConstraints false, neither the size limit nor the early wake-up applies, so
		// the batch grows without bound until it runs.
		if (disabled || checkConstraints && commands.size() >= getMaxBatchUpdateSize())
			return false;

		commands.add(command);
		// Wakes a thread parked in delay() as soon as the batch reaches its maximum size, instead
		// of letting it sit out the full wait time.
		if (checkConstraints && getBatchUpdateWaitTime() > 0 && commands.size() >= getMaxBatchUpdateSize())
			notifyAll();
		return true;
	}

	protected int getMaxBatchUpdateSize() {
		return JeusJMSProperties.MAX_BATCH_UPDATE_SIZE;
	}

	long getBatchUpdateWaitTime() {
		return JeusJMSProperties.BATCH_UPDATE_WAIT_TIME;
	}

	@Override
	protected boolean isAutoCommit() {
		return false;
	}

	@Override
	public String getQuery() {
		// All commands are assumed to share the first one's query. An empty batch yields null,
		// which makes DatabaseCommand.run skip the database and call executeDone(null).
		return commands.isEmpty() ? null : commands.get(0).getQuery();
	}

	@Override
	public void run() {
		delay();
		super.run();
	}

	/**
	 * wait releases this monitor, so addCommand can still add commands during the delay. An
	 * interrupt just ends the wait early.
	 */
	private synchronized void delay() {
		if (getBatchUpdateWaitTime() > 0 && commands.size() < getMaxBatchUpdateSize()) {
			try {
				wait(getBatchUpdateWaitTime());
			} catch (InterruptedException ignore) {
			}
		}
	}

	@Override
	public synchronized Integer executeStatement(PreparedStatement stmt) throws Throwable {
		// Closing the batch under the same lock as addCommand means no command can join after its
		// parameters have been bound.
		disabled = true;

		if(LogUtils.isLoggable(batchLogger, Level.FINER)) {
			batchLogger.log(Level.FINER, "["+getName()+"]command count is " + commands.size());
		}

		commandCount = commands.size();

		if (commands.isEmpty()) {
			updateCount = 0;
			return 0;
		}

		for (T command : commands) {
			DatabaseCommandParameter[] params = command.getParameters();
			for (int i = 0; i < params.length; i++)
				params[i].setParameter(i + 1, stmt);

			stmt.addBatch();
		}
		int[] counts = stmt.executeBatch();

		// Negative driver codes such as SUCCESS_NO_INFO (-2) are skipped, so a driver that reports
		// no counts gives a total of 0.
		for (int count : counts) {
			if (count >= 0)
				updateCount += count;
		}
		return updateCount;
	}

	@Override
	public Integer executeStatement(Statement stmt, String query) throws Throwable {
		// Batches need a PreparedStatement, and the inherited needPreparedStatement returns true,
		// so run never reaches this overload.
		throw new UnsupportedOperationException("executeStatement");
	}

	@Override
	public void executeDone(Integer result) {
		for (T command : commands)
			command.executeDone(Statement.SUCCESS_NO_INFO);
		commands.clear();
		super.executeDone(result);
	}

	@Override
	public final void executeFailed(Throwable error) {
		synchronized (this) {
			disabled = true;
		}
		// Every joined command fails with the batch, so no caller waits on it for ever.
		for (T command : commands)
			command.executeFailed(error);
		this.commands.clear();
		super.executeFailed(error);
	}

	@Override
	public String toString() {
		return commands.toString();
	}
}
