package jeus.jms.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * An enumeration over a snapshot of a collection, so the collection may change while it is read.
 */
public class EnumerationSet<E> implements Enumeration<E> {
	private final Iterator<E> iterator;

	public EnumerationSet(Collection<E> elements) {
		this.iterator = new ArrayList<E>(elements).iterator();
	}

	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	public E nextElement() {
		return iterator.next();
	}
}
