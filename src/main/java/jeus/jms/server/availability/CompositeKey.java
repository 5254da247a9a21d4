package jeus.jms.server.availability;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of the replicated cache. The owner is the server whose departure removes the entry; it takes
 * no part in equality, so a key looked up without an owner finds the entry.
 */
public class CompositeKey implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String owner;
	private final String scope;
	private final Serializable key;

	public CompositeKey(String owner, String scope, Serializable key) {
		this.owner = owner;
		this.scope = scope;
		this.key = key;
	}

	public CompositeKey(String scope, Serializable key) {
		this(null, scope, key);
	}

	public String getOwner() {
		return owner;
	}

	public String getScope() {
		return scope;
	}

	public Serializable getKey() {
		return key;
	}

	@Override
	public int hashCode() {
		return Objects.hash(scope, key);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CompositeKey)) {
			return false;
		}
		CompositeKey other = (CompositeKey) obj;
		return Objects.equals(scope, other.scope) && Objects.equals(key, other.key);
	}

	@Override
	public String toString() {
		return scope + "/" + key + "(" + owner + ")";
	}
}
