/*
 * Holds the console text for the JMS management commands as string constants: help lines, column
 * and row labels, argument placeholders, hints and error messages. Each text sits directly below a
 * same-stem int field that carries its message code; the static block at the end of the body fills
 * those codes. The strings are compile-time constants, so callers can read them without loading
 * this class, while the int codes stay zero until class initialization runs. Text with {0}, {1}
 * slots expects positional arguments, and a few entries add constants holding the words meant for
 * one of those slots.
 */
package jeus.tool.console.message;

/**
 * Only a holder of static members with no instance state. The int code fields are public and
 * non-final, so any code can still overwrite a code after the static block has assigned it.
 */
public class JeusMessage_JMSCommands {

	/**
	 * A String constant, so like the _MSG texts it is copied into each class that reads it at
	 * compile time; after changing it, those readers need recompiling to see the new value.
	 */
	public static final String moduleName = "JMSCommands";
	
	/**
	 * The int code fields have no initializer and read 0 until the static block at the end runs.
	 * Reading one from another class is not a constant access, so that read itself triggers
	 * initialization of this class, and outside readers see the assigned code rather than 0.
	 */
	public static int Common_1;
	/**
	 * Each _MSG field is a compile-time constant: a caller naming it gets the literal inlined into
	 * its own class file, does not cause this class to load, and keeps showing the old text after
	 * an edit here until the caller is recompiled.
	 */
	public static final String Common_1_MSG = "Attribute Name";
	
	public static int Common_2;
	/**
	 * With Common_1 this forms a name/value pair of labels, suited to a two-column attribute
	 * listing.
	 */
	public static final String Common_2_MSG = "Value";
	
	public static int Common_3;
	public static final String Common_3_MSG = "Name";
	
	public static int Common_4;
	public static final String Common_4_MSG = "Export Name";
	
	public static int Common_5;
	public static final String Common_5_MSG = "Type";
	
	public static int Common_6;
	/**
	 * Queue and Topic are the two destination kinds that CreateDest_5001 also names as the
	 * accepted types, so renaming one here leaves that help text describing different words.
	 */
	public static final String Common_6_MSG = "Queue";
	
	public static int Common_7;
	public static final String Common_7_MSG = "Topic";
	
	public static int Common_8;
	/**
	 * Current count, paired with the high-mark label in Common_28; Common_10 and Common_11 form
	 * the matching current and peak pair for memory.
	 */
	public static final String Common_8_MSG = "Remaining Messages (current)";
	
	public static int Common_9;
	public static final String Common_9_MSG = "Unset";
	
	public static int Common_10;
	public static final String Common_10_MSG = "Memory Usage (current)";
	
	public static int Common_11;
	public static final String Common_11_MSG = "Memory Usage (high mark)";
	
	public static int Common_12;
	/**
	 * A unit suffix follows the single slot with no space between them, so whatever amount the
	 * caller passes is printed with kb attached directly after it.
	 */
	public static final String Common_12_MSG = "{0}kb";
	
	public static int Common_13;
	/**
	 * Has no slot, so it prints the same generic confirmation whichever command uses it.
	 */
	public static final String Common_13_MSG = "Executed Successfully";
	
	public static int Common_14;
	public static final String Common_14_MSG = "Entry Name";
	
	public static int Common_15;
	public static final String Common_15_MSG = "Remote Address";
	
	public static int Common_16;
	public static final String Common_16_MSG = "Start Time";
	
	public static int Common_17;
	public static final String Common_17_MSG = "Export-name";
	
	public static int Common_18;
	public static final String Common_18_MSG = "";
	
	public static int Common_19;
	public static final String Common_19_MSG = "";
	
	public static int Common_20;
	public static final String Common_20_MSG = "";
	
	public static int Common_21;
	/**
	 * Not-found and invalid-value texts in this block take the offending server, type or cluster
	 * name in {0}, so the user sees which argument failed.
	 */
	public static final String Common_21_MSG = "The server {0} does not exist.";
	
	public static int Common_22;
	public static final String Common_22_MSG = "The type {0} is not valid.";
	
	public static int Common_23;
	public static final String Common_23_MSG = "The cluster {0} does not exist.";
	
	public static int Common_24;
	/**
	 * Section labels naming the target in {0}; the server and cluster forms are otherwise the
	 * same.
	 */
	public static final String Common_24_MSG = "Server {0}";
	
	public static int Common_25;
	public static final String Common_25_MSG = "Cluster {0}";
	
	public static int Common_26;
	public static final String Common_26_MSG = "Dead Letter Destination";
	
	public static int Common_27;
	/**
	 * {0} receives the exception text, and the template adds its own closing period after the
	 * slot.
	 */
	public static final String Common_27_MSG = "The execution failed because of the following exception: {0}.";
	
	public static int Common_28;
	public static final String Common_28_MSG = "Remaining Messages (high mark)";
	
	public static int Dest_1001;
	/**
	 * Heading and name label for a global-order section of the destination display, followed by
	 * the message-group labels below.
	 */
	public static final String Dest_1001_MSG = "Global Order Information";
	
	public static int Dest_1002;
	public static final String Dest_1002_MSG = "Global Order Name";
	
	public static int Dest_1003;
	public static final String Dest_1003_MSG = "The message group contain collected messages.";
	
	public static int Dest_1004;
	public static final String Dest_1004_MSG = "Message Group Information";
	
	public static int Dest_1005;
	public static final String Dest_1005_MSG = "Message Group Name";
	
	public static int Dest_1006;
	public static final String Dest_1006_MSG = "Unit Size";
	
	public static int Dest_1007;
	public static final String Dest_1007_MSG = "Gathered Messages";
	
	public static int Dest_1008;
	public static final String Dest_1008_MSG = "Expiration Time";
	
	public static int Dest_1009;
	public static final String Dest_1009_MSG = "Consumer Count";
	
	public static int Dest_1010;
	public static final String Dest_1010_MSG = "Processed Messages";
	
	public static int Dest_1011;
	public static final String Dest_1011_MSG = "Delivered Messages";
	
	public static int Dest_1012;
	public static final String Dest_1012_MSG = "Expired Messages";
	
	public static int Dest_1013;
	/**
	 * The detailed and the plain heading each take the target in {0}; the detailed one is for a
	 * single named destination.
	 */
	public static final String Dest_1013_MSG = "Detailed destination information in {0}";
	
	public static int Dest_1014;
	public static final String Dest_1014_MSG = "Destination information in {0}";
	
	public static int Dest_1015;
	/**
	 * Points the user at the -name option, whose description and placeholder are Dest_1017 and
	 * Dest_1018.
	 */
	public static final String Dest_1015_MSG = "For detailed information, use the -name option";
	
	public static int Dest_1016;
	public static final String Dest_1016_MSG = "Shows information about the destinations";
	
	public static int Dest_1017;
	public static final String Dest_1017_MSG = "The name of the destination for which to show detailed information";
	
	public static int Dest_1018;
	/**
	 * Short lowercase hyphenated texts like this one are argument placeholders for usage lines,
	 * each paired with the longer description just above it.
	 */
	public static final String Dest_1018_MSG = "destination-name";
	
	public static int Dest_1019;
	public static final String Dest_1019_MSG = "The destination {0} does not exist.";
	
	public static int Dest_1020;
	/**
	 * Widens Common_23 by also covering a cluster whose servers are all down, with the cluster
	 * name in {0}.
	 */
	public static final String Dest_1020_MSG = "The cluster {0} does not exist, or no servers in the cluster are alive.";
	
	public static int Dest_1021;
	/**
	 * This and the counters after it are per-destination statistic labels; the two Suspended
	 * entries label the production and consumption switches set by the DestCtrlMessage commands.
	 */
	public static final String Dest_1021_MSG = "Pending Messages";
	
	public static int Dest_1022;
	public static final String Dest_1022_MSG = "Dispatched Messages";
	
	public static int Dest_1023;
	public static final String Dest_1023_MSG = "Production Suspended";
	
	public static int Dest_1024;
	public static final String Dest_1024_MSG = "Consumption Suspended";
	
	public static int Dest_1025;
	public static final String Dest_1025_MSG = "Moved Messages";
	
	public static int Dest_1026;
	public static final String Dest_1026_MSG = "Removed Messages";
	
	public static int Dest_1027;
	public static final String Dest_1027_MSG = "Poisoned Messages";
	
	public static int Dest_1028;
	/**
	 * Removal is refused while durable subscriptions remain; {0} names the destination.
	 * DeleteDest_7002 states the separate no-consumers condition.
	 */
	public static final String Dest_1028_MSG = "The destination {0} cannot be removed. Some durable subscriptions exist.";
	
	public static int Client_2001;
	/**
	 * Title of the client listing; Client_2003 and Client_2004 label its counts of connections and
	 * sessions.
	 */
	public static final String Client_2001_MSG = "JEUS MQ Client Information.";
	
	public static int Client_2002;
	public static final String Client_2002_MSG = "Shows information about clients";
	
	public static int Client_2003;
	public static final String Client_2003_MSG = "Connection Count";
	
	public static int Client_2004;
	public static final String Client_2004_MSG = "Session Count";
	
	public static int Conf_3001;
	/**
	 * Description of the option selecting one factory, with Conf_3002 as its placeholder;
	 * Conf_3003 reports a name that matches none.
	 */
	public static final String Conf_3001_MSG = "The name of the connection factory for which to show detailed information";
	
	public static int Conf_3002;
	public static final String Conf_3002_MSG = "factory-name";
	
	public static int Conf_3003;
	public static final String Conf_3003_MSG = "The connection factory {0} does not exist.";
	
	public static int Conf_3004;
	public static final String Conf_3004_MSG = "Factory Name";
	
	public static int Conf_3005;
	public static final String Conf_3005_MSG = "Client ID";
	
	public static int Conf_3006;
	/**
	 * This and the entries below are labels for the fields of a detailed factory view, titled by
	 * Conf_3011.
	 */
	public static final String Conf_3006_MSG = "Max Client Session Threads";
	
	public static int Conf_3007;
	public static final String Conf_3007_MSG = "Clustered";
	
	public static int Conf_3008;
	public static final String Conf_3008_MSG = "Server Selection Policy";
	
	public static int Conf_3009;
	public static final String Conf_3009_MSG = "Addresses";
	
	public static int Conf_3010;
	public static final String Conf_3010_MSG = "Failover Addresses";
	
	public static int Conf_3011;
	public static final String Conf_3011_MSG = "Detailed Connection Factory Information";
	
	public static int Conf_3012;
	public static final String Conf_3012_MSG = "Connection Factory Information";
	
	public static int Conf_3013;
	public static final String Conf_3013_MSG = "Shows Information about Connection Factories";
	
	public static int Conf_3014;
	/**
	 * Shown instead of an empty table when the server has no factories.
	 */
	public static final String Conf_3014_MSG = "There are no connection factories.";
	
	public static int CreateConf_4001;
	/**
	 * The six type words are text only; nothing in this class checks them, so any change to the
	 * types a command accepts needs this list edited by hand.
	 */
	public static final String CreateConf_4001_MSG = "The connection factory type (nonxa, queue, topic, xa, xaqueue, xatopic).";
	
	public static int CreateConf_4002;
	/**
	 * Uniqueness is per server; a name already in use is reported with CreateConf_4011, which
	 * takes that name in {0}.
	 */
	public static final String CreateConf_4002_MSG = "The name of the connection factory. It must be unique on the server.";
	
	public static int CreateConf_4003;
	public static final String CreateConf_4003_MSG = "The export name of the connection factory which is used to bind to the naming service";
	
	public static int CreateConf_4005;
	public static final String CreateConf_4005_MSG = "The fixed client ID for the topic connection factory.";
	
	public static int CreateConf_4006;
	public static final String CreateConf_4006_MSG = "factory-type";
	
	public static int CreateConf_4007;
	public static final String CreateConf_4007_MSG = "factory-name";
	
	public static int CreateConf_4009;
	public static final String CreateConf_4009_MSG = "client-id";
	
	public static int CreateConf_4011;
	public static final String CreateConf_4011_MSG = "The connection factory already exists: {0}.";
	
	public static int CreateConf_4012;
	public static final String CreateConf_4012_MSG = "Adds a new connection factory with the given properties.";
	
	public static int CreateConf_4013;
	/**
	 * {0} is the server and {1} the factory name, matching the -server and -name options of the
	 * listing command so the user can run the hint as shown.
	 */
	public static final String CreateConf_4013_MSG = "View the results using 'list-jms-connection-factories -server {0} -name {1}'.";
	
	public static int CreateDest_5001;
	/**
	 * Accepts queue or topic; a wrong value has CreateDest_5006 with no slot and Common_22 with
	 * the type in {0}.
	 */
	public static final String CreateDest_5001_MSG = "The destination type (queue or topic).";
	
	public static int CreateDest_5002;
	public static final String CreateDest_5002_MSG = "The destination name. It must be unique on the server.";
	
	public static int CreateDest_5003;
	public static final String CreateDest_5003_MSG = "The export name of the destination which is used to bind to the naming service.";
	
	public static int CreateDest_5004;
	public static final String CreateDest_5004_MSG = "destination-type";
	
	public static int CreateDest_5005;
	public static final String CreateDest_5005_MSG = "destination-name";
	
	public static int CreateDest_5006;
	public static final String CreateDest_5006_MSG = "The destination type is not valid.";
	
	public static int CreateDest_5007;
	public static final String CreateDest_5007_MSG = "The destination already exists: {0}.";
	
	public static int CreateDest_5008;
	public static final String CreateDest_5008_MSG = "Adds a new destination with the given properties.";
	
	public static int CreateDest_5009;
	/**
	 * The dash before {0} is fixed text, so the slot takes a bare option word; {1} is the target
	 * name and {2} the new destination.
	 */
	public static final String CreateDest_5009_MSG = "View the results using 'list-jms-destinations -{0} {1} -name {2}'.";
	/**
	 * The two option words that fit the -{0} slot above; whichever is passed makes the printed
	 * hint a cluster-wide or a single-server listing.
	 */
	public static final String CreateDest_5009_CLUSTER = "cluster";
	public static final String CreateDest_5009_SERVER = "server";
	
	public static int CreateDest_5010;
	/**
	 * {0} takes the reserved name that was refused.
	 */
	public static final String CreateDest_5010_MSG = "The given destination name is not allowed because of reservered destination name: {0}";
	
	public static int CreateDest_5011;
	/**
	 * {1} appears twice; a positional slot may repeat, so one cluster argument fills both places
	 * and {0} names the server.
	 */
	public static final String CreateDest_5011_MSG = "The target server '{0}' is clustered in the '{1}' cluster. Add the destination of the '{1}' cluster.";
	
	public static int DeleteConf_6001;
	public static final String DeleteConf_6001_MSG = "The name of the connection factory to delete.";
	
	public static int DeleteConf_6002;
	public static final String DeleteConf_6002_MSG = "Removes the current connection factory.";
	
	public static int DeleteConf_6003;
	/**
	 * Takes only the server in {0} and has no -name option, since the deleted factory can no
	 * longer be listed by name.
	 */
	public static final String DeleteConf_6003_MSG = "View the results using 'list-jms-connection-factories -server {0}'.";
	
	public static int DeleteDest_7001;
	public static final String DeleteDest_7001_MSG = "The name of destination to delete.";
	
	public static int DeleteDest_7002;
	/**
	 * Deletion is conditional on the destination having no consumers, unlike Dest_1028, which
	 * concerns durable subscriptions.
	 */
	public static final String DeleteDest_7002_MSG = "Removes the current destination if it has no consumers.";
	
	public static int DeleteDest_7003;
	/**
	 * Same -{0} {1} layout as CreateDest_5009 without the -name part; the two constants below
	 * supply the option word.
	 */
	public static final String DeleteDest_7003_MSG = "View the results using 'list-jms-destinations -{0} {1}'.";
	public static final String DeleteDest_7003_CLUSTER = "cluster";
	public static final String DeleteDest_7003_SERVER = "server";
	
	public static int DeleteDest_7004;
	/**
	 * Same server-in-cluster refusal as CreateDest_5011, worded for removal.
	 */
	public static final String DeleteDest_7004_MSG = "The target server '{0}' is clustered in the '{1}' cluster. Remove the destination of the '{1}' cluster.";
	
	public static int Durable_8001;
	public static final String Durable_8001_MSG = "The durable subscription name.";
	
	public static int Durable_8002;
	/**
	 * Placeholder showing that a durable subscription is named as the client ID and the durable
	 * name joined by an underscore; the angle brackets are literal text.
	 */
	public static final String Durable_8002_MSG = "<client-id>_<durable-name>";
	
	public static int Durable_8003;
	public static final String Durable_8003_MSG = "Durable Name";
	
	public static int Durable_8004;
	public static final String Durable_8004_MSG = "Shared";
	
	public static int Durable_8005;
	/**
	 * Labels for the columns of the durable subscription listing titled by Durable_8006;
	 * Durable_8008 replaces an empty list.
	 */
	public static final String Durable_8005_MSG = "Message Selector";
	
	public static int Durable_8006;
	public static final String Durable_8006_MSG = "Durable Subscription Information";
	
	public static int Durable_8007;
	public static final String Durable_8007_MSG = "Shows information about durable subscriptions.";
	
	public static int Durable_8008;
	public static final String Durable_8008_MSG = "There are no durable subscriptions.";
	
	public static int Message_9001;
	/**
	 * Restricts the option to queue destinations; Message_9010 is the alternative option that
	 * names a durable subscription instead.
	 */
	public static final String Message_9001_MSG = "The name of the destination for which to show information about contained messages. It must be a queue destination.";
	
	public static int Message_9002;
	public static final String Message_9002_MSG = "Message Selector Expression";
	
	public static int Message_9003;
	public static final String Message_9003_MSG = "message-selector";
	
	public static int Message_9004;
	public static final String Message_9004_MSG = "Message ID";
	
	public static int Message_9005;
	public static final String Message_9005_MSG = "Message Type";
	
	public static int Message_9006;
	public static final String Message_9006_MSG = "Created Time";
	
	public static int Message_9007;
	public static final String Message_9007_MSG = "Messages in Destination {0}";
	
	public static int Message_9008;
	/**
	 * The \n splits the help into two printed lines, putting the consume-suspended advice on its
	 * own line; other help texts below use the same break.
	 */
	public static final String Message_9008_MSG = "Shows information about messages.\nUsing this in consume-suspended is recommended.";
	
	public static int Message_9009;
	public static final String Message_9009_MSG = "There are no messages in {0}.";
	
	public static int Message_9010;
	public static final String Message_9010_MSG = "The name of the durable subscription for which to show information about contained messages.";
	
	public static int Message_9011;
	/**
	 * Paging header with three slots: the first and last positions shown and the total count,
	 * driven by the offset and size options of Message_9012 to Message_9015.
	 */
	public static final String Message_9011_MSG = "[{0} - {1} / total: {2}]";
	
	public static int Message_9012;
	public static final String Message_9012_MSG = "The index of the first message to show.";
	
	public static int Message_9013;
	public static final String Message_9013_MSG = "The number of message to show.";
	
	public static int Message_9014;
	public static final String Message_9014_MSG = "offset";
	
	public static int Message_9015;
	public static final String Message_9015_MSG = "size";
	
	public static int Message_9017;
	/**
	 * {0} is the destination and {1} the filter text applied to it.
	 */
	public static final String Message_9017_MSG = "The messages in the destination {0}, filtered by {1}.";
	
	public static int Message_9018;
	public static final String Message_9018_MSG = "There are no messages selected by {0} in the destination{1}.";
	
	public static int Message_9019;
	/**
	 * The wildcard rules for '_' and '$' are stated only in this help text; Message_9020 is its
	 * placeholder.
	 */
	public static final String Message_9019_MSG = "Message ID pattern for filtering. '_' represents any single character, '$' represents any sequence of characters.";
	
	public static int Message_9020;
	public static final String Message_9020_MSG = "message-id-pattern";
	
	public static int Message_9021;
	public static final String Message_9021_MSG = "The message type for filtering.";
	
	public static int Message_9022;
	public static final String Message_9022_MSG = "message-type";
	
	public static int Message_9023;
	/**
	 * Lower and upper created-time bounds for filtering; both take values in the Message_9025
	 * pattern.
	 */
	public static final String Message_9023_MSG = "from created time for filtering";
	
	public static int Message_9024;
	public static final String Message_9024_MSG = "to created time for filtering";
	
	public static int Message_9025;
	/**
	 * Six colon-separated fields from year to second; Message_9026 repeats this exact pattern, so
	 * a format change must update both.
	 */
	public static final String Message_9025_MSG = "YYYY:MM:DD:hh:mm:ss";
	
	public static int Message_9026;
	public static final String Message_9026_MSG = "The time format is not valid. The format should be YYYY:MM:DD:hh:mm:ss";
	
	public static int Message_9027;
	/**
	 * {0} takes a field label from the constants below, and {1} and {2} the lower and upper bounds
	 * that the field broke.
	 */
	public static final String Message_9027_MSG = "The time format is not valid. The value of {0} must be between {1} and {2}.";
	/**
	 * Labels for the month, day, hour, minute and second fields, matching the letters in
	 * Message_9025; the year has no label here.
	 */
	public static final String Message_9027_MONTH = "MM";
	public static final String Message_9027_DATE = "DD";
	public static final String Message_9027_HOUR = "hh";
	public static final String Message_9027_MINUTE = "mm";
	public static final String Message_9027_SECOND = "ss";
	
	public static int Message_9028;
	/**
	 * Covers a field that does not parse as an integer, separate from the range error in
	 * Message_9027.
	 */
	public static final String Message_9028_MSG = "The time format is not valid. The value must be an integer.";
	
	public static int Message_9029;
	public static final String Message_9029_MSG = "Time-to-live";
	
	public static int CommitPendingTX_10001;
	/**
	 * Describes the forced-commit option; the errors below cover a malformed ID, an engine not
	 * found while the server starts, and an ID with no pending transaction.
	 */
	public static final String CommitPendingTX_10001_MSG = "The pending transaction ID to forcibly commit.";
	
	public static int CommitPendingTX_10002;
	public static final String CommitPendingTX_10002_MSG = "tx-id";
	
	public static int CommitPendingTX_10003;
	public static final String CommitPendingTX_10003_MSG = "Forcibly commits the specified pending transaction.";
	
	public static int CommitPendingTX_10004;
	public static final String CommitPendingTX_10004_MSG = "The ID format is not valid.";
	
	public static int CommitPendingTX_10005;
	public static final String CommitPendingTX_10005_MSG = "Unable to find the JMS engine. The server may not have finished starting.";
	
	public static int CommitPendingTX_10006;
	public static final String CommitPendingTX_10006_MSG = "The pending transaction {0} does not exist.";
	
	public static int PendingTX_11001;
	/**
	 * Heading per transaction with its ID in {0}; the labels after it name the destination and the
	 * production, consumption or durable subscription parts of that transaction.
	 */
	public static final String PendingTX_11001_MSG = "Transaction ID: {0}";
	
	public static int PendingTX_11002;
	public static final String PendingTX_11002_MSG = "Destination";
	
	public static int PendingTX_11003;
	public static final String PendingTX_11003_MSG = "Pending Transactions";
	
	public static int PendingTX_11004;
	public static final String PendingTX_11004_MSG = "Production";
	
	public static int PendingTX_11005;
	public static final String PendingTX_11005_MSG = "Consumption";
	
	public static int PendingTX_11006;
	public static final String PendingTX_11006_MSG = "Durable Subscription";
	
	public static int PendingTX_11007;
	public static final String PendingTX_11007_MSG = "Shows information about pending JMS transactions.";
	
	public static int PendingTX_11008;
	/**
	 * Shown instead of an empty list when no transaction is pending.
	 */
	public static final String PendingTX_11008_MSG = "There are no pending transactions.";
	
	public static int RemoveMessage_12001;
	public static final String RemoveMessage_12001_MSG = "The name of destination for which to remove the message.";
	
	public static int RemoveMessage_12002;
	public static final String RemoveMessage_12002_MSG = "The ID of the message to remove.";
	
	public static int RemoveMessage_12003;
	/**
	 * Help for the delete-all option, while RemoveMessage_12005 describes the command as a whole.
	 */
	public static final String RemoveMessage_12003_MSG = "Deletes all message in the given destination.";
	
	public static int RemoveMessage_12004;
	/**
	 * Removal by this command is for queues; a topic destination is refused with this text.
	 */
	public static final String RemoveMessage_12004_MSG = "Unable to remove the message. The destination is a topic.";
	
	public static int RemoveMessage_12005;
	public static final String RemoveMessage_12005_MSG = "Deletes messages which are queued in the given destination.\nUsing this in consume-suspended is recommended.";
	
	public static int RemoveMessage_12006;
	public static final String RemoveMessage_12006_MSG = "message-id";
	
	public static int RemoveMessage_12007;
	public static final String RemoveMessage_12007_MSG = "The name of the durable subscription from which to to remove the message.";
	
	public static int RemoveMessage_12008;
	public static final String RemoveMessage_12008_MSG = "The durable subscription {0} does not exist.";
	
	public static int RemoveMessage_12009;
	/**
	 * Two counts: {0} messages were requested for deletion and {1} of them failed.
	 */
	public static final String RemoveMessage_12009_MSG = "Deleting {0} messages failed for {1} messages. Check the server log.";
	
	public static int BanClient_13001;
	public static final String BanClient_13001_MSG = "Shuts down all connections from the specified client.";
	
	public static int BanClient_13002;
	public static final String BanClient_13002_MSG = "The client entry name from which to shut down all connections.";
	
	public static int BanClient_13003;
	public static final String BanClient_13003_MSG = "entry-name";
	
	public static int BanClient_13004;
	/**
	 * Rejects a malformed client entry name, the argument described by BanClient_13002.
	 */
	public static final String BanClient_13004_MSG = "The client entry name is not valid.";
	
	public static int BanClient_13005;
	/**
	 * The \n puts the hint on its own line; the JVM option named in the text is meant for the
	 * server's startup options.
	 */
	public static final String BanClient_13005_MSG = "There are no MBeans for the client entries.\nUse the '-Djeus.jms.server.create-facility-mbeans=true' JVM option for the server.";
	
	public static int ViewMessage_15001;
	/**
	 * Queue-only, like Message_9001; ViewMessage_15014 is the error for a non-queue destination.
	 */
	public static final String ViewMessage_15001_MSG = "The name of destination which contains the message to show. It must be a queue destination.";
	
	public static int ViewMessage_15002;
	public static final String ViewMessage_15002_MSG = "The name of the durable subscription which contains the message to view.";
	
	public static int ViewMessage_15003;
	public static final String ViewMessage_15003_MSG = "The ID of the message to show.";
	
	public static int ViewMessage_15004;
	/**
	 * Title of the single-message view with the message ID in {0}; the labels below name its
	 * header fields, body and properties.
	 */
	public static final String ViewMessage_15004_MSG = "Message {0}";
	
	public static int ViewMessage_15005;
	public static final String ViewMessage_15005_MSG = "Priority";
	
	public static int ViewMessage_15006;
	public static final String ViewMessage_15006_MSG = "Delivery Time";
	
	public static int ViewMessage_15007;
	public static final String ViewMessage_15007_MSG = "Delivery Mode";
	
	public static int ViewMessage_15008;
	public static final String ViewMessage_15008_MSG = "Correlation ID";
	
	public static int ViewMessage_15009;
	public static final String ViewMessage_15009_MSG = "Redelivered";
	
	public static int ViewMessage_15010;
	public static final String ViewMessage_15010_MSG = "Redelivery Limit";
	
	public static int ViewMessage_15011;
	public static final String ViewMessage_15011_MSG = "Message Body";
	
	public static int ViewMessage_15012;
	public static final String ViewMessage_15012_MSG = "Message Properties";
	
	public static int ViewMessage_15013;
	/**
	 * {0} takes the message ID that was not found.
	 */
	public static final String ViewMessage_15013_MSG = "The message {0} does not exist.";
	
	public static int ViewMessage_15014;
	public static final String ViewMessage_15014_MSG = "The destination type is not valid. The destination must be a queue.";
	
	public static int ViewMessage_15015;
	public static final String ViewMessage_15015_MSG = "Shows the messages which are queued in the given destination.\nUsing this in consume-suspended is recommended.";
	
	public static int ViewMessage_15016;
	public static final String ViewMessage_15016_MSG = "Destination Name";
	
	public static int ViewMessage_15017;
	public static final String ViewMessage_15017_MSG = "Reply To";
	
	public static int ViewMessage_15018;
	public static final String ViewMessage_15018_MSG = "";
	
	public static int DestCtrlMessage_16001;
	/**
	 * Description of the option naming the destination to control; the suspend and resume entries
	 * below are the actions applied to it.
	 */
	public static final String DestCtrlMessage_16001_MSG = "The name of the destination to control.";
	
	public static int DestCtrlMessage_16002;
	public static final String DestCtrlMessage_16002_MSG = "Suspends the destination.";
	
	public static int DestCtrlMessage_16003;
	public static final String DestCtrlMessage_16003_MSG = "Resumes the destination.";
	
	public static int DestCtrlMessage_16004;
	public static final String DestCtrlMessage_16004_MSG = "Suspends/resumes production in the destination.";
	
	public static int DestCtrlMessage_16005;
	public static final String DestCtrlMessage_16005_MSG = "Suspends/resumes consumption in the given destination.";
	
	public static int DestCtrlMessage_16006;
	/**
	 * {0} is the server or cluster, {1} the destination and {2} the resulting state.
	 */
	public static final String DestCtrlMessage_16006_MSG = "Controlling destination was successful in {0}: {1} is {2}";
	/**
	 * Words for the {2} slot above: suspended or resumed, with the parenthesized production or
	 * consumption qualifier naming which side was switched.
	 */
	public static final String DestCtrlMessage_16006_SUSPEND = "suspended";
	public static final String DestCtrlMessage_16006_RESUME = "resumed";
	public static final String DestCtrlMessage_16006_PRODUCE = "(production)";
	public static final String DestCtrlMessage_16006_CONSUME = "(consumption)";
	
	public static int DestCtrlMessage_16007;
	public static final String DestCtrlMessage_16007_MSG = "Suspends or resumes message production or consumption of the destination.";
	
	public static int DestCtrlMessage_16008;
	/**
	 * Same server-in-cluster refusal as CreateDest_5011, worded for control.
	 */
	public static final String DestCtrlMessage_16008_MSG = "The target server '{0}' is clustered in the '{1}' cluster. Control the destination of the '{1}' cluster.";
	
	public static int MoveMessage_17001;
	/**
	 * Source options: either a queue destination or, through MoveMessage_17002, a durable
	 * subscription; MoveMessage_17004 names the target.
	 */
	public static final String MoveMessage_17001_MSG = "The name of the destination which contains the message to move. It must be a queue destination.";
	
	public static int MoveMessage_17002;
	public static final String MoveMessage_17002_MSG = "The name of the durable subscription which contains the message to move.";
	
	public static int MoveMessage_17003;
	public static final String MoveMessage_17003_MSG = "The ID of the message to move.";
	
	public static int MoveMessage_17004;
	public static final String MoveMessage_17004_MSG = "The name of the target destination.";
	
	public static int MoveMessage_17005;
	/**
	 * {0} is the count moved, {1} the source and {2} the target.
	 */
	public static final String MoveMessage_17005_MSG = "Moving {0} messages from {1} to {2} was successful.";
	
	public static int MoveMessage_17006;
	public static final String MoveMessage_17006_MSG = "Moves the given message from the source destination or durable subscription to the target destination.\nUsing this in consume-suspended is recommended.";
	
	public static int MoveMessage_17007;
	public static final String MoveMessage_17007_MSG = "Moves all message in the destination.";
	
	public static int MoveMessage_17008;
	/**
	 * Four slots: source {0}, target {1}, {2} messages moved and {3} that failed, so a partial
	 * move reports both counts.
	 */
	public static final String MoveMessage_17008_MSG = "An exception occurred while moving the message from {0} to {1}. {2} messages were moved successfully, but {3} messages failed. Check the server log for more information.";
	
	public static int MoveMessage_17009;
	public static final String MoveMessage_17009_MSG = "Moving the message from {0} to {1} failed. Check the server log for more information.";
	
	public static int MoveMessage_17010;
	/**
	 * Move-all forms: success takes source and target, and failure adds the failed count in {2}.
	 */
	public static final String MoveMessage_17010_MSG = "Successfully moved all messages from {0} to {1}.";
	
	public static int MoveMessage_17011;
	public static final String MoveMessage_17011_MSG = "Exception occurred during move all message from {0} to {1}. {2} messages are failed. Check server log for more information.";
	
	public static int ExportMessage_18001;
	/**
	 * Export sources mirror the move command: a queue destination or a durable subscription, with
	 * the message IDs of ExportMessage_18003.
	 */
	public static final String ExportMessage_18001_MSG = "The name of the destination which contains the message to export. It must be a queue destination";
	
	public static int ExportMessage_18002;
	public static final String ExportMessage_18002_MSG = "The name of the durable subscription which contains the message to export.";
	
	public static int ExportMessage_18003;
	public static final String ExportMessage_18003_MSG = "The ID of the message to export.";
	
	public static int ExportMessage_18004;
	public static final String ExportMessage_18004_MSG = "The path in which to store the exported message.";
	
	public static int ExportMessage_18005;
	public static final String ExportMessage_18005_MSG = "file-path";
	
	public static int ExportMessage_18006;
	/**
	 * {0} is the number of messages written to the path given by ExportMessage_18004.
	 */
	public static final String ExportMessage_18006_MSG = "Successfully exported {0} messages.";
	
	public static int ExportMessage_18007;
	public static final String ExportMessage_18007_MSG = "Exports the message from the given destination or durable subscription.\nUsing this in consume-suspended is recommended.";
	
	public static int ExportMessage_18008;
	/**
	 * Rejects the given message IDs as a whole; it has no slot naming which ID was wrong.
	 */
	public static final String ExportMessage_18008_MSG = "The message IDs are not valid.";
	
	public static int ExportMessage_18009;
	public static final String ExportMessage_18009_MSG = "Exports all message in the given destination.";
	
	public static int ImportMessage_19001;
	public static final String ImportMessage_19001_MSG = "The name of the destination which contains the message to import.";
	
	public static int ImportMessage_19002;
	public static final String ImportMessage_19002_MSG = "The path in which to store the imported message.";
	
	public static int ImportMessage_19003;
	public static final String ImportMessage_19003_MSG = "file-path";
	
	public static int ImportMessage_19004;
	/**
	 * {0} messages were imported out of {1} found, so the two differ when some fail.
	 */
	public static final String ImportMessage_19004_MSG = "Successfully imported {0} of {1} messages.";
	
	public static int ImportMessage_19005;
	public static final String ImportMessage_19005_MSG = "Imports the message to the given destination or durable subscription.\nUsing this in consume-suspended is recommended.";
	
	public static int ImportMessage_19006;
	public static final String ImportMessage_19006_MSG = "There is no message to import.";
	
	public static int ImportMessage_19007;
	/**
	 * States the option's effect: imported messages keep their IDs, and an existing message with
	 * the same ID is overwritten.
	 */
	public static final String ImportMessage_19007_MSG = "Does not create a new message ID. If the ID already exists, the message will be overwritten.";
	
	public static int ImportMessage_19008;
	/**
	 * {0} names the destination that was over its capacity during import.
	 */
	public static final String ImportMessage_19008_MSG = "The destination {0} has exceeded its capacity.";
	
	public static int CreateDurable_20001;
	public static final String CreateDurable_20001_MSG = "Adds a new durable subscription.";
	
	public static int CreateDurable_20002;
	/**
	 * Client ID, subscription name and topic are the three parts of a new durable subscription,
	 * each with a placeholder just below its description.
	 */
	public static final String CreateDurable_20002_MSG = "identifier for the client to subscribe.";
	
	public static int CreateDurable_20003;
	public static final String CreateDurable_20003_MSG = "client-id";
	
	public static int CreateDurable_20004;
	public static final String CreateDurable_20004_MSG = "The name of durable subscription to create.";
	
	public static int CreateDurable_20005;
	public static final String CreateDurable_20005_MSG = "durable-subscription-name";
	
	public static int CreateDurable_20006;
	public static final String CreateDurable_20006_MSG = "The name of the topic for durable subscription.";
	
	public static int CreateDurable_20007;
	public static final String CreateDurable_20007_MSG = "topic-name";
	
	public static int CreateDurable_20008;
	public static final String CreateDurable_20008_MSG = "durable subscription type.";
	
	public static int CreateDurable_20010;
	/**
	 * Same -{0} {1} layout as DeleteDest_7003; the two constants below supply the option word.
	 */
	public static final String CreateDurable_20010_MSG = "View the results using 'list-jms-durable-subscriptions -{0} {1}'.";
	public static final String CreateDurable_20010_CLUSTER = "cluster";
	public static final String CreateDurable_20010_SERVER = "server";
	
	public static int CreateDurable_20011;
	public static final String CreateDurable_20011_MSG = "The target server '{0}' is clustered in the '{1}' cluster. Add the durable subscription on the '{1}' cluster.";
	
	public static int CreateDurable_20012;
	/**
	 * Duplicate and missing-topic errors for creation, each taking the name in {0}.
	 */
	public static final String CreateDurable_20012_MSG = "The durable subscription already exists: {0}.";
	
	public static int CreateDurable_20013;
	public static final String CreateDurable_20013_MSG = "There is no topic: {0}.";
	
	public static int DeleteDurable_21001;
	/**
	 * Deletion is conditional on the subscription having no subscribers.
	 */
	public static final String DeleteDurable_21001_MSG = "Removes the current durable subscription if it has no subscribers.";
	
	public static int DeleteDurable_21002;
	public static final String DeleteDurable_21002_MSG = "The name of durable subscription to delete.";
	
	public static int DeleteDurable_21003;
	public static final String DeleteDurable_21003_MSG = "durable-subscription-name";
	
	public static int DeleteDurable_21004;
	/**
	 * Same -{0} {1} layout as the creation hint; the two constants below supply the option word.
	 */
	public static final String DeleteDurable_21004_MSG = "View the results using 'list-jms-durable-subscriptions -{0} {1}'.";
	public static final String DeleteDurable_21004_CLUSTER = "cluster";
	public static final String DeleteDurable_21004_SERVER = "server";
	
	public static int DeleteDurable_21005;
	/**
	 * Same server-in-cluster refusal as CreateDurable_20011, worded for removal.
	 */
	public static final String DeleteDurable_21005_MSG = "The target server '{0}' is clustered in the '{1}' cluster. Remove the durable subscription of the '{1}' cluster.";
	
	public static int DeleteDurable_21006;
	public static final String DeleteDurable_21006_MSG = "The durable subscription {0} does not exist.";
	
	public static int DeleteDurable_21007;
	/**
	 * {0} names the subscription whose unsubscribe failed.
	 */
	public static final String DeleteDurable_21007_MSG = "Failed to unsubscribe the durable subscription {0}.";
	
	public static int DeleteDurable_21008;
	public static final String DeleteDurable_21008_MSG = "There are some problem with mbean server connection.";

	// Assigns the message codes to the int fields above
	static {
		// As the last static initializer in the body, this runs after everything above it, so only
		// an initializer placed below it could overwrite an assigned code. Reading a _MSG constant
		// never triggers it; access to a non-constant member such as an int code does.
		ConsoleMsgManager.init(JeusMessage_JMSCommands.class);
	}
}
