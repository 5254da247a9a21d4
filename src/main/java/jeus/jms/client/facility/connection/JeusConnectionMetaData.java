package jeus.jms.client.facility.connection;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;

import jeus.jms.Version;

/**
 * What the connection tells of the JMS API and of this provider.
 */
public class JeusConnectionMetaData implements ConnectionMetaData {
	private static final String PROVIDER_NAME = "JMS Broker";

	public String getJMSVersion() {
		return "2.0";
	}

	public int getJMSMajorVersion() {
		return 2;
	}

	public int getJMSMinorVersion() {
		return 0;
	}

	public String getJMSProviderName() {
		return PROVIDER_NAME;
	}

	public String getProviderVersion() {
		return Version.PROVIDER_VERSION.toString();
	}

	public int getProviderMajorVersion() {
		return (int) (Version.PROVIDER_VERSION.toLong() >>> 32);
	}

	public int getProviderMinorVersion() {
		return (int) Version.PROVIDER_VERSION.toLong();
	}

	/**
	 * The JMSX properties that messages carry: the group ones, and the user ID of a message that
	 * came over AMQP. The wire form has no delivery count.
	 */
	public Enumeration getJMSXPropertyNames() {
		Vector<String> names = new Vector<String>();
		names.add("JMSXGroupID");
		names.add("JMSXGroupSeq");
		names.add("JMSXUserID");
		return names.elements();
	}
}
