/*
 * Each of four transmission steps (receive, arrive, transmit, complete) has a before hook and an
 * after hook. Every hook gets the list of server messages that step handles.
 */
package jeus.jms.server.cluster.listener;

import java.util.List;

import jeus.jms.server.message.ServerMessage;

/**
 * Hooks around the steps of cluster transmission, named by JeusJMSProperties.TRANSMIT_EVENT_LISTENER.
 */
public interface TransmitEventListener {
	void onBeforeReceive(List<ServerMessage> messages);

	void onAfterReceive(List<ServerMessage> messages);

	void onBeforeArrive(List<ServerMessage> messages);

	void onAfterArrive(List<ServerMessage> messages);

	void onBeforeTransmit(List<ServerMessage> messages);

	void onAfterTransmit(List<ServerMessage> messages);

	void onBeforeComplete(List<ServerMessage> messages);

	void onAfterComplete(List<ServerMessage> messages);
}
