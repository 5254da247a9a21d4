/*
 * Request-scoped manager whose getType reports the simple name "RequestScoped".
 */
package jeus.jms.inject;

import javax.enterprise.context.RequestScoped;

/**
 * Handles contexts when @RequestScoped
 */
@RequestScoped
public class RequestScopedJMSContextManager extends AbstractJMSContextManager {

    @Override
    public String getType() {
        return RequestScoped.class.getSimpleName();
    }
}
