package jeus.tool.console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import jeus.jms.test.EngineFixture;
import jeus.server.Server;

/** The engine behind the licence check with the server's JMX connector on 127.0.0.1 (a free port), and the console. */
final class Console {
	private Console() {
	}

	static void start() throws Exception {
		if (System.getProperty("jeus.config") == null)
			EngineFixture.configure(UnaryOperator.identity());
		System.setProperty("jeus.jmx.port", "0");
		Server.getInstance().startJMXConnector();
		EngineFixture.start();
	}

	/** The console's output; a command that fails is marked "FAILED" at its end. */
	static String run(String... args) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int code = ConsoleMain.run(new PrintStream(out, true, StandardCharsets.UTF_8), args);
		String text = out.toString(StandardCharsets.UTF_8);
		return code == 0 ? text : text + "FAILED";
	}

	/** The same, with the console's start run in a process of its own against the server's JMX connector. */
	static String process(String... args) throws Exception {
		return process(List.of("-Djeus.jmx.port=" + System.getProperty("jeus.jmx.port")), args);
	}

	/** The same, with the console's JVM given the settings options. */
	static String process(List<String> options, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(options);
		command.add(ConsoleMain.class.getName());
		command.addAll(List.of(args));
		Process console = new ProcessBuilder(command).redirectErrorStream(true).start();
		String text = new String(console.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return console.waitFor() == 0 ? text : text + "FAILED";
	}
}
