package jeus.jms.common;

/**
 * Marker for the classes that work with destination names and kinds.
 */
public interface DestinationConstant {
}
