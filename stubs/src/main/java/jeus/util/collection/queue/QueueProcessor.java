// Stand-in for the host application server's handler of the messages an ExecutableQueue drains.
package jeus.util.collection.queue;

public interface QueueProcessor<V> {
	/** false skips the message. */
	boolean preProcess(V message);

	boolean process(V message) throws Exception;

	/** result is 0 when process returned true, 1 when it returned false. */
	boolean postProcess(V message, int result);

	void onException(V message, Exception e);

	void onFail(V message, Throwable t);
}
