/*
 * Stand-in for the host application server's journal store API (jeus.store): a failed journal
 * operation.
 */
package jeus.store;

public class StoreException extends Exception {
    public StoreException(String message) {
        super(message);
    }

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
