// Stand-in for the host application server's event loop that runs custom events on its thread.
package jeus.io.event;

public interface EventProvider {
	/** Returns the id under which fireEventTrigger reaches the listener. */
	int registerCustomEventListener(CustomEventListener listener);

	void deregisterCustomEventListener(int id);

	/** Has the listener's triggerFired run on the event thread. */
	void fireEventTrigger(int id);
}
