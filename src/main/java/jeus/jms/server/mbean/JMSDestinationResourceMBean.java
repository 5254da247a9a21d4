/*
 * Declares the JMX contract shared by queue and topic MBeans: identity attributes, a statistics
 * snapshot, suspension of production and consumption, global-order and message-group inspection,
 * and message import. The constants give the type names and the two ancestor keys used at
 * registration.
 */
package jeus.jms.server.mbean;

import javax.jms.JMSException;
import javax.management.Description;

import jeus.jms.common.util.JMSMessageImporter;
import jeus.jms.server.mbean.stats.JMSDestinationStats;
import jeus.management.j2ee.J2EEResourceMBean;

@Description("A destination (queue or topic) of the JMS engine.")
public interface JMSDestinationResourceMBean extends J2EEResourceMBean {
	public static final String JEUS_TYPE = "JMSDestinationResource";
	public static final String J2EE_TYPE = "JeusService";
	public static final String[] parentKeyMap = {"J2EEServer", "JMSResource"};

	@Description("The name of the destination")
	public String getName();

	@Description("The JNDI name of the destination")
	public String getExportName();

	@Description("The destination that takes the messages this one gives up")
	public String getDeadLetterDestinationName();

	@Description("Whether the destination is a queue")
	public boolean isQueue();

	@Description("The statistics of the destination")
	public JMSDestinationStats getstats();

	@Description("Whether producing to the destination is suspended")
	public boolean isProductionSuspended();

	@Description("Whether consuming from the destination is suspended")
	public boolean isConsumptionSuspended();

	/**
	 * JMSResource.suspendEngine calls both suspend operations on every destination and records
	 * only those that did not throw, so resumeEngine resumes just those.
	 */
	@Description("Suspends producing to the destination")
	public void suspendProduction() throws JMSException;

	@Description("Resumes producing to the destination")
	public void resumeProduction() throws JMSException;

	@Description("Suspends consuming from the destination")
	public void suspendConsumption() throws JMSException;

	@Description("Resumes consuming from the destination")
	public void resumeConsumption() throws JMSException;

	@Description("The global order keys of the destination")
	public GlobalOrderInfo[] getGlobalOrderInfo();

	@Description("The message groups the destination is gathering")
	public MessageGroupInfo[] getMessageGroupInfo();

	/**
	 * Delegated as is to the destination manager with the same importer and flag; the returned
	 * count comes from there.
	 */
	@Description("Imports messages into the destination; returns how many")
	public int importMessage(@Description("the messages") JMSMessageImporter importer,
	                         @Description("whether a message replaces one with the same ID") boolean overwrite) throws JMSException;
}
