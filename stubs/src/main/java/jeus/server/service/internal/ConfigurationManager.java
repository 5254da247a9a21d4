// Stand-in for the host application server's configuration manager, which lives with the server:
// it holds the domain configuration that the console edits (a copy of the running configuration
// of JEUSConfigurationRoot, kept as last saved), and activate hands each saved change to the
// observers that a running server registered on the changed node: each ListHandler gets add for
// an item of its list that the running node lacks and remove for an item that the edit dropped
// (items told apart by the handler's id property). A changed node that the handlers leave unlike
// the saved one is reported pending, for the next start; activate writes the saved configuration
// back to the file that -Djeus.config names. The server registers the manager in its MBeanServer
// (see register); in a process apart from the server (the setting jeus.jmx.port given and no
// manager registered here) getInstance hands the console's calls to that one over the JMX
// connector (see MBeanServerConnectionManager2), the domain as its XML; when that connector can't
// be reached (the server is stopped), the console's own manager edits the file, and activate
// reports the change pending. Locking is left out: one console edits at a time.
package jeus.server.service.internal;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import jeus.config.ConfigurationType;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.server.Server;
import jeus.server.config.Observable;
import jeus.server.config.Utils;
import jeus.server.config.observer.ListHandler;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.DomainType;

public class ConfigurationManager implements ConfigurationManagerMBean {
	/** The name of the manager in the server's MBeanServer. */
	public static final String OBJECT_NAME = "jeus:j2eeType=ConfigurationManager,name=domain";
	private static final ConfigurationManager instance = new ConfigurationManager();
	private static final ConfigurationManager server = new ServerConfigurationManager();
	private static JAXBContext context;

	private final Map<ListHandler<?>, String> observers = new LinkedHashMap<ListHandler<?>, String>();
	private DomainType saved;
	private DomainType editing;
	private final List<String> changed = new ArrayList<String>();

	public static ConfigurationManager getInstance() {
		return System.getProperty(Server.JMX_PORT_PROPERTY) == null || platform().isRegistered(name()) || !reachable() ? instance : server;
	}

	private static boolean reachable() {
		try {
			MBeanServerConnectionManager2.getInstance().getMBeanServerConnection(Server.getInstance().getServerName());
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Registers this JVM's manager in the platform MBeanServer, where the server's JMX connector
	 * offers it.
	 */
	public static synchronized void register() {
		try {
			if (!platform().isRegistered(name()))
				platform().registerMBean(instance, name());
		} catch (JMException e) {
			throw new IllegalStateException(e);
		}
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

	public synchronized String getEditingDomain() {
		return xml(editing);
	}

	/**
	 * @param changes the queries of the nodes that the edit changed
	 */
	public synchronized void saveDomainType(DomainType domain, List<String> changes) {
		saved = domain;
		editing = copy(domain);
		changed.addAll(changes);
	}

	public void saveDomain(String domain, List<String> changes) {
		saveDomainType(domain(domain), changes);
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
			Object now = Utils.read(running, path);
			Object wanted = Utils.read(saved, path);
			if (change.getResult() != ConfigurationChange.RESULT.PENDING && !xml(now, wanted).equals(xml(wanted, now))) {
				change.setPendingCause("No running handler takes the change of " + path + ": it holds from the next start.");
				change.setPending();
			}
		}
		changed.clear();
		String file = System.getProperty(JEUSConfigurationRoot.CONFIG_PROPERTY);
		if (file != null) {
			try {
				Marshaller marshaller = context().createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				marshaller.marshal(saved, new File(file));
			} catch (JAXBException e) {
				throw new IllegalStateException(e);
			}
		}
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
		return domain(xml(domain));
	}

	/**
	 * @param other the node compared with: a missing node stands as an empty one of its class
	 */
	private static String xml(Object node, Object other) {
		try {
			return node == null ? other == null ? "" : xml(other.getClass().newInstance(), null) : xml(node);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String xml(Object node) {
		try {
			StringWriter out = new StringWriter();
			context().createMarshaller().marshal(node instanceof DomainType ? node : new JAXBElement(new QName("node"), node.getClass(), node), out);
			return out.toString();
		} catch (JAXBException e) {
			throw new IllegalStateException(e);
		}
	}

	private static DomainType domain(String xml) {
		try {
			return (DomainType) context().createUnmarshaller().unmarshal(new StringReader(xml));
		} catch (JAXBException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized JAXBContext context() throws JAXBException {
		if (context == null)
			context = JAXBContext.newInstance(DomainType.class);
		return context;
	}

	private static MBeanServer platform() {
		return ManagementFactory.getPlatformMBeanServer();
	}

	private static ObjectName name() {
		try {
			return new ObjectName(OBJECT_NAME);
		} catch (JMException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The manager of the server that this process reaches over its JMX connector. */
	private static class ServerConfigurationManager extends ConfigurationManager {
		private ConfigurationManagerMBean access() {
			try {
				return JMX.newMBeanProxy(MBeanServerConnectionManager2.getInstance().getMBeanServerConnection(
						Server.getInstance().getServerName()), name(), ConfigurationManagerMBean.class);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public void tryLockExclusive(boolean wait) {
			access().tryLockExclusive(wait);
		}

		@Override
		public Object getEditingDomainType() {
			return domain(access().getEditingDomain());
		}

		@Override
		public void saveDomainType(DomainType domain, List<String> changes) {
			access().saveDomain(xml(domain), changes);
		}

		@Override
		public Map<ConfigurationType, ConfigurationChange> activate() {
			return access().activate();
		}

		@Override
		public void cancel() {
			access().cancel();
		}
	}
}
