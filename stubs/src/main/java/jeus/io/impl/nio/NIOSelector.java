// Stand-in for the host application server's NIO event loop: one thread that runs a
// java.nio.channels.Selector for the channels registered with it and runs custom events.
package jeus.io.impl.nio;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.io.event.CustomEventListener;
import jeus.io.event.EventProvider;

public class NIOSelector implements EventProvider {
	/** Told on the selector thread when its channel is ready. */
	public interface ReadyHandler {
		void ready(SelectionKey key);
	}

	private static final Logger logger = Logger.getLogger(NIOSelector.class.getName());

	private final Selector selector;
	private final Thread thread;
	private final Queue<Runnable> pending = new ConcurrentLinkedQueue<Runnable>();
	private final ConcurrentMap<Integer, CustomEventListener> listeners = new ConcurrentHashMap<Integer, CustomEventListener>();
	private final AtomicInteger ids = new AtomicInteger();
	private volatile boolean open = true;

	public NIOSelector(String name) throws IOException {
		selector = Selector.open();
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				loop();
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public int registerCustomEventListener(CustomEventListener listener) {
		int id = ids.incrementAndGet();
		listeners.put(id, listener);
		return id;
	}

	@Override
	public void deregisterCustomEventListener(int id) {
		listeners.remove(id);
	}

	@Override
	public void fireEventTrigger(final int id) {
		execute(new Runnable() {
			@Override
			public void run() {
				CustomEventListener listener = listeners.get(id);
				if (listener == null)
					return;
				try {
					listener.triggerFired();
				} catch (Throwable t) {
					listeners.remove(id);
					listener.errorOccurred(t);
				}
			}
		});
	}

	public boolean isRunningOnSelectorThread() {
		return Thread.currentThread() == thread;
	}

	/** Runs the task on the selector thread. */
	public void execute(Runnable task) {
		pending.add(task);
		selector.wakeup();
	}

	/** Registers the channel (non-blocking) for the operations; the handler is told when ready. */
	public void register(final SelectableChannel channel, final int ops, final ReadyHandler handler) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					channel.register(selector, ops, handler);
				} catch (ClosedChannelException ignored) {
					// closed before it got registered: nothing to select
				}
			}
		});
	}

	public void close() {
		open = false;
		selector.wakeup();
	}

	private void loop() {
		while (open) {
			try {
				selector.select();
				Runnable task;
				while ((task = pending.poll()) != null)
					task.run();
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					SelectionKey key = keys.next();
					keys.remove();
					if (key.isValid())
						((ReadyHandler) key.attachment()).ready(key);
				}
			} catch (Throwable t) {
				logger.log(Level.WARNING, "Event loop " + thread.getName() + " failed.", t);
			}
		}
		try {
			selector.close();
		} catch (IOException ignored) {
			// closing anyway
		}
	}

	@Override
	public String toString() {
		return thread.getName();
	}
}
