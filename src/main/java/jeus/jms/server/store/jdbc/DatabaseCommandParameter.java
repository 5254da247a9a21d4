/*
 * Pairs a name with a value for one statement placeholder; subclasses give the type label and bind
 * the value at a given index.
 */
package jeus.jms.server.store.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One value bound to a statement placeholder.
 */
public abstract class DatabaseCommandParameter<V> {
	protected final String name;
	protected final V value;

	public DatabaseCommandParameter(String name, V value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public V getValue() {
		return value;
	}

	public abstract String getType();

	/**
	 * The index is the JDBC placeholder position, which starts at 1.
	 */
	public abstract void setParameter(int index, PreparedStatement stmt) throws SQLException;

	@Override
	public String toString() {
		// Log text in the form name(type)=value.
		return name + "(" + getType() + ")=" + value;
	}
}
