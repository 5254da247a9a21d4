/*
 * Builds Rejected delivery outcomes whose ErrorCondition carries a condition symbol and a
 * description; the one-argument form uses the symbol "failed".
 */
package jeus.jms.extension.amqp;

import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.Rejected;
import org.apache.qpid.proton.amqp.transaction.TransactionErrors;
import org.apache.qpid.proton.amqp.transport.AmqpError;
import org.apache.qpid.proton.amqp.transport.ConnectionError;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.amqp.transport.LinkError;
import org.apache.qpid.proton.amqp.transport.SessionError;

/**
 * Implementing the proton error interfaces makes their condition symbol constants reachable
 * through this class name as well.
 */
public final class AmqpErrorFactory implements AmqpError, ConnectionError, SessionError, LinkError, TransactionErrors {

    public static Rejected createRejected(String description) {
        return createRejected(description, Symbol.valueOf("failed"));
    }

    public static Rejected createRejected(String description, Symbol condition) {
        Rejected rejected = new Rejected();
        ErrorCondition error = new ErrorCondition();
        error.setCondition(condition);
        error.setDescription(description);
        rejected.setError(error);
        return rejected;
    }
}
