/*
 * Declares a single no-argument, no-result emit() hook for implementers to fill in.
 */
package jeus.jms.common.util;

public interface EventEmitter {

    public abstract void emit();
}
