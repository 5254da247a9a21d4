package jeus.jms.client.util;

import javax.jms.ExceptionListener;

/**
 * An exception listener that also wants the fine-grained exceptions of a connection, which a plain
 * ExceptionListener does not get.
 */
public interface FineGrainedExceptionListener extends ExceptionListener {
}
