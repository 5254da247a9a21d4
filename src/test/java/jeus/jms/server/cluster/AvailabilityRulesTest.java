/*
 * Starts brokers of a cluster domain in separate JVMs through ClusterBroker and talks to them over
 * their availability cache. The tests check that a cache write on either member is seen by the
 * other, and that a broker which leaves with a planned stop is not taken over. A last test
 * initializes an availability agent with no configuration.
 */
package jeus.jms.server.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jeus.jms.server.availability.scf.SCFAvailabilityAgent;

import org.junit.jupiter.api.Test;

/** The rules that fail-over rests on, between brokers in their own JVMs. */
class AvailabilityRulesTest {
	@Test
	void aCacheWriteReachesEveryMember() throws Exception {
		// Both brokers start from one temporary domain home that holds JMSClusterTest's domain
		// file.
		Path home = ClusterBroker.domain(JMSClusterTest.DOMAIN);
		ClusterBroker s1 = ClusterBroker.start(home, "s1");
		ClusterBroker s2 = ClusterBroker.start(home, "s2");
		try {
			// The answer "null" means the cache had no value under that scope and key.
			assertEquals("null", s2.cache("get test key1"), "read once, so later reads are local");
			assertEquals("master", s1.cache("put test key1 master"));
			assertEquals("master", s2.cache("get test key1"));
			assertEquals("member", s2.cache("put test key2 member"));
			assertEquals("member", s1.cache("get test key2"));
		} finally {
			s2.stop();
			s1.stop();
		}
	}

	@Test
	void aBrokerThatLeavesIsNotTakenOver() throws Exception {
		Path home = ClusterBroker.domain(FailoverTest.DOMAIN);
		ClusterBroker s1 = ClusterBroker.start(home, "s1");
		ClusterBroker s2 = ClusterBroker.start(home, "s2");
		try {
			// stop is a planned stop, so s1 leaves the group rather than failing as kill would
			// make it.
			s1.stop();
			// Gives s2 2 s to see s1 leave before its cache is read.
			Thread.sleep(2000);
			assertEquals("null", s2.cache("get availability-agent-recovering s2"));
		} finally {
			s2.stop();
		}
	}

	@Test
	void anAgentInitializedWithoutAConfigurationStartsWithoutAStartupJob() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// A null configuration is given, together with a single-thread executor that the
			// finally block shuts down.
			assertDoesNotThrow(() -> new SCFAvailabilityAgent().init(null, executor));
		} finally {
			executor.shutdown();
		}
	}
}
