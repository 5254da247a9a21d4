// Stand-in for the host application server's admin console: runs one typed command, found by its
// name or an alias among the commands that the class path lists
// (META-INF/services/jeus.tool.console.executor.Command), with its options parsed by commons-cli;
// prints the command's result with the template it names, or the text of its failure.
// The commands reach the servers over JMX: see MBeanServerConnectionManager2.
// Usage: java -Djeus.jmx.port=<port> jeus.tool.console.ConsoleMain <command> [options]
package jeus.tool.console;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.ServiceLoader;

import jeus.tool.console.executor.Command;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_Command;
import jeus.tool.console.model.Result;
import jeus.tool.console.template.TableTemplate;
import jeus.util.message.JeusMessageBundles;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;

public final class ConsoleMain {
	private ConsoleMain() {
	}

	public static void main(String[] args) {
		System.exit(run(System.out, args));
	}

	/**
	 * @return 0 when the command ran, 1 otherwise
	 */
	public static int run(PrintStream out, String... args) {
		Command command = args.length == 0 ? null : find(args[0]);
		if (command == null) {
			out.println(JeusMessageBundles.getMessage(JeusMessage_Command._7, args.length == 0 ? "" : args[0]));
			for (Command known : ServiceLoader.load(Command.class))
				out.println("  " + known.getName() + " " + Arrays.toString(known.getAliases()));
			return 1;
		}
		try {
			CommandLine line = new DefaultParser().parse(command.getOptions(), Arrays.copyOfRange(args, 1, args.length));
			Result result = command.run(line, new ConsoleContext());
			((TableTemplate) Class.forName(command.getTemplateName()).newInstance()).print(result, out);
			return 0;
		} catch (ParseException e) {
			out.println(e.getMessage());
			PrintWriter writer = new PrintWriter(out);
			new HelpFormatter().printHelp(writer, 100, command.getName(),
					JeusMessageBundles.getMessage(command.getDescriptionMsgNumber()), command.getOptions(), 1, 3, null, true);
			writer.flush();
		} catch (CommandException e) {
			out.println(e.getMessage());
			if (e.getCause() != null)
				out.println(e.getCause());
		} catch (ReflectiveOperationException e) {
			out.println(e);
		}
		return 1;
	}

	private static Command find(String name) {
		for (Command command : ServiceLoader.load(Command.class)) {
			if (command.getName().equals(name) || Arrays.asList(command.getAliases()).contains(name))
				return command;
		}
		return null;
	}
}
