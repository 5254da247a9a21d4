/*
 * Transaction-scoped manager whose getType reports the simple name "TransactionScoped".
 */
package jeus.jms.inject;

import javax.transaction.TransactionScoped;

/**
 * Hanldes contexts when @TransactionScoped
 */
@TransactionScoped
public class TransactionScopedJMSContextManager extends AbstractJMSContextManager {

    @Override
    public String getType() {
        return TransactionScoped.class.getSimpleName();
    }
}
