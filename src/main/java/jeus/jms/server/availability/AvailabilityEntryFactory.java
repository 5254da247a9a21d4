package jeus.jms.server.availability;

import javax.jms.JMSException;

import jeus.jms.common.util.JMSExceptionFactory;

/**
 * Creates the AvailabilityEntry of a provider. The provider is named by the class of its factory,
 * for example JMSClusterProperties.AVAILABILITY_MANAGEMENT_PROVIDER.
 */
public abstract class AvailabilityEntryFactory {
	public static AvailabilityEntryFactory getClusterEntryFactory(String factoryClassName) throws JMSException {
		try {
			return (AvailabilityEntryFactory) Class.forName(factoryClassName).newInstance();
		} catch (Exception e) {
			throw JMSExceptionFactory.createJMSException(e);
		}
	}

	/**
	 * @param source the provider's group context, such as an SCFContext
	 */
	public abstract AvailabilityEntry createClusterEntry(Object source);
}
