// Stand-in for the host application server's naming service: one flat name space in the memory
// of this JVM, shared by every context (named as java.naming.factory.initial in jndi.properties).
// A Referenceable is kept as its Reference and built again by its object factory on lookup.
package jeus.jndi;

import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Referenceable;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

/**
 * Keeps every binding in one static map of this JVM, keyed by the whole name string with no
 * subcontexts, so every context sees the same names and none reach other processes, unlike a
 * server's naming service; a Referenceable is stored as its Reference and rebuilt through
 * NamingManager on lookup, the empty name gives a new context over the same map, and list,
 * listBindings, createSubcontext and destroySubcontext always throw OperationNotSupportedException
 * instead of listing or making contexts.
 */
public class InMemoryContext implements Context, InitialContextFactory {
	private static final ConcurrentMap<String, Object> bindings = new ConcurrentHashMap<String, Object>();

	private final Hashtable<Object, Object> environment;

	public InMemoryContext() {
		this(null);
	}

	private InMemoryContext(Hashtable<?, ?> environment) {
		this.environment = environment == null ? new Hashtable<Object, Object>() : new Hashtable<Object, Object>(environment);
	}

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return new InMemoryContext(environment);
	}

	public Object lookup(String name) throws NamingException {
		if (name.isEmpty())
			return new InMemoryContext(environment);
		Object bound = bindings.get(name);
		if (bound == null)
			throw new NameNotFoundException(name);
		try {
			return NamingManager.getObjectInstance(bound, new CompositeName(name), this, environment);
		} catch (NamingException e) {
			throw e;
		} catch (Exception e) {
			NamingException failure = new NamingException(name);
			failure.setRootCause(e);
			throw failure;
		}
	}

	public void bind(String name, Object object) throws NamingException {
		if (bindings.putIfAbsent(name, stored(object)) != null)
			throw new NameAlreadyBoundException(name);
	}

	public void rebind(String name, Object object) throws NamingException {
		bindings.put(name, stored(object));
	}

	public void unbind(String name) {
		bindings.remove(name);
	}

	public void rename(String oldName, String newName) throws NamingException {
		Object bound = bindings.get(oldName);
		if (bound == null)
			throw new NameNotFoundException(oldName);
		if (bindings.putIfAbsent(newName, bound) != null)
			throw new NameAlreadyBoundException(newName);
		bindings.remove(oldName);
	}

	private static Object stored(Object object) throws NamingException {
		return object instanceof Referenceable ? ((Referenceable) object).getReference() : object;
	}

	public Object lookup(Name name) throws NamingException {
		return lookup(name.toString());
	}

	public void bind(Name name, Object object) throws NamingException {
		bind(name.toString(), object);
	}

	public void rebind(Name name, Object object) throws NamingException {
		rebind(name.toString(), object);
	}

	public void unbind(Name name) {
		unbind(name.toString());
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		rename(oldName.toString(), newName.toString());
	}

	public Object lookupLink(String name) throws NamingException {
		return lookup(name);
	}

	public Object lookupLink(Name name) throws NamingException {
		return lookup(name);
	}

	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		throw new OperationNotSupportedException("list");
	}

	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
		throw new OperationNotSupportedException("list");
	}

	public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
		throw new OperationNotSupportedException("listBindings");
	}

	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
		throw new OperationNotSupportedException("listBindings");
	}

	public void destroySubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("destroySubcontext");
	}

	public void destroySubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("destroySubcontext");
	}

	public Context createSubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("createSubcontext");
	}

	public Context createSubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("createSubcontext");
	}

	public NameParser getNameParser(String name) {
		return new NameParser() {
			public Name parse(String text) throws NamingException {
				return new CompositeName(text);
			}
		};
	}

	public NameParser getNameParser(Name name) {
		return getNameParser(name.toString());
	}

	public String composeName(String name, String prefix) {
		return prefix.isEmpty() ? name : prefix + "/" + name;
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		return ((Name) prefix.clone()).addAll(name);
	}

	public Object addToEnvironment(String property, Object value) {
		return environment.put(property, value);
	}

	public Object removeFromEnvironment(String property) {
		return environment.remove(property);
	}

	public Hashtable<?, ?> getEnvironment() {
		return (Hashtable<?, ?>) environment.clone();
	}

	public void close() {
	}

	public String getNameInNamespace() {
		return "";
	}
}
