/*
 * Combines JMSEntry and LifeCycle into one type for multicast entries.
 */
package jeus.jms.common.comm;

import jeus.jms.common.JMSEntry;
import jeus.jms.common.LifeCycle;

public interface JMSMulticastEntry extends JMSEntry, LifeCycle {
}
