/*
 * Starts the server as users do, in a JVM of its own with the test's class path and configuration
 * settings, and expects it to stop by itself: exit code 1, the licence refusal in its output, and
 * no word "started".
 */
package jeus.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.Test;

/** The start run as its users run it: it reports the licence refusal and starts nothing. */
class StartRefusalTest {
	@Test
	void theStartIsRefusedByTheLicenceCheck() throws Exception {
		// The identity operator leaves the fixture's configuration text unedited.
		EngineFixture.configure(UnaryOperator.identity());
		// Standard error is merged into standard output, so the refusal is found wherever the
		// server prints it.
		Process start = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "-Djeus.config=" + System.getProperty("jeus.config"),
				"-Djeus.domain.home=" + System.getProperty("jeus.domain.home"), JeusServerMain.class.getName(), EngineFixture.SERVER)
				.redirectErrorStream(true).start();
		// The bounded wait fails the test instead of hanging if the server keeps running.
		assertTrue(start.waitFor(60, TimeUnit.SECONDS), "the start ends by itself");
		String output = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The whole output is the assertion message, so a failure shows what the server printed.
		assertEquals(1, start.exitValue(), output);
		assertTrue(output.contains("The license is not valid."), output);
		assertFalse(output.contains("started"), output);
	}
}
