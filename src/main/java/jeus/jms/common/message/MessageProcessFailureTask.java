/*
 * Scheduled task for a message whose processing failed. If it runs while not canceled, it hands
 * the handler the exception given at construction; after cancel, run passes the message to
 * handleMessage instead.
 */
package jeus.jms.common.message;

import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

import jeus.io.event.ResettableScheduleTask;
import jeus.jms.common.util.MessageHandler;

public class MessageProcessFailureTask extends ResettableScheduleTask {
	private JMSException jmsException;
	private MessageContainer message;
	private MessageHandler handler;
	private volatile boolean canceled;
	
	public MessageProcessFailureTask(MessageContainer message, MessageHandler handler, JMSException e) {
		this.message = message;
		this.handler = handler;
		this.jmsException = e; 
	}

	@Override
	public void run() {
		if (canceled) {
			try {
				handler.handleMessage(message);
			} catch (JMSException jmse) {
				handler.handleException(message, jmse);
			}
		} else {
			handler.handleException(message, jmsException);
		}
	}
	
	public void cancel() {
		if (canceled) {
			return;
		}
		// The flag is set before the 1 ms delay reset, so the run this triggers takes the
		// handleMessage branch; a repeated cancel returns above.
		canceled = true;
		resetDelay(1, TimeUnit.MILLISECONDS);
	}
}
