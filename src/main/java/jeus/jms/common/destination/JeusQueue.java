package jeus.jms.common.destination;

import javax.jms.Queue;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * A queue. A sorted queue hands its messages to consumers ordered by the value of one property,
 * the key, of the given type, ascending or descending.
 */
public class JeusQueue extends JeusDestination implements Queue {
	private static final long serialVersionUID = 1L;

	private boolean needSort;
	private boolean ascending;
	private String key;
	private String keyType;

	public JeusQueue(String brokerName, String name) {
		super((byte) 81, brokerName, name);
	}

	public JeusQueue(String brokerName, String name, boolean ascending, String key, String keyType) {
		this(brokerName, name);
		this.needSort = true;
		this.ascending = ascending;
		this.key = key;
		this.keyType = keyType;
	}

	protected JeusQueue(byte type, String brokerName, String name) {
		super(type, brokerName, name);
	}

	public String getQueueName() {
		return getLocalName();
	}

	public String getName() {
		return getLocalName();
	}

	public boolean needSort() {
		return needSort;
	}

	public boolean isAscending() {
		return ascending;
	}

	public String getKey() {
		return key;
	}

	public String getKeyType() {
		return keyType;
	}

	@Override
	protected Reference createReference() {
		Reference ref = new Reference(JeusQueue.class.getName(), DestinationOF.class.getName(), null);
		if (needSort) {
			ref.add(new ObjectRefAddr("needSort", Boolean.TRUE));
			ref.add(new ObjectRefAddr("ascending", Boolean.valueOf(ascending)));
			ref.add(new StringRefAddr("key", key));
			ref.add(new StringRefAddr("type", keyType));
		}
		return ref;
	}

	/**
	 * A reference address whose content is the object itself, read back by DestinationOF.
	 */
	static class ObjectRefAddr extends RefAddr {
		private static final long serialVersionUID = 1L;
		private final Object content;

		ObjectRefAddr(String type, Object content) {
			super(type);
			this.content = content;
		}

		@Override
		public Object getContent() {
			return content;
		}
	}
}
