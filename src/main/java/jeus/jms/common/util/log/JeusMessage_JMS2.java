/*
 * Holds a second log message table, keyed by number like the JMS1 table. FINEST is used to trace
 * single messages and facilities, FINE for steps such as creating, closing and recovering, INFO
 * for connects, disconnects and broker switches, and WARNING for failures. Several numbers share
 * one text, and some texts use their placeholders out of index order. The argument order therefore
 * follows the index numbers, not the reading order of the text.
 */
package jeus.jms.common.util.log;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * Messages of the JMS client library, its connections, sessions and consumers, and of the service
 * channel's access log. Each message has an int code, its _LEVEL and its _MSG text under one number.
 */
public final class JeusMessage_JMS2 extends JeusMessage {
	public static final String moduleName = "JMS2";

	/**
	 * As in the JMS1 table, the int code fields are not final and are not assigned here. _2051 and
	 * _2053 differ by the entry ID: {1} is a remaining time in milliseconds, and {2} is the entry
	 * ID, given only on reconnect.
	 */
	public static int _2051;
	public static final Level _2051_LEVEL = Level.FINE;
	public static final String _2051_MSG = "Reconnecting through {0} (time left: {1} ms, entry ID: {2}).";

	public static int _2053;
	public static final Level _2053_LEVEL = Level.FINE;
	public static final String _2053_MSG = "Connecting through {0} (time left: {1} ms).";

	public static int _2081;
	public static final Level _2081_LEVEL = Level.WARNING;
	public static final String _2081_MSG = "Sending {0} to {1} failed.";

	public static int _2141;
	public static final Level _2141_LEVEL = Level.FINE;
	public static final String _2141_MSG = "Recovering {0}.";

	/**
	 * {1} is written before {0}, so the first argument is what was received and the second the
	 * receiver; _2242 and _2552 share this text and order.
	 */
	public static int _2142;
	public static final Level _2142_LEVEL = Level.FINEST;
	public static final String _2142_MSG = "{1} received {0}.";

	/**
	 * Also out of order: {0} is the count of waiting requests and {1} the place the message is
	 * queued in.
	 */
	public static int _2143;
	public static final Level _2143_LEVEL = Level.FINEST;
	public static final String _2143_MSG = "Enqueuing a message in {1} (waiting requests: {0}).";

	/**
	 * _2144 to _2147 trace where a message meets a receive: a message given straight to a waiting
	 * receive or queued, and a receive request added to wait or served from a queued message.
	 */
	public static int _2144;
	public static final Level _2144_LEVEL = Level.FINEST;
	public static final String _2144_MSG = "Handed the message {0} of {1} to a waiting receive.";

	public static int _2145;
	public static final Level _2145_LEVEL = Level.FINEST;
	public static final String _2145_MSG = "Queued the message {0} in {1}.";

	public static int _2146;
	public static final Level _2146_LEVEL = Level.FINEST;
	public static final String _2146_MSG = "Added the receive request {0} to {1}.";

	public static int _2147;
	public static final Level _2147_LEVEL = Level.FINEST;
	public static final String _2147_MSG = "Handed the queued message {0} to the receive request {1}.";

	public static int _2148;
	public static final Level _2148_LEVEL = Level.WARNING;
	public static final String _2148_MSG = "Acknowledging a consumed message failed.";

	/**
	 * _2149 to _2151 share one shape, with {0} the owner and {1} a detail in parentheses, for
	 * recovering, acknowledging and clearing consumed messages.
	 */
	public static int _2149;
	public static final Level _2149_LEVEL = Level.FINE;
	public static final String _2149_MSG = "Recovering the consumed messages of {0} ({1}).";

	public static int _2150;
	public static final Level _2150_LEVEL = Level.FINE;
	public static final String _2150_MSG = "Acknowledging the consumed messages of {0} ({1}).";

	public static int _2151;
	public static final Level _2151_LEVEL = Level.FINE;
	public static final String _2151_MSG = "Clearing the consumed messages of {0} ({1}).";

	/**
	 * Same text as _2243 and _2559 under different numbers, so only the code tells these closes
	 * apart in a log.
	 */
	public static int _2152;
	public static final Level _2152_LEVEL = Level.FINE;
	public static final String _2152_MSG = "Closing {0}.";

	public static int _2153;
	public static final Level _2153_LEVEL = Level.FINE;
	public static final String _2153_MSG = "{0} is closing with unacknowledged messages.";

	/**
	 * _2154, _2391 and _2561 share this text as well; only the number shows which shutdown it was.
	 */
	public static int _2154;
	public static final Level _2154_LEVEL = Level.FINE;
	public static final String _2154_MSG = "Shutting down {0}.";

	/**
	 * Counterpart of _2141, logged at the same FINE level.
	 */
	public static int _2191;
	public static final Level _2191_LEVEL = Level.FINE;
	public static final String _2191_MSG = "Recovered {0}.";

	public static int _2193;
	public static final Level _2193_LEVEL = Level.FINEST;
	public static final String _2193_MSG = "Handling {0} in {1}.";

	public static int _2194;
	public static final Level _2194_LEVEL = Level.WARNING;
	public static final String _2194_MSG = "Handling {0} failed.";

	/**
	 * _2222 to _2225 are logged at INFO; only _2224 takes three arguments: the client, where it
	 * connected from and where it connected to.
	 */
	public static int _2222;
	public static final Level _2222_LEVEL = Level.INFO;
	public static final String _2222_MSG = "The client {0} has connected to {1}.";

	public static int _2223;
	public static final Level _2223_LEVEL = Level.INFO;
	public static final String _2223_MSG = "The client {0} has disconnected from {1}.";

	public static int _2224;
	public static final Level _2224_LEVEL = Level.INFO;
	public static final String _2224_MSG = "The remote client {0} has connected from {1} to {2}.";

	public static int _2225;
	public static final Level _2225_LEVEL = Level.INFO;
	public static final String _2225_MSG = "The remote client {0} has disconnected from {1}.";

	public static int _2242;
	public static final Level _2242_LEVEL = Level.FINEST;
	public static final String _2242_MSG = "{1} received {0}.";

	public static int _2243;
	public static final Level _2243_LEVEL = Level.FINE;
	public static final String _2243_MSG = "Closing {0}.";

	/**
	 * Has no placeholder, so it is logged without arguments.
	 */
	public static int _2271;
	public static final Level _2271_LEVEL = Level.FINE;
	public static final String _2271_MSG = "Enlisting the XA resource in the global transaction.";

	/**
	 * The text already carries 0x, so {1} reads as hex only when the caller passes the flags as
	 * hex digits; {2} is the class of the Xid passed in.
	 */
	public static int _2272;
	public static final Level _2272_LEVEL = Level.FINE;
	public static final String _2272_MSG = "Starting the XA branch of {0} (flags: 0x{1}, Xid class: {2}).";

	public static int _2273;
	public static final Level _2273_LEVEL = Level.FINE;
	public static final String _2273_MSG = "Ending the XA branch of {0} (flags: 0x{1}, Xid class: {2}).";

	/**
	 * _2274 to _2277 take no flags: {0} is the owner and {1} the Xid class.
	 */
	public static int _2274;
	public static final Level _2274_LEVEL = Level.FINE;
	public static final String _2274_MSG = "Preparing the XA branch of {0} (Xid class: {1}).";

	public static int _2275;
	public static final Level _2275_LEVEL = Level.FINE;
	public static final String _2275_MSG = "Committing the XA branch of {0} (Xid class: {1}).";

	public static int _2276;
	public static final Level _2276_LEVEL = Level.FINE;
	public static final String _2276_MSG = "Rolling back the XA branch of {0} (Xid class: {1}).";

	public static int _2277;
	public static final Level _2277_LEVEL = Level.FINE;
	public static final String _2277_MSG = "Forgetting the XA branch of {0} (Xid class: {1}).";

	/**
	 * Recovery takes one flag, also printed after 0x; _2279 is its failure at WARNING.
	 */
	public static int _2278;
	public static final Level _2278_LEVEL = Level.FINE;
	public static final String _2278_MSG = "Recovering the XA branches of {0} (flag: 0x{1}).";

	public static int _2279;
	public static final Level _2279_LEVEL = Level.WARNING;
	public static final String _2279_MSG = "Recovering the XA branches of {0} failed.";

	/**
	 * Has no placeholder, unlike the other XA texts.
	 */
	public static int _2280;
	public static final Level _2280_LEVEL = Level.WARNING;
	public static final String _2280_MSG = "The XA request failed.";

	/**
	 * Logged at FINE, while _2325 traces each consumed message at FINEST.
	 */
	public static int _2324;
	public static final Level _2324_LEVEL = Level.FINE;
	public static final String _2324_MSG = "Sending the message {0} back to the broker.";

	public static int _2325;
	public static final Level _2325_LEVEL = Level.FINEST;
	public static final String _2325_MSG = "Consuming {0} (acknowledge mode {1}).";

	/**
	 * _2326 to _2329 all put the item first as {0} and its owner as {1}.
	 */
	public static int _2326;
	public static final Level _2326_LEVEL = Level.FINE;
	public static final String _2326_MSG = "Committing {0} in {1}.";

	public static int _2327;
	public static final Level _2327_LEVEL = Level.FINE;
	public static final String _2327_MSG = "Rolling back {0} in {1}.";

	public static int _2328;
	public static final Level _2328_LEVEL = Level.FINE;
	public static final String _2328_MSG = "Flushing the transacted messages {0} of {1}.";

	public static int _2329;
	public static final Level _2329_LEVEL = Level.FINE;
	public static final String _2329_MSG = "Clearing the transacted messages {0} of {1}.";

	public static int _2330;
	public static final Level _2330_LEVEL = Level.FINE;
	public static final String _2330_MSG = "Starting {0} ({1}).";

	public static int _2331;
	public static final Level _2331_LEVEL = Level.FINE;
	public static final String _2331_MSG = "Stopping {0} ({1}).";

	/**
	 * _2333 reports and _2334 sets the listener, with {0} the owner and {1} the listener.
	 */
	public static int _2333;
	public static final Level _2333_LEVEL = Level.FINE;
	public static final String _2333_MSG = "The message listener of {0} is {1}.";

	public static int _2334;
	public static final Level _2334_LEVEL = Level.FINE;
	public static final String _2334_MSG = "Setting the message listener of {0} to {1}.";

	/**
	 * _2335 and _2336 take the message, the queue it goes into and its owner, and differ only in
	 * marking the message as asynchronous.
	 */
	public static int _2335;
	public static final Level _2335_LEVEL = Level.FINEST;
	public static final String _2335_MSG = "Enqueuing the message {0} in {1} of {2}.";

	public static int _2336;
	public static final Level _2336_LEVEL = Level.FINEST;
	public static final String _2336_MSG = "Enqueuing the asynchronous message {0} in {1} of {2}.";

	public static int _2337;
	public static final Level _2337_LEVEL = Level.FINE;
	public static final String _2337_MSG = "{0} is processing its queued messages ({1}).";

	/**
	 * _2338 and _2341 mark the start and end of an execution; _2339 logs an ordinary processing
	 * failure and _2340 an unexpected error, both at WARNING.
	 */
	public static int _2338;
	public static final Level _2338_LEVEL = Level.FINEST;
	public static final String _2338_MSG = "{0} of {1} started executing.";

	public static int _2339;
	public static final Level _2339_LEVEL = Level.WARNING;
	public static final String _2339_MSG = "Processing {0} failed.";

	public static int _2340;
	public static final Level _2340_LEVEL = Level.WARNING;
	public static final String _2340_MSG = "Processing {0} failed with an unexpected error.";

	public static int _2341;
	public static final Level _2341_LEVEL = Level.FINEST;
	public static final String _2341_MSG = "{0} of {1} completed executing.";

	public static int _2342;
	public static final Level _2342_LEVEL = Level.FINE;
	public static final String _2342_MSG = "Stopping the message sender {0} of the session {1}.";

	public static int _2391;
	public static final Level _2391_LEVEL = Level.FINE;
	public static final String _2391_MSG = "Shutting down {0}.";

	public static int _2393;
	public static final Level _2393_LEVEL = Level.FINE;
	public static final String _2393_MSG = "Creating a producer for {0} in {1}.";

	/**
	 * _2393 to _2401 separate producer kinds and local from remote consumers; the local receiver
	 * and subscriber texts name a temporary queue or topic.
	 */
	public static int _2394;
	public static final Level _2394_LEVEL = Level.FINE;
	public static final String _2394_MSG = "Creating a queue sender for {0} in {1}.";

	public static int _2395;
	public static final Level _2395_LEVEL = Level.FINE;
	public static final String _2395_MSG = "Creating a topic publisher for {0} in {1}.";

	public static int _2396;
	public static final Level _2396_LEVEL = Level.FINE;
	public static final String _2396_MSG = "Creating a local consumer for {0} in {1}.";

	public static int _2397;
	public static final Level _2397_LEVEL = Level.FINE;
	public static final String _2397_MSG = "Creating a remote consumer for {0} in {1}.";

	public static int _2398;
	public static final Level _2398_LEVEL = Level.FINE;
	public static final String _2398_MSG = "Creating a local receiver for the temporary queue {0} in {1}.";

	public static int _2399;
	public static final Level _2399_LEVEL = Level.FINE;
	public static final String _2399_MSG = "Creating a remote receiver for {0} in {1}.";

	public static int _2400;
	public static final Level _2400_LEVEL = Level.FINE;
	public static final String _2400_MSG = "Creating a local subscriber for the temporary topic {0} in {1}.";

	public static int _2401;
	public static final Level _2401_LEVEL = Level.FINE;
	public static final String _2401_MSG = "Creating a remote subscriber for {0} in {1}.";

	/**
	 * Takes three arguments, with {2}, the durable subscriber, written first in the text.
	 */
	public static int _2402;
	public static final Level _2402_LEVEL = Level.FINE;
	public static final String _2402_MSG = "Creating the durable subscriber {2} for {0} in {1}.";

	public static int _2403;
	public static final Level _2403_LEVEL = Level.FINEST;
	public static final String _2403_MSG = "{0} is running its finish works {1}.";

	/**
	 * _2404 adds a finish work, _2405 adds one at the end, and _2403 logs the works when they run.
	 */
	public static int _2404;
	public static final Level _2404_LEVEL = Level.FINEST;
	public static final String _2404_MSG = "Adding the finish work {0} to {1}.";

	public static int _2405;
	public static final Level _2405_LEVEL = Level.FINEST;
	public static final String _2405_MSG = "Adding the finish work {0} to the end of {1}.";

	/**
	 * _2406 to _2409 trace adding and removing producers and consumers at FINEST.
	 */
	public static int _2406;
	public static final Level _2406_LEVEL = Level.FINEST;
	public static final String _2406_MSG = "Added the producer {0} to {1}.";

	public static int _2407;
	public static final Level _2407_LEVEL = Level.FINEST;
	public static final String _2407_MSG = "Removed the producer {0} from {1}.";

	public static int _2408;
	public static final Level _2408_LEVEL = Level.FINEST;
	public static final String _2408_MSG = "Added the consumer {0} to {1}.";

	public static int _2409;
	public static final Level _2409_LEVEL = Level.FINEST;
	public static final String _2409_MSG = "Removed the consumer {0} from {1}.";

	/**
	 * _2410 to _2412 act on all consumers of {0}: acknowledge, recover and clear.
	 */
	public static int _2410;
	public static final Level _2410_LEVEL = Level.FINE;
	public static final String _2410_MSG = "Acknowledging the consumers of {0}.";

	public static int _2411;
	public static final Level _2411_LEVEL = Level.FINE;
	public static final String _2411_MSG = "Recovering the consumers of {0}.";

	public static int _2412;
	public static final Level _2412_LEVEL = Level.FINE;
	public static final String _2412_MSG = "Clearing the consumers of {0}.";

	public static int _2413;
	public static final Level _2413_LEVEL = Level.WARNING;
	public static final String _2413_MSG = "Closing the connection of {0} failed.";

	/**
	 * Two arguments: what was recovered and where.
	 */
	public static int _2551;
	public static final Level _2551_LEVEL = Level.FINE;
	public static final String _2551_MSG = "Recovered the connection of {0} in {1}.";

	public static int _2552;
	public static final Level _2552_LEVEL = Level.FINEST;
	public static final String _2552_MSG = "{1} received {0}.";

	public static int _2553;
	public static final Level _2553_LEVEL = Level.WARNING;
	public static final String _2553_MSG = "Handling {0} in {1} failed.";

	/**
	 * Session and connection consumer have matching texts: _2555 and _2556 for a failed start,
	 * _2557 and _2558 for a failed wait, and _2564 and _2565 for a failed close.
	 */
	public static int _2554;
	public static final Level _2554_LEVEL = Level.FINE;
	public static final String _2554_MSG = "Started {0}.";

	public static int _2555;
	public static final Level _2555_LEVEL = Level.WARNING;
	public static final String _2555_MSG = "Starting the session {0} failed.";

	public static int _2556;
	public static final Level _2556_LEVEL = Level.WARNING;
	public static final String _2556_MSG = "Starting the connection consumer {0} failed.";

	public static int _2557;
	public static final Level _2557_LEVEL = Level.WARNING;
	public static final String _2557_MSG = "Waiting for the session {0} failed.";

	public static int _2558;
	public static final Level _2558_LEVEL = Level.WARNING;
	public static final String _2558_MSG = "Waiting for the connection consumer {0} failed.";

	public static int _2559;
	public static final Level _2559_LEVEL = Level.FINE;
	public static final String _2559_MSG = "Closing {0}.";

	/**
	 * Differs from _2559 by naming the client as the side that asked for the close.
	 */
	public static int _2560;
	public static final Level _2560_LEVEL = Level.FINE;
	public static final String _2560_MSG = "Closing {0} from the client.";

	public static int _2561;
	public static final Level _2561_LEVEL = Level.FINE;
	public static final String _2561_MSG = "Shutting down {0}.";

	/**
	 * {1} lists the sessions or consumers still open.
	 */
	public static int _2562;
	public static final Level _2562_LEVEL = Level.FINE;
	public static final String _2562_MSG = "{0} is kept open because it still has sessions or consumers: {1}.";

	public static int _2564;
	public static final Level _2564_LEVEL = Level.WARNING;
	public static final String _2564_MSG = "Closing the session {0} failed.";

	public static int _2565;
	public static final Level _2565_LEVEL = Level.WARNING;
	public static final String _2565_MSG = "Closing the connection consumer {0} failed.";

	/**
	 * _2566 and _2567 pair registration and deregistration of a session, each with {1} as the
	 * owner.
	 */
	public static int _2566;
	public static final Level _2566_LEVEL = Level.FINE;
	public static final String _2566_MSG = "Registered the session {0} in {1}.";

	public static int _2567;
	public static final Level _2567_LEVEL = Level.FINE;
	public static final String _2567_MSG = "Deregistered the session {0} from {1}.";

	/**
	 * _2568 covers a failed send and _2569 a failed reply, each naming only the message.
	 */
	public static int _2568;
	public static final Level _2568_LEVEL = Level.WARNING;
	public static final String _2568_MSG = "Sending {0} failed.";

	public static int _2569;
	public static final Level _2569_LEVEL = Level.WARNING;
	public static final String _2569_MSG = "Replying to {0} failed.";

	/**
	 * Written as {1} then {0}: the first argument is the broker ID, the second the broker.
	 */
	public static int _2602;
	public static final Level _2602_LEVEL = Level.INFO;
	public static final String _2602_MSG = "Connected to the broker {1} (ID {0}).";

	/**
	 * A lost connection is a WARNING, while a broker switch and recovery of facilities, _2609 and
	 * _2610, are INFO.
	 */
	public static int _2604;
	public static final Level _2604_LEVEL = Level.WARNING;
	public static final String _2604_MSG = "The connection of {0} to the broker was lost.";

	public static int _2606;
	public static final Level _2606_LEVEL = Level.FINEST;
	public static final String _2606_MSG = "Sending {0} ({1}).";

	public static int _2607;
	public static final Level _2607_LEVEL = Level.WARNING;
	public static final String _2607_MSG = "Closing the connection to the broker failed.";

	public static int _2608;
	public static final Level _2608_LEVEL = Level.WARNING;
	public static final String _2608_MSG = "Reconnecting to the broker failed.";

	public static int _2609;
	public static final Level _2609_LEVEL = Level.INFO;
	public static final String _2609_MSG = "Switching over to the broker {0}.";

	public static int _2610;
	public static final Level _2610_LEVEL = Level.INFO;
	public static final String _2610_MSG = "Recovering the facilities of {0}.";

	public static int _2611;
	public static final Level _2611_LEVEL = Level.WARNING;
	public static final String _2611_MSG = "Notifying a connection of the failure failed.";

	public static int _2612;
	public static final Level _2612_LEVEL = Level.WARNING;
	public static final String _2612_MSG = "Establishing the connection to the broker failed.";

	/**
	 * {0} is what reconnected and {1} the entry ID the broker returned.
	 */
	public static int _2613;
	public static final Level _2613_LEVEL = Level.INFO;
	public static final String _2613_MSG = "{0} reconnected; the broker gave the entry ID {1}.";

	public static int _2615;
	public static final Level _2615_LEVEL = Level.WARNING;
	public static final String _2615_MSG = "Stopping the transport {0} failed.";

	public static int _2616;
	public static final Level _2616_LEVEL = Level.WARNING;
	public static final String _2616_MSG = "Waiting for the entry lock was interrupted.";

	/**
	 * {0} is the resend list, and {1} and {2} count its sent requests and unsent messages.
	 */
	public static int _2621;
	public static final Level _2621_LEVEL = Level.FINE;
	public static final String _2621_MSG = "Messages to resend: {0} ({1} sent requests, {2} unsent messages).";

	/**
	 * _2622 and _2623 log the resend list at two points: after the reconnect, and after the
	 * pending responses were delivered.
	 */
	public static int _2622;
	public static final Level _2622_LEVEL = Level.FINE;
	public static final String _2622_MSG = "Messages to resend after the reconnect: {0}.";

	public static int _2623;
	public static final Level _2623_LEVEL = Level.FINE;
	public static final String _2623_MSG = "Messages to resend after the pending responses were delivered: {0}.";

	/**
	 * The read failure is a WARNING, while _2625 shows the packet itself at FINE, so the packet
	 * contents reach the log only when FINE is enabled for this logger.
	 */
	public static int _2624;
	public static final Level _2624_LEVEL = Level.WARNING;
	public static final String _2624_MSG = "Reading a packet from {0} failed.";

	public static int _2625;
	public static final Level _2625_LEVEL = Level.FINE;
	public static final String _2625_MSG = "The packet that could not be read: {0} {1}";

	/**
	 * {0} is the session and {1} the place where its LPQ messages are kept.
	 */
	public static int _2626;
	public static final Level _2626_LEVEL = Level.FINE;
	public static final String _2626_MSG = "The session {0} keeps the messages it sends with LPQ in {1}.";

	/**
	 * _2627 and _2628 both set a kept message file aside: one after the broker refused the
	 * message, the other when the file cannot be read.
	 */
	public static int _2627;
	public static final Level _2627_LEVEL = Level.WARNING;
	public static final String _2627_MSG = "The broker refused the message {0} kept in the local persistent queue; its file {1} is set aside.";

	public static int _2628;
	public static final Level _2628_LEVEL = Level.WARNING;
	public static final String _2628_MSG = "The kept message file {0} cannot be read; it is set aside.";

	// Runs after the _LEVEL fields above have been assigned.
	static {
		// Only the _LEVEL fields depend on where this block sits, since the _MSG strings are
		// constants; an entry added below it would reach init with a null level.
		ErrorMsgManager.init(JeusMessage_JMS2.class);
	}
}
