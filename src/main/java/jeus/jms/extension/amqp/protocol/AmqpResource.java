/*
 * Lifecycle contract with open and close, implemented here by AmqpSession.
 */
package jeus.jms.extension.amqp.protocol;

public interface AmqpResource {
    void open();
    void close();
}
