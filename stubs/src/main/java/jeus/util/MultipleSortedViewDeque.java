// Stand-in for the host application server's deque whose elements are kept in the order of the
// Sortable they are enqueued with; elements that compare equal keep arrival order.
package jeus.util;

import java.util.LinkedList;
import java.util.ListIterator;

public class MultipleSortedViewDeque<E> extends LinkedList<E> {
	private static final long serialVersionUID = 1L;

	/** Orders nothing: its elements are appended. */
	public static final Sortable ANONYMOUS_SORTABLE = new Sortable() {
		@Override
		public int compare(Object o1, Object o2) {
			return 0;
		}
	};

	/** Inserts the element after the last one that the sortable does not order after it. */
	public void enqueueLast(Sortable sortable, E element) {
		ListIterator<E> i = listIterator(size());
		while (i.hasPrevious()) {
			if (sortable.compare(i.previous(), element) <= 0) {
				i.next();
				break;
			}
		}
		i.add(element);
	}
}
