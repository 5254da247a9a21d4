/*
 * Stand-in for the host's service-cluster framework: membership events of a group.
 */
package jeus.scf.listener;

import jeus.scf.event.Fail;
import jeus.scf.event.Join;
import jeus.scf.event.LeaderChange;
import jeus.scf.event.Leave;
import jeus.scf.event.Update;

public interface FinegrainedMembershipListener {
	void memberJoined(Join event);

	void memberLeft(Leave event);

	void memberFailed(Fail event);

	void leaderChanged(LeaderChange event);

	void memberUpdated(Update event);
}
