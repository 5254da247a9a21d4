/*
 * Recreates a JeusQueue or JeusTopic from a JNDI Reference, reading its brokerName and localName
 * addresses and choosing the class by the reference's class name. Objects that are not References
 * give null, and a class name the chosen path doesn't handle raises JMSException.
 */
package jeus.jms.common.destination;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class DestinationOF implements ObjectFactory {
	public DestinationOF() {
	}

	public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env) throws Exception {
		if (!(obj instanceof Reference)) {
			return null;
		} else {
			Reference ref = (Reference) obj;
			// Both addresses must exist, since getContent is called on the result of get without a
			// null check.
			String brokerName = (String) ref.get("brokerName").getContent();
			String localName = (String) ref.get("localName").getContent();
			String className = ref.getClassName();
			boolean needSort = false;
			RefAddr refAddr = ref.get("needSort");
			if (refAddr != null) {
				// needSort is optional and stays false when absent.
				needSort = (Boolean) refAddr.getContent();
			}

			String key;
			String type;
			// With needSort set, ascending, key and type must also be present, and only a
			// JeusQueue class name is accepted; a topic goes on to the exception.
			if (needSort) {
				boolean ascending = (Boolean) ref.get("ascending").getContent();
				key = (String) ref.get("key").getContent();
				type = (String) ref.get("type").getContent();
				if (className.equals(JeusQueue.class.getName())) {
					return new JeusQueue(brokerName, localName, ascending, key, type);
				}
			} else {
				if (className.equals(JeusQueue.class.getName())) {
					return new JeusQueue(brokerName, localName);
				}

				if (className.equals(JeusTopic.class.getName())) {
					JeusTopic topic = new JeusTopic(brokerName, localName);
					RefAddr multicast = ref.get("multicast");
					if (multicast != null) {
						// The multicast content must be an array whose first element is a String
						// followed by four Integers, passed in that order to setMulticast.
						Object[] m = (Object[]) multicast.getContent();
						topic.setMulticast((String) m[0], (Integer) m[1], (Integer) m[2], (Integer) m[3], (Integer) m[4]);
					}
					return topic;
				}
			}

			throw new JMSException("invalid type destination " + className);
		}
	}
}
