/*
 * Runs a batch of key-bound update commands as a few IN statements. createQuery closes the batch
 * to new commands and returns the base query. executeStatement groups the commands by every
 * parameter value except the last, then issues one prepared statement per 500 keys of each group
 * and adds up the update counts.
 */
package jeus.jms.server.store.jdbc;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Folds same-shaped updates into few statements. Each command's query must end with
 * "<key column>=?" and bind the key last: commands whose other parameters are equal become one
 * statement whose condition is "<key column> IN (?, ?, ...)".
 */
public class OrBatchUpdateCommand<T extends IntegerUpdateCommand, S extends JdbcPersistenceStore> extends BatchUpdateCommand<T, S> {
	/**
	 * Caps the placeholders per statement. For example, a group of 1203 keys is sent as statements
	 * of 500, 500 and 203 keys.
	 */
	private static final int MAX_KEYS_PER_STATEMENT = 500;

	public OrBatchUpdateCommand(String name, S store) {
		super(name, store);
	}

	public OrBatchUpdateCommand(String name, S store, boolean checkConstraints) {
		super(name, store, checkConstraints);
	}

	@Override
	public boolean needPreparedStatement() {
		// The plain Statement is used only to reach its connection; each chunk gets its own
		// prepared statement.
		return false;
	}

	@Override
	public synchronized String createQuery() {
		// No command can join once the query is taken.
		disabled = true;
		return getQuery();
	}

	@Override
	public synchronized Integer executeStatement(Statement stmt, String query) throws Throwable {
		commandCount = commands.size();
		Map<List<Object>, List<DatabaseCommandParameter>> groups = new LinkedHashMap<List<Object>, List<DatabaseCommandParameter>>();
		Map<List<Object>, DatabaseCommandParameter[]> heads = new LinkedHashMap<List<Object>, DatabaseCommandParameter[]>();
		for (T command : commands) {
			DatabaseCommandParameter[] params = command.getParameters();
			// Every command needs at least one parameter, since the last one is taken as the key.
			// Value lists compare element by element, so commands (3, id 7), (3, id 9) and (0, id
			// 8) form two groups: [3] with keys 7 and 9, and [0] with key 8.
			DatabaseCommandParameter[] head = Arrays.copyOf(params, params.length - 1);
			List<Object> values = new ArrayList<Object>();
			for (DatabaseCommandParameter param : head) {
				values.add(param.getValue());
			}
			// Groups keep their first-seen order. heads keeps the first command's leading
			// parameters for binding, which is valid because every command in the group has the
			// same values.
			if (!groups.containsKey(values)) {
				groups.put(values, new ArrayList<DatabaseCommandParameter>());
				heads.put(values, head);
			}
			groups.get(values).add(params[params.length - 1]);
		}
		// The cut is at the last "=?". For example, "UPDATE T SET S=? WHERE ID=?" becomes "UPDATE
		// T SET S=? WHERE ID", followed by " IN (?, ?)".
		String prefix = query.substring(0, query.lastIndexOf("=?"));
		updateCount = 0;
		for (Map.Entry<List<Object>, List<DatabaseCommandParameter>> group : groups.entrySet()) {
			List<DatabaseCommandParameter> keys = group.getValue();
			for (int from = 0; from < keys.size(); from += MAX_KEYS_PER_STATEMENT) {
				List<DatabaseCommandParameter> chunk = keys.subList(from, Math.min(keys.size(), from + MAX_KEYS_PER_STATEMENT));
				StringBuilder sql = new StringBuilder(prefix).append(" IN (");
				for (int i = 0; i < chunk.size(); i++) {
					sql.append(i == 0 ? "?" : ", ?");
				}
				sql.append(")");
				PreparedStatement pstmt = stmt.getConnection().prepareStatement(sql.toString());
				try {
					int index = 1;
					// The shared leading parameters are bound before the keys, matching the order
					// of the placeholders in the SQL.
					for (DatabaseCommandParameter param : heads.get(group.getKey())) {
						param.setParameter(index++, pstmt);
					}
					for (DatabaseCommandParameter param : chunk) {
						param.setParameter(index++, pstmt);
					}
					updateCount += pstmt.executeUpdate();
				} finally {
					// Each chunk's statement is closed even when executeUpdate throws.
					store.closeStatement(pstmt);
				}
			}
		}
		return updateCount;
	}
}
