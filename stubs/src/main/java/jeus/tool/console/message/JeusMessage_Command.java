// Stand-in for the host application server's console: its own message catalogue, with the
// messages of its own options and results that the JMS commands use.
package jeus.tool.console.message;

public class JeusMessage_Command {
	public static int _1;
	public static final String _1_MSG = "The server to run the command on.";

	public static int _2;
	public static final String _2_MSG = "The cluster to run the command on.";

	public static int _3;
	public static final String _3_MSG = "The configuration change was activated.";

	public static int _4;
	public static final String _4_MSG = "The configuration change is pending: {0}";

	public static int _5;
	public static final String _5_MSG = "The value of the option {0} must be a number.";

	public static int _6;
	public static final String _6_MSG = "The value of the option {0} must not be negative.";

	public static int _7;
	public static final String _7_MSG = "The command {0} does not exist. The commands:";

	public static int _11;
	public static final String _11_MSG = "The option {0} needs the option {1}.";

	static {
		ConsoleMsgManager.init(JeusMessage_Command.class);
	}
}
