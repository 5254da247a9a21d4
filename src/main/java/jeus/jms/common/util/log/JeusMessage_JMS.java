/*
 * Holds the JMS module's exception texts as a flat table of static fields, one entry per number N.
 * Each entry is a public static int _N with no initializer and a constant String _N_MSG holding
 * the English text, and moduleName names the whole set. The static block passes the class object
 * to ErrorMsgManager.init1 when the class is first initialized, before any caller can read a
 * field. No code in this class writes the _N ints, so they read as zero unless something assigns
 * them at run time. Numbers are unique only within this class, and entries are not kept in numeric
 * order.
 */
package jeus.jms.common.util.log;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 *  Jeus message resource file
 *  <li>using ErrorMsgManager
 */
public class JeusMessage_JMS extends JeusMessage {
	static {
		// Static blocks and field initializers run in textual order, and this block comes first. A
		// field added below with a non-constant initializer would therefore still be unset when
		// init1 receives the class. The String fields are compile-time constants, so they are
		// already set by then. Giving an _N int an explicit initializer such as "= 0" would also
		// overwrite, after this block, any value stored into it during init1.
		ErrorMsgManager.init1(JeusMessage_JMS.class);
	}

	/**
	 * moduleName and every _MSG field are compile-time constants, so their values are inlined into
	 * each class that reads them. Changing a text or the module name therefore only reaches
	 * callers once they are recompiled.
	 */
	public static final String moduleName = "JMSExceptionMessages";

	 /**
	  * Every entry follows this shape: a mutable int _N and then a final String _N_MSG. Only the
	  * shared name ties the two fields together, so a new message needs both, with the same N and
	  * the exact _MSG suffix.
	  */
	 public static int _1 ;
	 public static final String _1_MSG = "Starting the JMS engine failed." ;
	
	public static int _2 ;
	public static final String _2_MSG = "The license is not valid." ;
	
	public static int _3 ;
    public static final String _3_MSG = "JMS clustering is only supported in JEUS Enterprise Edition.";
	
	public static int _4 ;
    public static final String _4_MSG = "JMS failover is only supported in JEUS Enterprise Edition.";
	
	public static int _5 ;
	/**
	 * Braces number the argument slots. This text has one slot, {0}, for the name that already
	 * exists, while texts without braces, such as _1_MSG to _4_MSG, take no arguments.
	 */
	public static final String _5_MSG = "Cannot create the MBean for {0} because it already exists." ;
	
	public static int _6 ;
	public static final String _6_MSG = "Cannot add a new destination {0} because it already exists." ;
	
	public static int _7 ;
	public static final String _7_MSG = "Insufficient permission." ;
	
	public static int _8 ;
	/**
	 * Two slots: {0} is the thing being bound and {1} is the name it was to be bound under.
	 */
	public static final String _8_MSG = "Binding {0} to '{1}' failed.";
	
	public static int _9 ;
	/**
	 * A general wrapper with two slots. The first argument names what occurred and the second
	 * names where, so arguments X and Y read "X occurred in Y."
	 */
	public static final String _9_MSG = "{0} occurred in {1}." ;
	
	public static int _10 ;
	public static final String _10_MSG = "The connection was closed in {0}." ;
	
	public static int _11 ;
	public static final String _11_MSG = "Unable to switch over because the specified server is not a standby server." ;
	
	public static int _12 ;
	public static final String _12_MSG = "The destination {0} is now produce-suspended." ;
	
	public static int _13 ;
	public static final String _13_MSG = "Unbinding from '{0}' failed." ;
	
	/**
	 * The numbering jumps from 13 to 2012 here. Numbers act as identifiers, not positions, so the
	 * gaps carry no meaning, and a new entry may take any number not already used in this class.
	 */
	public static int _2012 ;
	public static final String _2012_MSG = "{0}'s message target was not valid." ;
	
	public static int _2013 ;
	public static final String _2013_MSG = "An exception occurred while connecting to local server." ;
	
	public static int _2014 ;
	public static final String _2014_MSG = "An exception occurred while connecting to remote server." ;
	
	public static int _2056 ;
	/**
	 * The unit "ms" is part of the text, so the single argument supplies only the amount of time.
	 */
	public static final String _2056_MSG = "Reconnecting to server failed for {0}ms." ;
	
	public static int _2057 ;
	/**
	 * Texts like this one carry no slot, so the caller cannot add detail such as the offending
	 * value to the message.
	 */
	public static final String _2057_MSG = "The URL for the service configuration must not be null." ;
	
	public static int _2058 ;
	public static final String _2058_MSG = "The transport is not supported." ;
	
	public static int _2059 ;
	public static final String _2059_MSG = "The transformed message has arrived but it has no transformer." ;
	
    public static int _2082;
    public static final String _2082_MSG = "Sending a message failed due to {0}.";

    public static int _2083;
    public static final String _2083_MSG = "The queue browser {0} has already been closed.";

    public static int _2084;
    public static final String _2084_MSG = "The remote entry {0} has already been closed.";

    public static int _2085;
    public static final String _2085_MSG = "Finding the connection {0} failed.";

    public static int _2086;
    public static final String _2086_MSG = "The message writer has not been initialized yet.";

    public static int _2087;
    public static final String _2087_MSG = "The local entry {0} has already been closed.";

    public static int _2088;
    /**
     * The sentence ends at "peer.", so {0} names the local server entry that could not be started.
     */
    public static final String _2088_MSG = "Unable to start the local server entry {0}. The entry has no peer.";
	
    public static int _2226;
    /**
     * No slot is given, so the configured client limit itself does not appear in the message.
     */
    public static final String _2226_MSG = "Unable to accept a new client due to the client number limit.";

    public static int _2228;
    public static final String _2228_MSG = "The destination type {0} is not valid.";

    public static int _2229;
    public static final String _2229_MSG = "The destination '{0}' is participating in a transaction.";

    public static int _2230;
    public static final String _2230_MSG = "There are still valid consumers in {0}.";

    public static int _2231;
    public static final String _2231_MSG = "The destination has already been closed.";

    public static int _2232;
    /**
     * Two slots: {0} is the destination and {1} is the capacity limit it went over.
     */
    public static final String _2232_MSG = "The destination {0} has exceeded the limit capacity {1}.";

    public static int _2233;
    public static final String _2233_MSG = "Unable to find the destination {0}.";

    public static int _2235;
    /**
     * _2235 and _2236 are the queue and topic variants of the same check. Neither takes an
     * argument, so the destination's name is not included.
     */
    public static final String _2235_MSG = "The type(queue) destination is not valid.";

    public static int _2236;
    public static final String _2236_MSG = "The type(topic) destination is not valid.";

    public static int _2237;
    public static final String _2237_MSG = "The destination {0} does not exist.";

    public static int _2238;
    /**
     * _2238 takes an ID where _2237 takes a destination name. _3102 covers an invalid destination
     * ID again, with the value wrapped in square brackets.
     */
    public static final String _2238_MSG = "The destination ID {0} does not exist.";

    public static int _2239;
    public static final String _2239_MSG = "The message {0} does not exist.";

    public static int _2240;
    public static final String _2240_MSG = "Browsing the queue {0} failed.";

    public static int _2241;
    public static final String _2241_MSG = "The message has already expired.";

    public static int _2242;
    public static final String _2242_MSG = "The message is not valid.";

    public static int _2243;
    public static final String _2243_MSG = "The message type is not valid.";

    public static int _2244;
    public static final String _2244_MSG = "The header was not set.";

    public static int _2245;
    public static final String _2245_MSG = "The body was not set.";

    public static int _2246;
    public static final String _2246_MSG = "The entry was not set.";

    public static int _2247;
    public static final String _2247_MSG = "The entry type is not valid.";

    public static int _2248;
    public static final String _2248_MSG = "The ReplyTo {0} is not valid.";

    public static int _2249;
    public static final String _2249_MSG = "The entry id {0} is not valid.";

    public static int _2250;
    /**
     * _2250 and _2251 both report that removing destination {0} was refused. They differ only in
     * the reason: durable subscribers remain or messages remain.
     */
    public static final String _2250_MSG = "Unable to remove the destination {0}. Some durable subscribers exist.";

    public static int _2251;
    public static final String _2251_MSG = "Unable to remove the destination {0}. Some messages are remain.";
	
    public static int _2570;
    /**
     * Two slots: {0} is what was being sent and {1} is the cause of the failure.
     */
    public static final String _2570_MSG = "Sending {0} failed due to {1}.";

    public static int _2571;
    public static final String _2571_MSG = "'{0}' is not a public admin message opcode.";

    public static int _2572;
    public static final String _2572_MSG = "The admin message {0} is not supported.";

    public static int _2573;
    public static final String _2573_MSG = "The request blocking time passed while waiting.";

    public static int _2574;
    public static final String _2574_MSG = "The stop operation was interrupted.";

    public static int _2575;
    public static final String _2575_MSG = "The start operation was interrupted.";

    public static int _2576;
    public static final String _2576_MSG = "The connection consumer ID {0} is not valid.";

    public static int _2577;
    public static final String _2577_MSG = "The destination manager {0} is not valid.";

    public static int _2578;
    public static final String _2578_MSG = "The session ID {0} is not valid.";

    public static int _2579;
    public static final String _2579_MSG = "The exception listener {0} is not valid.";

    public static int _2580;
    public static final String _2580_MSG = "Durable subscribers are not allowed for temporary topics.";

    public static int _2581;
    public static final String _2581_MSG = "The subscription {0} is already closed.";

    public static int _2582;
    public static final String _2582_MSG = "The subscription is participating in a transaction.";

    public static int _2583;
    public static final String _2583_MSG = "The consumer ID {0} is not valid.";

    public static int _2584;
    /**
     * {0} is the destination and {1} is its consumer limit, written after a colon.
     */
    public static final String _2584_MSG = "The destination {0} has exceeded the consumer limit: {1}.";
	
    public static int _2590;
    /**
     * _2590 and _2591 differ only in their first word. Both take the session as {0} and report an
     * operation that overlapped another one on the same session.
     */
    public static final String _2590_MSG = "Sending is not allowed when another sending or receiving using session {0} is in progress.";

    public static int _2591;
    public static final String _2591_MSG = "Receiving is not allowed when another sending or receiving using session {0} is in progress.";
	
    public static int _2618;
    /**
     * Unlike most texts here, this one has no closing period, so the argument {0} ends the
     * sentence.
     */
    public static final String _2618_MSG = "The connection has reconnected to {0}";
	
	public static int _3100 ;
	/**
	 * The 3100 series formats its argument after a colon or inside brackets. These include an
	 * unexpected admin message, a service channel name and a destination ID.
	 */
	public static final String _3100_MSG = "Received an unexpected admin message: {0}" ;
	
	public static int _3101 ;
	public static final String _3101_MSG = "The service channel '{0}' already exists." ;
	
	public static int _3102 ;
	public static final String _3102_MSG = "The destination ID [{0}] is not valid." ;
	
	public static int _3104 ;
	public static final String _3104_MSG = "Recovery is not allowed in a transacted session." ;
	
	public static int _3105 ;
	/**
	 * _3104 and _3105 are opposites: one rejects recovery when the session is transacted, the
	 * other rejects commit when it is not.
	 */
	public static final String _3105_MSG = "Commitment is not allowed in a non-transacted session." ;
	
	public static int _3120 ;
	public static final String _3120_MSG = "The connection factory type is unknown: {0}" ;

    public static int _3126;
    public static final String _3126_MSG = "The session acknowledge mode is not valid: {0}";

    public static int _3127;
    public static final String _3127_MSG = "The destination {0} is not valid.";

    public static int _3128;
    public static final String _3128_MSG = "The index is not valid.";

    public static int _3130;
    public static final String _3130_MSG = "The argument {0} is not valid.";

    public static int _3131;
    public static final String _3131_MSG = "The message is in write-only mode.";

    public static int _3132;
    public static final String _3132_MSG = "The message is in read-only mode.";

    public static int _3133;
    public static final String _3133_MSG = "The message consumer is alive for the destination {0}.";

    public static int _3134;
    /**
     * {0} names the request whose response did not arrive before the timeout.
     */
    public static final String _3134_MSG = "A timeout occurred while waiting for a response for the request {0}.";

    public static int _3135;
    /**
     * The argument follows the colon and carries the reason reconnecting failed.
     */
    public static final String _3135_MSG = "Reconnecting failed: {0}";

	public static int _4007 ;
	public static final String _4007_MSG = "Switching over." ;
	
	public static int _4008 ;
	public static final String _4008_MSG = "The value does not exist for the key {0}." ;
	
	public static int _4064 ;
	public static final String _4064_MSG = "The durable subscription has an active subscriber." ;
	
	public static int _4074 ;
	public static final String _4074_MSG = "The client ID {0} is a duplicate." ;
	
	public static int _4800 ;
    /**
     * _4800 sits before _4167, so file order does not follow the numbers. Search for a number
     * before reusing it: a second field with the same name does not compile.
     */
    public static final String _4800_MSG = "The target destination is the same as the source destination.";

	public static int _4167 ;
    public static final String _4167_MSG = "The subscriber of the durable subscription is still active.";

	public static int _4200 ;
	public static final String _4200_MSG = "An exception occurred while connecting to the JMS provider." ;
	
	public static int _4201 ;
	public static final String _4201_MSG = "An internal exception occurred due to an abnormal system condition." ;
	
	public static int _4204 ;
	public static final String _4204_MSG = "The client ID was already set or another action was performed by the connection." ;
	
	public static int _4206 ;
	public static final String _4206_MSG = "The null argument is not valid." ;
	
	public static int _4207 ;
	public static final String _4207_MSG = "This connection is dedicated to queue type messaging." ;
	
	public static int _4208 ;
	public static final String _4208_MSG = "This connection is dedicated to topic type messaging." ;
	
	public static int _4209 ;
	public static final String _4209_MSG = "The executable session from the session pool is not valid." ;
	
	public static int _4210 ;
	public static final String _4210_MSG = "The send operation is not supported." ;

	public static int _4220 ;
	public static final String _4220_MSG = "Encountered an unexpected end of message in the stream." ;
	
	public static int _4221 ;
	public static final String _4221_MSG = "There is an error with the stream, or the requested type is not the same as the stream." ;
	
	public static int _4222 ;
	public static final String _4222_MSG = "There is an error with the stream." ;
	
	public static int _4223 ;
	/**
	 * No slot: the permitted value types are listed in the text itself.
	 */
	public static final String _4223_MSG = "The value must be an Integer, Double, Bytes, Stream, or String object." ;
	
	public static int _4224 ;
	public static final String _4224_MSG = "The current byte array field still remains." ;
	
	public static int _4225 ;
	public static final String _4225_MSG = "This message is in read-only mode. Data cannot be written." ;
	
	public static int _4228 ;
	public static final String _4228_MSG = "The type of the property is not valid." ;
	
	public static int _4229 ;
	/**
	 * {0} names the property that could not be set. _4228, by contrast, reports a bad property
	 * type without naming anything.
	 */
	public static final String _4229_MSG = "The property {0} can not be set." ;

	public static int _4230 ;
	public static final String _4230_MSG = "The object is not serializable." ;
	
	public static int _4240 ;
	public static final String _4240_MSG = "The type is not valid." ;
	
	public static int _4241 ;
	public static final String _4241_MSG = "The target ID {0} is not valid." ;
	
	public static int _4242 ;
	public static final String _4242_MSG = "The connection ID {0} is not valid." ;
	
	public static int _4243 ;
	public static final String _4243_MSG = "The action is not supported." ;
	
	public static int _4244 ;
	public static final String _4244_MSG = "The export name {0} has already been bound." ;
	
	public static int _4245 ;
	public static final String _4245_MSG = "Creating a destination failed due to an exception." ;
	
	public static int _4246 ;
	public static final String _4246_MSG = "An internal exception occurred." ;
	
	public static int _4271 ;
	public static final String _4271_MSG = "The session has already been closed." ;
	
	public static int _4272 ;
	public static final String _4272_MSG = "The connection has already been closed." ;
	
	public static int _4292 ;
	public static final String _4292_MSG = "The client ID was not set." ;
	
	public static int _4919 ;
	public static final String _4919_MSG = "JMS entry [{0}] has already shut down." ;
	
	public static int _5001 ;
	/**
	 * Two slots: {0} is the message that was not found and {1} is where it was looked for.
	 */
	public static final String _5001_MSG = "Browsing the message failed because there is no such message {0} in {1}." ;
	
	public static int _6334 ;
	/**
	 * Two slots: {0}, in brackets, is the client ID and {1} is what it was already registered to.
	 */
	public static final String _6334_MSG = "The client ID [{0}] has already been registered to {1}." ;
	
	public static int _6335 ;
	public static final String _6335_MSG = "The client ID is null." ;
	
	public static int _6336 ;
	public static final String _6336_MSG = "The durable name is null." ;
	
	public static int _6337 ;
	/**
	 * Two slots printed as a pair inside brackets, joined by a slash, such as [A/B] for arguments
	 * A and B.
	 */
	public static final String _6337_MSG = "The durable subscriber [{0}/{1}] does not exist." ;
	
	public static int _6338 ;
	public static final String _6338_MSG = "Getting the subscription {0} failed." ;
	
	public static int _6339 ;
	public static final String _6339_MSG = "The durable consumer {0} already exists." ;
	
	public static int _6343 ;
	public static final String _6343_MSG = "Starting the connection factory failed." ;
	
	public static int _6344 ;
	public static final String _6344_MSG = "Set to rollback only." ;
	
	public static int _6345 ;
	public static final String _6345_MSG = "A transaction exception occurred while committing the session transaction." ;
	
	public static int _6346 ;
	/**
	 * _6346 and _6348 both state that the transaction will be rolled back after recovery. _6349
	 * reports a store error during rollback without that statement.
	 */
	public static final String _6346_MSG = "A transaction exception occurred during rollback. This transaction will be rolled back after recovery." ;
	
	public static int _6347 ;
	public static final String _6347_MSG = "The transaction was rolled back." ;
	
	public static int _6348 ;
	public static final String _6348_MSG = "A persistence store error occurred during commitment. The transaction will be rolled back after recovery." ;
	
	public static int _6349 ;
	public static final String _6349_MSG = "A persistence store error occurred during rollback." ;
	
	public static int _6350 ;
	public static final String _6350_MSG = "The XA connection factory [{0}] was not found" ;
	
	public static int _6351 ;
	public static final String _6351_MSG = "There is no available client facility in Entry [{0}]." ;
	
	public static int _10000;
	/**
	 * The 10000 series covers suspend and resume of the engine and of destinations. Each
	 * destination variant takes the destination as {0}.
	 */
	public static final String _10000_MSG = "The exporter type:[{0}] is not matched";
	
	public static int _10001;
    public static final String _10001_MSG = "JMS engine is suspended.";

    public static int _10002;
    public static final String _10002_MSG = "Suspending JMS engine failed because the JMS engine is already suspended.";

    public static int _10003;
    public static final String _10003_MSG = "Resuming JMS engine failed because the JMS engine is not suspended.";

    public static int _10004;
    public static final String _10004_MSG = "Suspending consumption of destination {0} failed because the destination is already suspended.";

    public static int _10005;
    public static final String _10005_MSG = "Resuming consumption of destination {0} failed because the destination is not suspended.";

    public static int _10006;
    /**
     * _10006 and _10009 reject resuming a destination while the whole engine is suspended, for
     * consumption and production respectively.
     */
    public static final String _10006_MSG = "Resuming consumption of destination {0} failed because the JMS engine is suspended.";

    public static int _10007;
    public static final String _10007_MSG = "Suspending production of destination {0} failed because the destination is already suspended.";

    public static int _10008;
    public static final String _10008_MSG = "Resuming production of destination {0} failed because the destination is not suspended.";

    public static int _10009;
    public static final String _10009_MSG = "Resuming production of destination {0} failed because the JMS engine is suspended.";
    
    public static int _12000;
    public static final String _12000_MSG = "The failover failed because the active broker's health state is healthy.";

    public static int _13020;
    /**
     * {0}, in brackets, names what the recovery procedure was started for.
     */
    public static final String _13020_MSG = "An exception occurred while initiating the recovery procedure for [{0}].";

	public static int _27;
	/**
	 * Low numbers resume here after _13020. _27 and _28 differ only in whether the message type is
	 * given as {0}.
	 */
	public static final String _27_MSG = "The message has no body that receiveBody can return.";

	public static int _28;
	public static final String _28_MSG = "A message of {0} has no body that receiveBody can return.";

	public static int _29;
	public static final String _29_MSG = "This method cannot be called from {0}.";

	public static int _30;
	public static final String _30_MSG = "A multicast receive entry cannot send messages.";

	public static int _31;
	public static final String _31_MSG = "A multicast send entry cannot receive messages.";

	public static int _32;
	public static final String _32_MSG = "Received an unknown multicast packet: {0}.";

	public static int _33;
	/**
	 * Two slots: {0} is who missed the message and {1} identifies the multicast message, after a
	 * colon.
	 */
	public static final String _33_MSG = "{0} missed a multicast message: {1}";

	public static int _1001;
	/**
	 * The number 1001 is also used in JeusMessage_JMSCluster, with unrelated text. A number
	 * identifies a message only together with its class.
	 */
	public static final String _1001_MSG = "{0} is not the kind of resource information this creator handles.";

	public static int _1101;
	public static final String _1101_MSG = "Only admin messages and wrapped messages can be sent to another broker.";

	public static int _1102;
	public static final String _1102_MSG = "The master did not confirm the shared cache write in time.";

	public static int _1103;
	public static final String _1103_MSG = "The shared cache stayed locked past the timeout.";

	public static int _2569;
	/**
	 * Two slots, both inside the parentheses: {0} is the connection ID and {1} is the session ID.
	 */
	public static final String _2569_MSG = "The JMSContext has no connection or session (connection ID {0}, session ID {1}).";

	public static int _2601;
	/**
	 * Two slots: {0} is the version recorded in the JDBC store and {1} is the broker's own
	 * version.
	 */
	public static final String _2601_MSG = "The JDBC store was written by version {0}, but this broker is version {1}.";

	public static int _4247;
	public static final String _4247_MSG = "The consumer no longer exists.";

	public static int _4248;
	public static final String _4248_MSG = "The transaction {0} was rolled back because it was marked rollback-only.";

	public static int _4280;
	public static final String _4280_MSG = "Getting the current transaction failed.";

	public static int _4281;
	public static final String _4281_MSG = "Creating the JNDI initial context failed.";

	public static int _4282;
	public static final String _4282_MSG = "Looking up the connection factory {0} failed.";

	public static int _4283;
	public static final String _4283_MSG = "This method is not allowed on an injected JMSContext.";

	public static int _6001;
	public static final String _6001_MSG = "Storing the produced message failed.";

	public static int _6002;
	public static final String _6002_MSG = "Delivering the produced message failed.";

	public static int _6003;
	/**
	 * The argument follows the colon and carries the detail of the failed write.
	 */
	public static final String _6003_MSG = "Writing the changes of the transaction to the persistence store failed: {0}";

	public static int _6406;
	public static final String _6406_MSG = "The message to send is null.";

	public static int _9002;
	public static final String _9002_MSG = "Removing the durable subscription {0} failed.";

	public static int _4249;
	public static final String _4249_MSG = "No persistence store is configured for the server {0}.";

	public static int _4250;
	public static final String _4250_MSG = "The connection factory type {0} is not valid.";

	public static int _4251;
	public static final String _4251_MSG = "The connection factory {0} already exists.";

	public static int _4252;
	public static final String _4252_MSG = "Failed to bind the connection factory {0}.";

	public static int _4253;
	public static final String _4253_MSG = "The connection factory {0} does not exist.";

	public static int _4260;
	/**
	 * Two slots: {0}, in brackets, is the selector text and {1}, after the colon, is why it was
	 * rejected.
	 */
	public static final String _4260_MSG = "The message selector [{0}] is not valid: {1}";

	public static int _4261;
	/**
	 * Two slots: {0} is the message and {1} is the local folder it could not be kept in.
	 */
	public static final String _4261_MSG = "The message {0} could not be kept in the local persistent queue folder {1}.";
}
