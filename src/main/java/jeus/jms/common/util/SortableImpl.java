/*
 * Compares two JMS messages by the object value of the property named by key, for sorting;
 * equality of two sorters also takes keyType into account.
 */
package jeus.jms.common.util;

import javax.jms.JMSException;
import javax.jms.Message;

import jeus.util.Sortable;

/**
 * Orders the messages of a sorted queue by the value of one property. Messages without the
 * property come last; values of different kinds compare by their text.
 */
public class SortableImpl implements Sortable {
	private final String key;
	private final String keyType;
	private final boolean ascending;

	public SortableImpl(String key, String keyType, boolean ascending) {
		this.key = key;
		this.keyType = keyType;
		this.ascending = ascending;
	}

	public String getKey() {
		return key;
	}

	public String getKeyType() {
		return keyType;
	}

	public boolean isAscending() {
		return ascending;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(Object first, Object second) {
		Object a = valueOf(first);
		Object b = valueOf(second);
		// Missing values are placed last before the ascending flip, so they stay last in both
		// orders; for example, descending, 1 against 2 gives -1, negated to 1, which puts 2 first.
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : 1) : -1;
		// Values of different classes compare as text: Integer 10 against Long 9 compares "10"
		// with "9", so 10 sorts first.
		int result = a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b)
				: a.toString().compareTo(b.toString());
		return ascending ? result : -result;
	}

	private Object valueOf(Object message) {
		try {
			// A property that cannot be read counts as missing.
			return ((Message) message).getObjectProperty(key);
		} catch (JMSException e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SortableImpl))
			return false;
		SortableImpl other = (SortableImpl) obj;
		return ascending == other.ascending && key.equals(other.key) && keyType.equals(other.keyType);
	}

	@Override
	public int hashCode() {
		return key.hashCode() ^ keyType.hashCode() ^ (ascending ? 1 : 0);
	}
}
