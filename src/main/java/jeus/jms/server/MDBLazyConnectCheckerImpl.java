/*
 * Delays MDB connections only while a clustered standby server's JMS resource is not yet
 * activated.
 */
package jeus.jms.server;

import jeus.ejb.container3.MDBLazyConnectChecker;
import jeus.jms.server.config.JMSConfig;

public class MDBLazyConnectCheckerImpl implements MDBLazyConnectChecker {
	public boolean needLazyConnect() {
		// the order of following conditions is important
		return JMSConfig.isClusterEnabled() && !JMSConfig.isActiveServer() && ! JMSEngine.getJMSResource().isActivated();
	}
}
