// Stand-in for the host application server's listener of custom events of an EventProvider; it
// is called on the provider's event thread.
package jeus.io.event;

public interface CustomEventListener {
	void triggerFired();

	void dataReceived(int data);

	/** The provider has dropped the listener after it threw t. */
	void errorOccurred(Throwable t);
}
