// Stand-in for the host application server's map whose values are softly referenced: the garbage
// collector may drop a value under memory pressure, and its key then reads as absent.
package jeus.util.ref;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class SoftHashMap<K, V> {
	private final Map<K, SoftReference<V>> map = new HashMap<K, SoftReference<V>>();

	public synchronized V get(Object key) {
		SoftReference<V> ref = map.get(key);
		V value = ref == null ? null : ref.get();
		if (ref != null && value == null)
			map.remove(key);
		return value;
	}

	public synchronized boolean containsKey(Object key) {
		return get(key) != null;
	}

	public synchronized V put(K key, V value) {
		SoftReference<V> old = map.put(key, new SoftReference<V>(value));
		return old == null ? null : old.get();
	}

	public synchronized V remove(Object key) {
		SoftReference<V> old = map.remove(key);
		return old == null ? null : old.get();
	}
}
