package jeus.jms.server.availability;

import javax.availability.management.AvailabilityException;

/**
 * Told whether a server suspected of failure answered the discovery.
 */
public interface AvailabilityEntryDiscoveryListener {
	void onDiscoverySuccess(String recoveree) throws AvailabilityException;

	void onDiscoveryFailure(String recoveree) throws AvailabilityException;
}
