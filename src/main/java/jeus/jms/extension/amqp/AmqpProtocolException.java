package jeus.jms.extension.amqp;

/**
 * A request of the peer that the listener cannot honour; the link is closed with the symbolic AMQP
 * error condition.
 */
public class AmqpProtocolException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String symbolicName;

    public AmqpProtocolException() {
        this("amqp:internal-error", null);
    }

    public AmqpProtocolException(String symbolicName, String message) {
        super(message);
        this.symbolicName = symbolicName;
    }

    public String getSymbolicName() {
        return symbolicName;
    }
}
