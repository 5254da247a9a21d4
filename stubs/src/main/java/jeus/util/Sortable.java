// Stand-in for the host application server's sort order of a MultipleSortedViewDeque: compares
// two elements; 0 keeps arrival order.
package jeus.util;

import java.util.Comparator;

public interface Sortable extends Comparator<Object> {
}
