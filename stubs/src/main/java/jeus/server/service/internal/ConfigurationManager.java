// Stand-in for the host application server's configuration manager, for the servers of this JVM:
// it holds the domain configuration that the console edits (a copy of the running configuration
// of JEUSConfigurationRoot, kept as last saved), and activate hands each saved change to the
// observers that a running server registered on the changed node: each ListHandler gets add for
// an item of its list that the running node lacks and remove for an item that the edit dropped
// (items told apart by the handler's id property). Changes that no handler takes stay in the
// saved configuration only, for a later start. Locking is left out: one console edits at a time.
package jeus.server.service.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import jeus.config.ConfigurationType;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.config.Observable;
import jeus.server.config.Utils;
import jeus.server.config.observer.ListHandler;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.DomainType;

public class ConfigurationManager {
	private static final ConfigurationManager instance = new ConfigurationManager();

	private final Map<ListHandler<?>, String> observers = new LinkedHashMap<ListHandler<?>, String>();
	private DomainType saved;
	private DomainType editing;
	private final List<String> changed = new ArrayList<String>();

	public static ConfigurationManager getInstance() {
		return instance;
	}

	/**
	 * Registers a handler of the lists under the node that query names from the domain root.
	 */
	public synchronized void addObserver(String query, ListHandler<?> handler) {
		observers.put(handler, query);
	}

	public synchronized void removeObserver(ListHandler<?> handler) {
		observers.remove(handler);
	}

	public synchronized void tryLockExclusive(boolean wait) {
		if (saved == null)
			saved = copy(JEUSConfigurationRoot.getInstance().getDomainType());
		editing = copy(saved);
		changed.clear();
	}

	public synchronized Object getEditingDomainType() {
		return editing;
	}

	/**
	 * @param changes the queries of the nodes that the edit changed
	 */
	public synchronized void saveDomainType(DomainType domain, List<String> changes) {
		saved = domain;
		editing = copy(domain);
		changed.addAll(changes);
	}

	public synchronized Map<ConfigurationType, ConfigurationChange> activate() {
		ConfigurationChange change = new ConfigurationChange();
		DomainType running = JEUSConfigurationRoot.getInstance().getDomainType();
		for (String path : changed) {
			for (Map.Entry<ListHandler<?>, String> observer : observers.entrySet()) {
				if (observer.getValue().startsWith(path))
					apply(observer.getKey(), new Observable(Utils.read(running, observer.getValue()), change),
							Utils.read(saved, observer.getValue()));
			}
		}
		changed.clear();
		return Collections.singletonMap(ConfigurationType.DOMAIN_TYPE, change);
	}

	public synchronized void cancel() {
		editing = null;
		changed.clear();
	}

	@SuppressWarnings("unchecked")
	private static <T> void apply(ListHandler<T> handler, Observable observable, Object edited) {
		List<T> wanted = edited == null ? Collections.<T>emptyList() : (List<T>) Utils.read(edited, handler.getQuery());
		Object node = observable.getRootObject();
		List<T> present = new ArrayList<T>(node == null ? Collections.<T>emptyList() : (List<T>) Utils.read(node, handler.getQuery()));
		for (T item : present) {
			if (find(wanted, handler, id(handler, item)) == null)
				handler.remove(observable, id(handler, item), item);
		}
		for (T item : wanted) {
			if (find(present, handler, id(handler, item)) == null)
				handler.add(observable, id(handler, item), item);
		}
	}

	private static <T> T find(List<T> items, ListHandler<T> handler, String id) {
		for (T item : items) {
			if (id.equals(id(handler, item)))
				return item;
		}
		return null;
	}

	private static String id(ListHandler<?> handler, Object item) {
		return String.valueOf(Utils.read(item, handler.getId()));
	}

	private static DomainType copy(DomainType domain) {
		try {
			JAXBContext context = JAXBContext.newInstance(DomainType.class);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			context.createMarshaller().marshal(domain, out);
			return (DomainType) context.createUnmarshaller().unmarshal(new ByteArrayInputStream(out.toByteArray()));
		} catch (JAXBException e) {
			throw new IllegalStateException(e);
		}
	}
}
