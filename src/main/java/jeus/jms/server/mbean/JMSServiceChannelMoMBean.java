/*
 * Management interface of a service channel, with the type names and ancestor keys its
 * implementation uses when it registers under its parent.
 */
package jeus.jms.server.mbean;

import javax.management.Description;

import jeus.management.j2ee.J2EEResourceMBean;

/**
 * A service channel of the JMS engine: the listener through which remote clients connect.
 */
@Description("A service channel of the JMS engine.")
public interface JMSServiceChannelMoMBean extends J2EEResourceMBean {
    public static final String JEUS_TYPE = "JMSServiceChannel";
    public static final String J2EE_TYPE = "JeusService";
    /**
     * Ancestor key names from the server down, used with the parent's object name at registration.
     */
    public static final String[] parentKeyMap = {"J2EEServer", "JMSResource"};

    @Description("The number of clients the channel takes at most.")
    public int getClientLimit();

    @Description("The seconds an entry waits for its client to reconnect.")
    public int getKeepAliveTime();

    @Description("Whether clients are checked against the security service.")
    public boolean isCheckSecurity();
}
