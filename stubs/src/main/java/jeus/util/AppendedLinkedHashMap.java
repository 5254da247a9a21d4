// Stand-in for the host application server's insertion-ordered map in which putting a key again
// moves it to the end.
package jeus.util;

import java.util.LinkedHashMap;

public class AppendedLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	@Override
	public V put(K key, V value) {
		V old = remove(key);
		super.put(key, value);
		return old;
	}
}
