package jeus.jms.client;

/**
 * Told when a connect of a remote server entry was given up, as by closing its connection while
 * it reconnects.
 */
public interface EntryCancelConnectListener {
	void onCancelConnect();
}
