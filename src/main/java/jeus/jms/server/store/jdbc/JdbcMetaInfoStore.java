/*
 * Guards the JDBC store against a schema-version mismatch at startup. startInternal runs
 * checkVersion, which reads the stored version through GetMetaInfoCommand when the meta-info table
 * exists, and throws if it differs from the provider version. If the table is missing but the
 * destination table exists, the database is treated as predating versioning and is rejected.
 * Otherwise the table is created and the current version is inserted through
 * InsertMetaInfoCommand.
 */
package jeus.jms.server.store.jdbc;

import jeus.jms.Version;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.jdbc.command.CreateMetaInfoTableCommand;
import jeus.jms.server.store.jdbc.command.CreateTableCommand;
import jeus.jms.server.store.jdbc.command.GetMetaInfoCommand;
import jeus.jms.server.store.jdbc.command.InsertMetaInfoCommand;
import jeus.store.jdbc.DatabasePlatform;

public class JdbcMetaInfoStore extends JdbcPersistenceStore {

	/**
	 * Reported in place of a stored version when only the destination table is present.
	 */
	private static final String VERSION_NOT_EXISTS = "2.5 or lower";

	public JdbcMetaInfoStore(PersistenceStoreManager storeManager, String tableName) {
		super(storeManager, null, tableName);
	}

	@Override
	protected CreateTableCommand getCreateTableCommand() {
		return new CreateMetaInfoTableCommand(this);
	}

	@Override
	public void recover() throws Throwable {

	}

	@Override
	public void startInternal() throws Throwable {
		checkVersion();
	}

	public void checkVersion() throws Throwable {
		if (checkTable()) {
			Version version = getDBVersion();
			// When the table exists but has no row for this server, GetMetaInfoCommand returns
			// AMBIGUOUS_VERSION, and that value goes through this same comparison.
			if (!version.equals(Version.PROVIDER_VERSION)) {
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2601, version, Version.PROVIDER_VERSION);
			}
		} else {
			// If you have been using the 2.5 or lower version, metainfo table does not exist
			if (DatabasePlatform.checkTable(jdbcSource.getConnection(), storeManager.getDestinationTableName())) {
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2601, VERSION_NOT_EXISTS,
						Version.PROVIDER_VERSION);
			}

			// Creation must come before the insert, because the insert writes into this table; a
			// null command skips creation.
			CreateTableCommand createTableCommand = getCreateTableCommand();
			if (createTableCommand != null) {
				createTableCommand.executeAndWait();
			}
			InsertMetaInfoCommand command = new InsertMetaInfoCommand(this);
			command.executeAndWait();
		}
	}

	public Version getDBVersion() throws Throwable {
		GetMetaInfoCommand command = new GetMetaInfoCommand(this);
		return command.executeAndWait();
	}

}
