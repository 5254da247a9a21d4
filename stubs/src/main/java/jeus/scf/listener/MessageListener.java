/*
 * Stand-in for the host's service-cluster framework: receives the messages sent to one component.
 */
package jeus.scf.listener;

import jeus.scf.UserMessage;

public interface MessageListener {
	void onMessage(UserMessage message);

	String getComponentName();
}
