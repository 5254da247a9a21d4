// Stand-in for the host application server's console: a typed command that the console runs by
// its name or an alias, with the options that commons-cli parses for it.
package jeus.tool.console.executor;

import jeus.tool.console.model.Result;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public interface Command {
	String getName();

	String[] getAliases();

	Options getOptions();

	int getDescriptionMsgNumber();

	String getSecurity();

	String getTemplateName();

	Result run(CommandLine commandLine, ConsoleContext context) throws CommandException;
}
