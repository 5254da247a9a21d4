/*
 * Adapts a classic MessageConsumer to the simplified JMSConsumer API. Every method calls the
 * wrapped consumer and rethrows any checked JMSException as a runtime exception through
 * JMSExceptionFactory. The three receiveBody variants take a message the same way receive,
 * receive(timeout) and receiveNoWait do, and return null when none comes. They only read the body
 * of text, object, map or bytes messages; any other message ends in a runtime exception.
 */
package jeus.jms.client.facility.consumer;

import javax.jms.BytesMessage;
import javax.jms.JMSConsumer;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;

public class JeusJMSConsumer implements JMSConsumer {

	/**
	 * Set once by the constructor; close also closes this consumer.
	 */
	private MessageConsumer consumer;

	public JeusJMSConsumer(MessageConsumer consumer) {
		this.consumer = consumer;
	}

	@Override
	public String getMessageSelector() {
		try {
			return consumer.getMessageSelector();
		} catch (JMSException jmse) {
			throw JMSExceptionFactory.toRuntimeException(jmse);
		}
	}

	@Override
	public MessageListener getMessageListener() throws JMSRuntimeException {
		try {
			return consumer.getMessageListener();
		} catch (JMSException jmse) {
			throw JMSExceptionFactory.toRuntimeException(jmse);
		}
	}

	@Override
	public void setMessageListener(MessageListener listener) throws JMSRuntimeException {
		try {
			consumer.setMessageListener(listener);
		} catch (JMSException jmse) {
			throw JMSExceptionFactory.toRuntimeException(jmse);
		}
	}

	@Override
	public Message receive() {
		try {
			return consumer.receive();
		} catch (JMSException jmse) {
			throw JMSExceptionFactory.toRuntimeException(jmse);
		}
	}

	@Override
	public Message receive(long timeout) {
		try {
			return consumer.receive(timeout);
		} catch (JMSException jmse) {
			throw JMSExceptionFactory.toRuntimeException(jmse);
		}
	}

	@Override
	public Message receiveNoWait() {
		try {
			return consumer.receiveNoWait();
		} catch (JMSException jmse) {
			throw JMSExceptionFactory.toRuntimeException(jmse);
		}
	}

	@Override
	public void close() {
		try {
			consumer.close();
		} catch (JMSException jmse) {
			throw JMSExceptionFactory.toRuntimeException(jmse);
		}
	}

	@Override
	public <T> T receiveBody(Class<T> c) {
		Message message;
		try {
			// Blocks as long as consumer.receive does; a null result is passed back as null, with
			// no body lookup.
			message = consumer.receive();
		} catch (JMSException jmse) {
			throw JMSExceptionFactory.toRuntimeException(jmse);
		}
		if (message == null) {
			return null;
		} else if (message instanceof TextMessage || message instanceof ObjectMessage
				|| message instanceof MapMessage || message instanceof BytesMessage) {
			try {
				// A mismatch between the body and c is reported by getBody as a JMSException.
				return message.getBody(c);
			} catch (JMSException jmse) {
				throw JMSExceptionFactory.toRuntimeException(jmse);
			}
		} else {
			// The blocking variants report code _27 with a fixed argument rather than the message
			// class.
			JMSException jmse = JMSExceptionFactory.createJMSException(JeusMessage_JMS._27, (short) 8); 
			throw JMSExceptionFactory.toRuntimeException(jmse);
		}
	}

	@Override
	public <T> T receiveBody(Class<T> c, long timeout) {
		Message message;
		try {
			// The timeout goes straight to receive(long), so zero means wait without limit, as in
			// the JMS API.
			message = consumer.receive(timeout);
		} catch (JMSException jmse) {
			throw JMSExceptionFactory.toRuntimeException(jmse);
		}
		if (message == null) {
			return null;
		} else if (message instanceof TextMessage || message instanceof ObjectMessage
				|| message instanceof MapMessage || message instanceof BytesMessage) {
			try {
				return message.getBody(c);
			} catch (JMSException jmse) {
				throw JMSExceptionFactory.toRuntimeException(jmse);
			}
		} else {
			JMSException jmse = JMSExceptionFactory.createJMSException(JeusMessage_JMS._27, (short) 8); 
			throw JMSExceptionFactory.toRuntimeException(jmse);
		}
	}

	@Override
	public <T> T receiveBodyNoWait(Class<T> c) {
		Message message;
		try {
			// Returns at once; null means nothing was buffered.
			message = consumer.receiveNoWait();
		} catch (JMSException jmse) {
			throw JMSExceptionFactory.toRuntimeException(jmse);
		}
		if (message == null) {
			return null;
		} else if (message instanceof TextMessage || message instanceof ObjectMessage
				|| message instanceof MapMessage || message instanceof BytesMessage) {
			try {
				return message.getBody(c);
			} catch (JMSException jmse) {
				throw JMSExceptionFactory.toRuntimeException(jmse);
			}
		} else {
			// Unlike the two blocking variants, this one reports code _28 with the message's class
			// name.
			JMSException jmse = JMSExceptionFactory.createJMSException(JeusMessage_JMS._28, message.getClass().toString());
			throw JMSExceptionFactory.toRuntimeException(jmse);
		}
	}
}
