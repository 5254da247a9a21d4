package jeus.jms.server.availability;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.availability.management.AvailabilityAgentFactory;

import jeus.jms.server.availability.scf.SCFAvailabilityAgent;

/**
 * The configuration handed to AvailabilityAgentFactory and then to the agent's init. It names the
 * SCF agent as the class the factory instantiates.
 */
public class AvailabilityAgentConfig extends Properties {
	public static enum Type {
		ACTIVE, STANDBY
	}

	private Type agentType;
	private int failoverCheckCount;
	private long responseTimeout;

	public AvailabilityAgentConfig() {
		setProperty(AvailabilityAgentFactory.AGENT_CLASS, SCFAvailabilityAgent.class.getName());
	}

	public Type getAgentType() {
		return agentType;
	}

	public void setAgentType(Type agentType) {
		this.agentType = agentType;
	}

	public int getFailoverCheckCount() {
		return failoverCheckCount;
	}

	public void setFailoverCheckCount(int failoverCheckCount) {
		this.failoverCheckCount = failoverCheckCount;
	}

	/**
	 * @return the timeout of one failover check, in milliseconds
	 */
	public long getResponseTimeout() {
		return responseTimeout;
	}

	public void setResponseTimeout(int timeout, TimeUnit unit) {
		this.responseTimeout = unit.toMillis(timeout);
	}
}
