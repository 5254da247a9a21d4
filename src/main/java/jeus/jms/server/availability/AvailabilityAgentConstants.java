package jeus.jms.server.availability;

/**
 * Marks the container that an availability agent controls.
 */
public interface AvailabilityAgentConstants {
}
