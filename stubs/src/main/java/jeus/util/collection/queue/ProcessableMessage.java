// Stand-in for the host application server's element of an ExecutableQueue: keyed by its id.
package jeus.util.collection.queue;

public interface ProcessableMessage<K> {
	K getID();
}
