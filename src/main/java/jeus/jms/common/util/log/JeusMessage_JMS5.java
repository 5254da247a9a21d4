/*
 * Declares the JMS module's table of log messages as static fields: each numeric code has an int
 * field, a java.util.logging Level and a pattern text whose {n} markers are argument slots. The
 * int fields have no initializer and nothing in this file writes them, so they read 0 until code
 * outside this class assigns them. The Level and text fields are final and set by their
 * initializers, and the static block at the end passes the Class object to ErrorMsgManager.init
 * once all of them are set. That call is the only code the class runs. Patterns take from zero
 * slots (_5684) up to six (_7365, _7370).
 */
package jeus.jms.common.util.log;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * Marked final, so it cannot be extended; every member is static and nothing in this file creates
 * an instance.
 */
public final class JeusMessage_JMS5 extends JeusMessage {
	/**
	 * Compile-time constant initialized with a literal, so the Java compiler copies its value into
	 * any class that reads it, and a change here only reaches those classes once they are
	 * recompiled.
	 */
	public static final String moduleName = "JMS";

	/**
	 * Each code is a triple of fields sharing a numeric suffix: an int, a Level and a pattern. The
	 * int is neither final nor initialized and no line of this file writes it, so it reads 0 until
	 * other code assigns it. Because it is non-final, readers fetch its current value at run time
	 * instead of having it inlined. Keep the three suffixes identical, since the names are the
	 * only link between the fields of one code.
	 */
	public static int _5001;
	/**
	 * Spelled with the fully qualified type name, which is the same class as the imported Level
	 * used from _12121_LEVEL onward, so the two spellings are interchangeable. Level objects are
	 * not compile-time constants, so callers read this field at run time.
	 */
	public static final java.util.logging.Level _5001_LEVEL = java.util.logging.Level.FINE;
	/**
	 * {0} is an argument slot in java.text.MessageFormat pattern form. Under that class the single
	 * argument "session-1" gives "Committing a local transaction in session-1.". A missing
	 * argument leaves the literal {0} in the text, and extra arguments are ignored. The string is
	 * a compile-time constant, so classes compiled against it keep the old text until they are
	 * rebuilt.
	 */
	public static final String _5001_MSG = "Committing a local transaction in {0}.";

	public static int _5002;
	public static final java.util.logging.Level _5002_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Pairs with _5001: it has the same FINE level and one-slot shape, so a commit and a rollback
	 * are equally visible and differ only in the verb.
	 */
	public static final String _5002_MSG = "Rolling back a local transaction in {0}.";

	public static int _5003;
	public static final java.util.logging.Level _5003_LEVEL = java.util.logging.Level.INFO;
	/**
	 * INFO, unlike the FINE entries around it. Under java.util.logging a record is published when
	 * its level's intValue is at least the logger's. With a logger set to INFO (800) this
	 * rejection shows, while _5001 at FINE (500) is filtered out.
	 */
	public static final String _5003_MSG = "Rejected the creation of a new consumer for {0} because the consumer limit has been reached.";

	public static int _5004;
	public static final java.util.logging.Level _5004_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Same text and FINE level as _5712, so the code the caller passes is the only thing that
	 * tells the two records apart.
	 */
	public static final String _5004_MSG = "Closing {0}.";

	public static int _5005;
	public static final java.util.logging.Level _5005_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Word for word the same pattern as _5011, but at FINE instead of WARNING, so the same event
	 * text is hidden or shown depending on which code the caller passes. Both take the thing
	 * executed in {0} and where it ran in {1}.
	 */
	public static final String _5005_MSG = "An exception occurred while executing {0} in {1}.";

	public static int _5006;
	public static final java.util.logging.Level _5006_LEVEL = java.util.logging.Level.INFO;
	/**
	 * INFO with two slots: the arguments "request-7" and "session-1" give "Executing request-7 in
	 * session-1 failed.".
	 */
	public static final String _5006_MSG = "Executing {0} in {1} failed.";

	public static int _5007;
	public static final java.util.logging.Level _5007_LEVEL = java.util.logging.Level.WARNING;
	/**
	 * Same wording as _5009, which is SEVERE, while this copy is WARNING. Under a logger set to
	 * SEVERE only _5009 passes, so the choice between the two codes decides whether the reply
	 * failure appears in a minimal log.
	 */
	public static final String _5007_MSG = "An exception occurred while sending the failed reply of {0} in {1}.";

	public static int _5008;
	public static final java.util.logging.Level _5008_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * SEVERE is the highest standard java.util.logging level (1000), so any logger set to a
	 * standard level other than OFF publishes it.
	 */
	public static final String _5008_MSG = "An internal error occurred while executing {0} in {1}.";

	public static int _5009;
	public static final java.util.logging.Level _5009_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _5009_MSG = "An exception occurred while sending the failed reply of {0} in {1}.";

	public static int _5010;
	public static final java.util.logging.Level _5010_LEVEL = java.util.logging.Level.FINE;
	/**
	 * FINE trace with two slots, the thing handled in {0} and its location in {1}. Arguments bind
	 * by that numbering, so passing them in the other order swaps the two names in the text.
	 */
	public static final String _5010_MSG = "Handling {0} in {1}.";

	public static int _5011;
	public static final java.util.logging.Level _5011_LEVEL = java.util.logging.Level.WARNING;
	public static final String _5011_MSG = "An exception occurred while executing {0} in {1}.";

	public static int _5012;
	public static final java.util.logging.Level _5012_LEVEL = java.util.logging.Level.WARNING;
	/**
	 * One slot only, for the reply target. Unlike _5007 and _5009 there is no slot for a location,
	 * so MessageFormat drops a second argument.
	 */
	public static final String _5012_MSG = "An exception occurred while sending a reply to {0}.";

	public static int _5051;
	public static final java.util.logging.Level _5051_LEVEL = java.util.logging.Level.FINE;
	public static final String _5051_MSG = "The connection factory '{0}' had been created.";

	public static int _5052;
	public static final java.util.logging.Level _5052_LEVEL = java.util.logging.Level.WARNING;
	/**
	 * WARNING with one slot after a colon. The argument is inserted through its string form, so an
	 * exception passed as {0} prints its toString() text.
	 */
	public static final String _5052_MSG = "Removing the clustered connection factory failed: {0}.";

	public static int _5501;
	public static final java.util.logging.Level _5501_LEVEL = java.util.logging.Level.FINEST;
	/**
	 * FINEST is the lowest standard level (300), so this appears only when a logger is opened all
	 * the way down. The pattern is a bracketed tag followed by a body: "store" and "SELECT 1" give
	 * "[SQL/store]SELECT 1". Only the pattern is parsed, so braces or quotes inside the inserted
	 * SQL print unchanged.
	 */
	public static final String _5501_MSG = "[SQL/{0}]{1}";

	public static int _5502;
	public static final java.util.logging.Level _5502_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Reports a failure at FINE. The text speaks of an exception but has no slot for it, so the
	 * exception is not formatted into this pattern, and supplying only {0} completes it.
	 */
	public static final String _5502_MSG = "Failed to recover durable subscription {0}, caused by following exception.";

	public static int _5681;
	public static final java.util.logging.Level _5681_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * _5681 and _5682 share their level and wording exactly and differ only in the number.
	 */
	public static final String _5681_MSG = "Shutting down {0} failed.";

	public static int _5682;
	public static final java.util.logging.Level _5682_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _5682_MSG = "Shutting down {0} failed.";

	public static int _5683;
	public static final java.util.logging.Level _5683_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Same wording and level as _6883 and _7193, so only the code passed by the caller separates
	 * these receive traces.
	 */
	public static final String _5683_MSG = "Received {0} through {1}.";

	public static int _5684;
	public static final java.util.logging.Level _5684_LEVEL = java.util.logging.Level.FINE;
	/**
	 * No argument slots, so the text prints the same whatever is passed; under MessageFormat any
	 * supplied arguments go unused.
	 */
	public static final String _5684_MSG = "An exception occurred while creating a destination.";

	public static int _5685;
	public static final java.util.logging.Level _5685_LEVEL = java.util.logging.Level.INFO;
	/**
	 * A single word with no slot, so the text of this record alone names nothing about what
	 * failed.
	 */
	public static final String _5685_MSG = "Failed";

	public static int _5686;
	public static final java.util.logging.Level _5686_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * Fixed SEVERE text with no slots, like _5684 but at the top standard level.
	 */
	public static final String _5686_MSG = "An internal error occurred.";

	public static int _5711;
	public static final java.util.logging.Level _5711_LEVEL = java.util.logging.Level.FINE;
	public static final String _5711_MSG = "Initialized {0}.";

	public static int _5712;
	public static final java.util.logging.Level _5712_LEVEL = java.util.logging.Level.FINE;
	public static final String _5712_MSG = "Closing {0}.";

	public static int _5714;
	public static final java.util.logging.Level _5714_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * One slot for the item being processed; at SEVERE it is published under every standard logger
	 * level.
	 */
	public static final String _5714_MSG = "An internal error occurred while processing {0}.";

	public static int _5715;
	public static final java.util.logging.Level _5715_LEVEL = java.util.logging.Level.FINE;
	public static final String _5715_MSG = "Handling {0}.";

	public static int _5716;
	public static final java.util.logging.Level _5716_LEVEL = java.util.logging.Level.WARNING;
	/**
	 * Takes the handled item in {0} and the connection in {1}; swapping the arguments names the
	 * item as the connection.
	 */
	public static final String _5716_MSG = "An exception occurred while handling {0} in the connection {1}.";

	public static int _5717;
	public static final java.util.logging.Level _5717_LEVEL = java.util.logging.Level.WARNING;
	public static final String _5717_MSG = "Handling the exception failed.";

	public static int _5741;
	public static final java.util.logging.Level _5741_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * _5741 is SEVERE while _5742 beside it is WARNING, so under a logger set to SEVERE only the
	 * processing failure shows.
	 */
	public static final String _5741_MSG = "Processing {0} failed.";

	public static int _5742;
	public static final java.util.logging.Level _5742_LEVEL = java.util.logging.Level.WARNING;
	public static final String _5742_MSG = "An exception occurred while acknowledging {0}.";

	public static int _5801;
	public static final java.util.logging.Level _5801_LEVEL = java.util.logging.Level.FINEST;
	/**
	 * Square brackets are plain text in MessageFormat, not an escape: the argument "acceptor"
	 * prints "Initialized the service[name=acceptor].". FINEST keeps it below the FINE traces next
	 * to it.
	 */
	public static final String _5801_MSG = "Initialized the service[name={0}].";

	public static int _5802;
	public static final java.util.logging.Level _5802_LEVEL = java.util.logging.Level.FINE;
	public static final String _5802_MSG = "Canceled the connection to the client through {0}.";

	public static int _5883;
	public static final java.util.logging.Level _5883_LEVEL = java.util.logging.Level.FINE;
	/**
	 * _5883 to _5885 trace one recovery attempt at FINE, each with the connection id in {0}, and
	 * _5884 and _5885 add a {1} slot for what it went through. If the id is passed as a number,
	 * MessageFormat groups its digits by locale, so 12345 prints as "12,345" in an English locale.
	 * Passing it as a String keeps it as written.
	 */
	public static final String _5883_MSG = "Attempting to recover the connection[id={0}] to the client.";

	public static int _5884;
	public static final java.util.logging.Level _5884_LEVEL = java.util.logging.Level.FINE;
	public static final String _5884_MSG = "Recovering the connection[id={0}] to the client through {1}.";

	public static int _5885;
	public static final java.util.logging.Level _5885_LEVEL = java.util.logging.Level.FINE;
	public static final String _5885_MSG = "Recreating the connection[id={0}] to the client through {1}.";

	public static int _5888;
	public static final java.util.logging.Level _5888_LEVEL = java.util.logging.Level.FINE;
	public static final String _5888_MSG = "Closing obsolete connections for {0}.";

	public static int _5889;
	public static final java.util.logging.Level _5889_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * SEVERE with one slot; the transport is named through its string form.
	 */
	public static final String _5889_MSG = "Stopping transport {0} failed.";

	public static int _5911;
	public static final java.util.logging.Level _5911_LEVEL = java.util.logging.Level.INFO;
	/**
	 * Same text and INFO level as _7161; the number alone distinguishes them.
	 */
	public static final String _5911_MSG = "Handling the exception for {0}.";

	public static int _5941;
	public static final java.util.logging.Level _5941_LEVEL = java.util.logging.Level.FINE;
	/**
	 * _5941 and _5942 differ only in the word "transacted". A numeric message id is grouped by
	 * locale under MessageFormat, while a String id prints as is.
	 */
	public static final String _5941_MSG = "Handling the acknowledgement for message[id={0}].";

	public static int _5942;
	public static final java.util.logging.Level _5942_LEVEL = java.util.logging.Level.FINE;
	public static final String _5942_MSG = "Handling the transacted acknowledgement for message[id={0}].";

	public static int _6001;
	public static final java.util.logging.Level _6001_LEVEL = java.util.logging.Level.FINE;
	public static final String _6001_MSG = "Triggering {0}.";

	public static int _6002;
	public static final java.util.logging.Level _6002_LEVEL = java.util.logging.Level.FINE;
	public static final String _6002_MSG = "Activating {0} by {1}.";

	public static int _6003;
	public static final java.util.logging.Level _6003_LEVEL = java.util.logging.Level.FINE;
	/**
	 * _6003 and _6004 take the place in {0} and a reason after the colon in {1}; _6004 adds only
	 * the word "locally".
	 */
	public static final String _6003_MSG = "The message was not distributed in {0}: {1}.";

	public static int _6004;
	public static final java.util.logging.Level _6004_LEVEL = java.util.logging.Level.FINE;
	public static final String _6004_MSG = "The message was not distributed locally in {0}: {1}.";

	public static int _6005;
	public static final java.util.logging.Level _6005_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Four slots, the most in this range: ("queue1", 10, "client", "a > 1") gives "Browsing
	 * queue1[size=10] from client with the selector [a > 1].". The selector is inserted as text,
	 * so any quotes or braces inside it are not interpreted.
	 */
	public static final String _6005_MSG = "Browsing {0}[size={1}] from {2} with the selector [{3}].";

	public static int _6006;
	public static final java.util.logging.Level _6006_LEVEL = java.util.logging.Level.FINE;
	/**
	 * _6006 and _6007 are identical in level and wording.
	 */
	public static final String _6006_MSG = "Messages are recovering in {0}: {1}.";

	public static int _6007;
	public static final java.util.logging.Level _6007_LEVEL = java.util.logging.Level.FINE;
	public static final String _6007_MSG = "Messages are recovering in {0}: {1}.";

	public static int _6008;
	public static final java.util.logging.Level _6008_LEVEL = java.util.logging.Level.FINE;
	/**
	 * _6008 to _6013 (export, move, view, remove) recur with identical levels and texts as _6094
	 * to _6099. When the wording of one block changes, edit the other block too, or the two sets
	 * of records will read differently.
	 */
	public static final String _6008_MSG = "Exporting the message {0}.";

	public static int _6009;
	public static final java.util.logging.Level _6009_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Three slots in the order message, source, destination; ("m1", "q1", "q2") gives "Moving the
	 * message m1 from q1 to q2.".
	 */
	public static final String _6009_MSG = "Moving the message {0} from {1} to {2}.";

	public static int _6010;
	public static final java.util.logging.Level _6010_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * The SEVERE failure patterns here say "the following exception" but have no slot for it, so
	 * the exception text is not part of what this pattern formats.
	 */
	public static final String _6010_MSG = "Exporting the message {0} failed because of the following exception.";

	public static int _6011;
	public static final java.util.logging.Level _6011_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _6011_MSG = "Moving the message {0} failed because of the following exception.";

	public static int _6012;
	public static final java.util.logging.Level _6012_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _6012_MSG = "Getting the message view failed because of the following exception.";

	public static int _6013;
	public static final java.util.logging.Level _6013_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _6013_MSG = "Removing the message {0} failed because of the following exception.";

	public static int _6014;
	public static final java.util.logging.Level _6014_LEVEL = java.util.logging.Level.FINE;
	public static final String _6014_MSG = "Requesting to browse the message {0}.";

	public static int _6015;
	public static final java.util.logging.Level _6015_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _6015_MSG = "Requesting to browsing messages failed because of the following exception.";

	public static int _6051;
	public static final java.util.logging.Level _6051_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Three slots, two of them counts. Under MessageFormat, Integer arguments use the locale's
	 * number format, so ("topic1", 1200, 3) in an English locale gives "Distributing topic1 to
	 * 1,200 subscribers, including 3 durable subscribers.".
	 */
	public static final String _6051_MSG = "Distributing {0} to {1} subscribers, including {2} durable subscribers.";

	public static int _6052;
	public static final java.util.logging.Level _6052_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Target in {0}; the subscriber after the colon in {1} is inserted through its string form.
	 */
	public static final String _6052_MSG = "Registered the subscriber to {0}: {1}.";

	public static int _6053;
	public static final java.util.logging.Level _6053_LEVEL = java.util.logging.Level.FINE;
	public static final String _6053_MSG = "Removed the subscriber[id={0}] from {1}.";

	public static int _6054;
	public static final java.util.logging.Level _6054_LEVEL = java.util.logging.Level.FINE;
	public static final String _6054_MSG = "Registering the durable subscriber to {0}: {1}.";

	public static int _6081;
	public static final java.util.logging.Level _6081_LEVEL = java.util.logging.Level.FINE;
	public static final String _6081_MSG = "Activating {0} with {1}.";

	public static int _6082;
	public static final java.util.logging.Level _6082_LEVEL = java.util.logging.Level.FINE;
	public static final String _6082_MSG = "Acknowledging {0} to {1}.";

	public static int _6085;
	public static final java.util.logging.Level _6085_LEVEL = java.util.logging.Level.FINE;
	/**
	 * _6085, then _6086 or _6087, then _6092 or _6093 name the phases of a consumed message under
	 * a transaction: prepare, pre-commit or pre-rollback, post-commit or post-rollback. All are
	 * FINE with one slot, so under a given logger they appear together or not at all.
	 */
	public static final String _6085_MSG = "Preparing to consume {0}.";

	public static int _6086;
	public static final java.util.logging.Level _6086_LEVEL = java.util.logging.Level.FINE;
	public static final String _6086_MSG = "Precommitting the consumed message of {0}.";

	public static int _6087;
	public static final java.util.logging.Level _6087_LEVEL = java.util.logging.Level.FINE;
	public static final String _6087_MSG = "Pre-rolling back the consumed message of {0}.";

	public static int _6088;
	public static final java.util.logging.Level _6088_LEVEL = java.util.logging.Level.FINE;
	/**
	 * FINE with no period after the slot, while _6149 reports a failed poisoned-message step at
	 * WARNING, so a logger at INFO shows only the latter.
	 */
	public static final String _6088_MSG = "The message is poisoned: {0}";

	public static int _6089;
	public static final java.util.logging.Level _6089_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Three slots, type then message then target; ("ADD", "m1", "sub1") gives "The subscription
	 * event[type=ADD, message=m1] occurred to sub1.".
	 */
	public static final String _6089_MSG = "The subscription event[type={0}, message={1}] occurred to {2}.";

	public static int _6090;
	public static final java.util.logging.Level _6090_LEVEL = java.util.logging.Level.FINE;
	public static final String _6090_MSG = "The consumer has been closed for {0}.";

	public static int _6091;
	public static final java.util.logging.Level _6091_LEVEL = java.util.logging.Level.FINE;
	public static final String _6091_MSG = "Processing the shutdown of {0}.";

	public static int _6092;
	public static final java.util.logging.Level _6092_LEVEL = java.util.logging.Level.FINE;
	public static final String _6092_MSG = "Post-committing the consumed message of {0}.";

	public static int _6093;
	public static final java.util.logging.Level _6093_LEVEL = java.util.logging.Level.FINE;
	public static final String _6093_MSG = "Post-rolling back the consumed message of {0}.";

	public static int _6094;
	public static final java.util.logging.Level _6094_LEVEL = java.util.logging.Level.FINE;
	public static final String _6094_MSG = "Exporting the message {0}.";

	public static int _6095;
	public static final java.util.logging.Level _6095_LEVEL = java.util.logging.Level.FINE;
	public static final String _6095_MSG = "Moving the message {0} from {1} to {2}.";

	public static int _6096;
	public static final java.util.logging.Level _6096_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _6096_MSG = "Exporting the message {0} failed because of the following exception.";

	public static int _6097;
	public static final java.util.logging.Level _6097_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _6097_MSG = "Moving the message {0} failed because of the following exception.";

	public static int _6098;
	public static final java.util.logging.Level _6098_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _6098_MSG = "Getting the message view failed because of the following exception.";

	public static int _6099;
	public static final java.util.logging.Level _6099_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _6099_MSG = "Removing the message {0} failed because of the following exception.";

	public static int _6100;
	public static final java.util.logging.Level _6100_LEVEL = java.util.logging.Level.INFO;
	/**
	 * Suspension failure at INFO rather than WARNING or SEVERE, so a logger at WARNING filters it
	 * out.
	 */
	public static final String _6100_MSG = "Suspending consumer {0} failed because of the following exception.";

	public static int _6131;
	public static final java.util.logging.Level _6131_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * SEVERE with three slots. The third follows a colon and, like the others, is inserted through
	 * its string form.
	 */
	public static final String _6131_MSG = "An exception occurred while enqueueing {0} into {1}: {2}.";

	public static int _6132;
	public static final java.util.logging.Level _6132_LEVEL = java.util.logging.Level.FINE;
	public static final String _6132_MSG = "Producing {0} to {1}.";

	public static int _6133;
	public static final java.util.logging.Level _6133_LEVEL = java.util.logging.Level.FINE;
	/**
	 * _6133 to _6135 and _6139 to _6140 mirror the consume-side phases for produced messages, also
	 * at FINE with one slot.
	 */
	public static final String _6133_MSG = "Preparing to produce {0}.";

	public static int _6134;
	public static final java.util.logging.Level _6134_LEVEL = java.util.logging.Level.FINE;
	public static final String _6134_MSG = "Precommitting the produced message of {0}.";

	public static int _6135;
	public static final java.util.logging.Level _6135_LEVEL = java.util.logging.Level.FINE;
	public static final String _6135_MSG = "Pre-rolling back the produced message of {0}.";

	public static int _6137;
	public static final java.util.logging.Level _6137_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Two slots inside the brackets and the target after "to"; a numeric id in {1} is grouped by
	 * locale.
	 */
	public static final String _6137_MSG = "The message event[type={0}, id={1}] occurred to {2}.";

	public static int _6138;
	public static final java.util.logging.Level _6138_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Slots {1} and {2} form a name = value pair: ("queue1", "used", 4096) prints "Changing the
	 * memory usage of queue1: used = 4,096." in an English locale, since MessageFormat groups a
	 * numeric {2}.
	 */
	public static final String _6138_MSG = "Changing the memory usage of {0}: {1} = {2}.";

	public static int _6139;
	public static final java.util.logging.Level _6139_LEVEL = java.util.logging.Level.FINE;
	public static final String _6139_MSG = "Post-committing the produced message of {0}.";

	public static int _6140;
	public static final java.util.logging.Level _6140_LEVEL = java.util.logging.Level.FINE;
	public static final String _6140_MSG = "Post-rolling back the produced message of {0}.";

	public static int _6141;
	public static final java.util.logging.Level _6141_LEVEL = java.util.logging.Level.FINEST;
	/**
	 * FINEST count of what remains in the distributor; _6703 is the matching FINEST count for a
	 * subscription queue.
	 */
	public static final String _6141_MSG = "The number of remaining messages in the distributor is {0}.";

	public static int _6142;
	public static final java.util.logging.Level _6142_LEVEL = java.util.logging.Level.FINE;
	public static final String _6142_MSG = "Importing {0} messages.";

	public static int _6143;
	public static final java.util.logging.Level _6143_LEVEL = java.util.logging.Level.FINE;
	/**
	 * _6143 and _6144 record consumption being suspended and resumed, and _6145 and _6146 do the
	 * same for production, all at FINE.
	 */
	public static final String _6143_MSG = "The consumption of the destination {0} was suspended.";

	public static int _6144;
	public static final java.util.logging.Level _6144_LEVEL = java.util.logging.Level.FINE;
	public static final String _6144_MSG = "The consumption of the destination {0} has resumed.";

	public static int _6145;
	public static final java.util.logging.Level _6145_LEVEL = java.util.logging.Level.FINE;
	public static final String _6145_MSG = "The production of the destination {0} was suspended.";

	public static int _6146;
	public static final java.util.logging.Level _6146_LEVEL = java.util.logging.Level.FINE;
	public static final String _6146_MSG = "The production of the destination {0} has resumed.";

	public static int _6147;
	public static final java.util.logging.Level _6147_LEVEL = java.util.logging.Level.WARNING;
	/**
	 * WARNING, one level above the FINE suspend and resume traces, so a logger at INFO shows this
	 * mismatch without the routine state changes.
	 */
	public static final String _6147_MSG = "The destination {0} is not consume-suspended. This may cause an unexpected result.";

	public static int _6148;
	public static final java.util.logging.Level _6148_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _6148_MSG = "Importing the message {0} failed because of the following exception.";

	public static int _6149;
	public static final java.util.logging.Level _6149_LEVEL = java.util.logging.Level.WARNING;
	public static final String _6149_MSG = "Failed to process poisoned message {0}, this message would be discarded.";

	public static int _6200;
	public static final java.util.logging.Level _6200_LEVEL = java.util.logging.Level.INFO;
	/**
	 * _6200 and _6201 are two forms of the same wait: the first carries a timeout in milliseconds,
	 * the second says the wait is infinite and has no slot. A numeric timeout of 30000 prints as
	 * "(timeout: 30,000ms)" in an English locale because MessageFormat groups digits; passing a
	 * String leaves it ungrouped.
	 */
	public static final String _6200_MSG = "Waiting until all acknowledgments have been received (timeout: {0}ms).";

	public static int _6201;
	public static final java.util.logging.Level _6201_LEVEL = java.util.logging.Level.INFO;
	public static final String _6201_MSG = "Waiting until all acknowledgments have been received (timeout: infinite).";

	public static int _6202;
	public static final java.util.logging.Level _6202_LEVEL = java.util.logging.Level.WARNING;
	/**
	 * Fixed WARNING text, one level above the INFO announcements of the same wait.
	 */
	public static final String _6202_MSG = "Graceful shutdown was interrupted.";

	public static int _6221;
	public static final java.util.logging.Level _6221_LEVEL = java.util.logging.Level.FINE;
	public static final String _6221_MSG = "Handling a sync request {0}.";

	public static int _6223;
	public static final java.util.logging.Level _6223_LEVEL = java.util.logging.Level.FINE;
	/**
	 * _6221 to _6228 trace sync requests and acknowledgements at FINE; _6224 adds a second slot
	 * after the colon.
	 */
	public static final String _6223_MSG = "Acquiring a sync request from {0}.";

	public static int _6224;
	public static final java.util.logging.Level _6224_LEVEL = java.util.logging.Level.FINE;
	public static final String _6224_MSG = "Added a sync request {0}: {1}.";

	public static int _6225;
	public static final java.util.logging.Level _6225_LEVEL = java.util.logging.Level.FINE;
	public static final String _6225_MSG = "Enqueueing the acknowledgement for {0}.";

	public static int _6227;
	public static final java.util.logging.Level _6227_LEVEL = java.util.logging.Level.FINE;
	public static final String _6227_MSG = "Finding the acknowledgement for {0}.";

	public static int _6228;
	public static final java.util.logging.Level _6228_LEVEL = java.util.logging.Level.FINE;
	public static final String _6228_MSG = "Removing the acknowledgement for {0}.";

	public static int _6229;
	public static final java.util.logging.Level _6229_LEVEL = java.util.logging.Level.FINE;
	/**
	 * _6229 and _6230 differ only in tense, "Dequeued" against "Dequeueing"; both are FINE with
	 * one slot.
	 */
	public static final String _6229_MSG = "Dequeued the oldest message: {0}.";

	public static int _6230;
	public static final java.util.logging.Level _6230_LEVEL = java.util.logging.Level.FINE;
	public static final String _6230_MSG = "Dequeueing the oldest message: {0}.";

	public static int _6231;
	public static final java.util.logging.Level _6231_LEVEL = java.util.logging.Level.FINE;
	public static final String _6231_MSG = "Enqueueing the message {0}.";

	public static int _6232;
	public static final java.util.logging.Level _6232_LEVEL = java.util.logging.Level.FINE;
	public static final String _6232_MSG = "Recovering the message {0}.";

	public static int _6233;
	public static final java.util.logging.Level _6233_LEVEL = java.util.logging.Level.FINE;
	public static final String _6233_MSG = "Removing the message {0}.";

	public static int _6234;
	public static final java.util.logging.Level _6234_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Two slots: the checker and the result. A Boolean result is inserted through its string form,
	 * "true" or "false".
	 */
	public static final String _6234_MSG = "Checking the executor by {0}. The result is {1}.";

	public static int _6302;
	public static final java.util.logging.Level _6302_LEVEL = java.util.logging.Level.FINE;
	public static final String _6302_MSG = "Distributing the message {0}.";

	public static int _6304;
	public static final java.util.logging.Level _6304_LEVEL = java.util.logging.Level.FINE;
	public static final String _6304_MSG = "Registering the subscription of {0}.";

	public static int _6331;
	public static final java.util.logging.Level _6331_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * SEVERE with two slots, the client ID in the brackets and the holder in {1}; _6332 and _6333
	 * are the matching FINE traces.
	 */
	public static final String _6331_MSG = "Registering the client ID failed. The client ID[{0}] is already registered to {1}.";

	public static int _6332;
	public static final java.util.logging.Level _6332_LEVEL = java.util.logging.Level.FINE;
	public static final String _6332_MSG = "Registering the client ID[{0}] to {1}.";

	public static int _6333;
	public static final java.util.logging.Level _6333_LEVEL = java.util.logging.Level.FINE;
	public static final String _6333_MSG = "Unregistering the client ID[{0}].";

	public static int _6352;
	public static final java.util.logging.Level _6352_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * _6352 and _6353 are fixed SEVERE engine texts with no slots, while _6354 at INFO announces a
	 * restart attempt.
	 */
	public static final String _6352_MSG = "The JMS engine can no longer sustain the quality of service due to the following reason.";

	public static int _6353;
	public static final java.util.logging.Level _6353_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _6353_MSG = "Restarting the JMS engine failed.";

	public static int _6354;
	public static final java.util.logging.Level _6354_LEVEL = java.util.logging.Level.INFO;
	public static final String _6354_MSG = "Attempting to restart the JMS engine due to a clustering configuration change.";

	public static int _6481;
	public static final java.util.logging.Level _6481_LEVEL = java.util.logging.Level.FINEST;
	/**
	 * _6481 to _6484 are FINEST traces with figures in parentheses. Under MessageFormat a double
	 * keeps at most three fraction digits, so a factor of 0.5 prints "0.5" and 0.12345 prints
	 * "0.123". Integers such as a limit of 1500 are grouped to "1,500" in an English locale.
	 */
	public static final String _6481_MSG = "Initialized (max pending limit={0}, resume dispatch factor={1})";

	public static int _6482;
	public static final java.util.logging.Level _6482_LEVEL = java.util.logging.Level.FINEST;
	/**
	 * _6482 and _6483 share the pending/queued pair, so the two records from one run give the
	 * counts at suspension and at resumption side by side.
	 */
	public static final String _6482_MSG = "Suspended (pending={0}, queued={1})";

	public static int _6483;
	public static final java.util.logging.Level _6483_LEVEL = java.util.logging.Level.FINEST;
	public static final String _6483_MSG = "Resumed (pending={0}, queued={1})";

	public static int _6484;
	public static final java.util.logging.Level _6484_LEVEL = java.util.logging.Level.FINEST;
	public static final String _6484_MSG = "Starting dispatch.";

	public static int _6511;
	public static final java.util.logging.Level _6511_LEVEL = java.util.logging.Level.FINE;
	public static final String _6511_MSG = "Distributing {0} to {1}.";

	public static int _6541;
	public static final java.util.logging.Level _6541_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Joins {1} and {2} with a hyphen, as _6542 does with {0} and {1}: client id "c1" and durable
	 * name "d1" print as "c1-d1". A hyphen inside either part makes the joined pair ambiguous to a
	 * reader.
	 */
	public static final String _6541_MSG = "Updating the durable subscription of {0}: {1}-{2}.";

	public static int _6542;
	public static final java.util.logging.Level _6542_LEVEL = java.util.logging.Level.FINE;
	public static final String _6542_MSG = "Creating the durable subscription: {0}-{1}.";

	public static int _6543;
	public static final java.util.logging.Level _6543_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Unlike _6541 and _6542, _6543 and _6544 label the client id and durable name separately, so
	 * their records are unambiguous.
	 */
	public static final String _6543_MSG = "Unsubscribing the durable subscription[client id={0}, durable name={1}]";

	public static int _6544;
	public static final java.util.logging.Level _6544_LEVEL = java.util.logging.Level.FINE;
	public static final String _6544_MSG = "Removing all messages for the durable subscription[client id={0}, durable name={1}].";

	public static int _6546;
	public static final java.util.logging.Level _6546_LEVEL = java.util.logging.Level.INFO;
	public static final String _6546_MSG = "Removing the distributed topic subscription for the broker '{0}', which has been removed from the cluster.";

	public static int _6571;
	public static final java.util.logging.Level _6571_LEVEL = java.util.logging.Level.FINEST;
	public static final String _6571_MSG = "Searching for the existence of '{0}' failed.";

	public static int _6574;
	public static final java.util.logging.Level _6574_LEVEL = java.util.logging.Level.FINE;
	public static final String _6574_MSG = "Successfully bound {0} to '{1}'.";

	public static int _6576;
	public static final java.util.logging.Level _6576_LEVEL = java.util.logging.Level.WARNING;
	public static final String _6576_MSG = "Gracefully unbinding from '{0}' failed.";

	public static int _6577;
	public static final java.util.logging.Level _6577_LEVEL = java.util.logging.Level.FINE;
	public static final String _6577_MSG = "Successfully gracefully unbound from '{0}'.";

	public static int _6701;
	public static final java.util.logging.Level _6701_LEVEL = java.util.logging.Level.FINE;
	public static final String _6701_MSG = "Acknowledging all.";

	public static int _6702;
	public static final java.util.logging.Level _6702_LEVEL = java.util.logging.Level.FINE;
	public static final String _6702_MSG = "Updated the selector with {0}.";

	public static int _6703;
	public static final java.util.logging.Level _6703_LEVEL = java.util.logging.Level.FINEST;
	/**
	 * FINEST, below the FINE subscription traces around it, so the count appears only under the
	 * most verbose setting.
	 */
	public static final String _6703_MSG = "The number of remaining messages in the subscription queue is {0}.";

	public static int _6731;
	public static final java.util.logging.Level _6731_LEVEL = java.util.logging.Level.FINE;
	/**
	 * A dispatch failure logged only at FINE; loggers at INFO or above do not publish it.
	 */
	public static final String _6731_MSG = "Dispatching {0} failed.";

	public static int _6734;
	public static final java.util.logging.Level _6734_LEVEL = java.util.logging.Level.FINE;
	public static final String _6734_MSG = "Recovering all for the shutdown of {0}.";

	public static int _6735;
	public static final java.util.logging.Level _6735_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Two slots, what is recovered and whose suspension; it ends without a period, unlike _6734
	 * above it.
	 */
	public static final String _6735_MSG = "Recovering all {0} for the suspension of {1}";

	public static int _6761;
	public static final java.util.logging.Level _6761_LEVEL = java.util.logging.Level.FINE;
	public static final String _6761_MSG = "Removing the destination '{0}'.";

	public static int _6763;
	public static final java.util.logging.Level _6763_LEVEL = java.util.logging.Level.FINE;
	public static final String _6763_MSG = "Creating the destination '{0}'.";

	public static int _6822;
	public static final java.util.logging.Level _6822_LEVEL = java.util.logging.Level.INFO;
	public static final String _6822_MSG = "The JMS engine with the broker named {0} has started.";

	public static int _6823;
	public static final java.util.logging.Level _6823_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * Fixed SEVERE text with no slot, so the record names no broker; _6822 at INFO names the
	 * broker on success.
	 */
	public static final String _6823_MSG = "Starting the JMS engine failed.";

	public static int _6825;
	public static final java.util.logging.Level _6825_LEVEL = java.util.logging.Level.INFO;
	/**
	 * _6825 and _6827 at INFO mark the start and end of a switchover, and _6826 at SEVERE reports
	 * an exception during it. _6828 and _6829 further down report related failures at WARNING.
	 */
	public static final String _6825_MSG = "Starting the switchover.";

	public static int _6826;
	public static final java.util.logging.Level _6826_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _6826_MSG = "An exception occurred while switching over. The standby broker will be shut down.";

	public static int _6827;
	public static final java.util.logging.Level _6827_LEVEL = java.util.logging.Level.INFO;
	public static final String _6827_MSG = "The switchover is complete.";

	public static int _6851;
	public static final java.util.logging.Level _6851_LEVEL = java.util.logging.Level.FINE;
	public static final String _6851_MSG = "Dispatching {0} to {1}.";

	public static int _6881;
	public static final java.util.logging.Level _6881_LEVEL = java.util.logging.Level.FINE;
	/**
	 * FINE with the entry id in {0}; a numeric id is grouped by locale under MessageFormat.
	 */
	public static final String _6881_MSG = "Initialized the local client entry (id={0}).";

	public static int _6882;
	public static final java.util.logging.Level _6882_LEVEL = java.util.logging.Level.FINE;
	public static final String _6882_MSG = "Sending {0} through {1}.";

	public static int _6883;
	public static final java.util.logging.Level _6883_LEVEL = java.util.logging.Level.FINE;
	public static final String _6883_MSG = "Received {0} through {1}.";

	public static int _6884;
	public static final java.util.logging.Level _6884_LEVEL = java.util.logging.Level.FINE;
	public static final String _6884_MSG = "Preparing for the shutdown of {0}.";

	public static int _6885;
	public static final java.util.logging.Level _6885_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * _6885, _6888 and _6889 are SEVERE two-slot shutdown failures. _6888 and _6889 have identical
	 * text, so only the code tells their records apart.
	 */
	public static final String _6885_MSG = "An exception occurred while preparing for the shutdown of {0}: {1}.";

	public static int _6887;
	public static final java.util.logging.Level _6887_LEVEL = java.util.logging.Level.FINE;
	public static final String _6887_MSG = "Processing the shutdown of {0}.";

	public static int _6888;
	public static final java.util.logging.Level _6888_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _6888_MSG = "An exception occurred while processing the shutdown of {0}: {1}.";

	public static int _6889;
	public static final java.util.logging.Level _6889_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _6889_MSG = "An exception occurred while processing the shutdown of {0}: {1}.";

	public static int _6890;
	public static final java.util.logging.Level _6890_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * SEVERE with the item in {0} and the error after the colon in {1}, inserted through its
	 * string form.
	 */
	public static final String _6890_MSG = "An exception occurred while processing {0}: {1}.";

	public static int _6961;
	public static final java.util.logging.Level _6961_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Same text as _5912, but at FINE where _5912 is WARNING.
	 */
	public static final String _6961_MSG = "Handling {0} failed.";

	public static int _6962;
	public static final java.util.logging.Level _6962_LEVEL = java.util.logging.Level.WARNING;
	public static final String _6962_MSG = "An exception occurred while sending a failure message for {0}.";

	public static int _7030;
	public static final java.util.logging.Level _7030_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * Reports that recovery has begun, yet is SEVERE rather than INFO, so it is published under a
	 * logger filtered to SEVERE alongside the failure text of _7031.
	 */
	public static final String _7030_MSG = "The recovery procedure for {0} has been initiated.";

	public static int _7031;
	public static final java.util.logging.Level _7031_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _7031_MSG = "Recovering {0} failed.";

	public static int _7161;
	public static final java.util.logging.Level _7161_LEVEL = java.util.logging.Level.INFO;
	public static final String _7161_MSG = "Handling the exception for {0}.";

	public static int _7191;
	public static final java.util.logging.Level _7191_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Two slots for the broker's id and name inside one bracket; a numeric id is grouped by
	 * locale.
	 */
	public static final String _7191_MSG = "Initialized the local server entry to the broker[id={0}, name={1}].";

	public static int _7192;
	public static final java.util.logging.Level _7192_LEVEL = java.util.logging.Level.FINE;
	public static final String _7192_MSG = "Sending {0} through {1}.";

	public static int _7193;
	public static final java.util.logging.Level _7193_LEVEL = java.util.logging.Level.FINE;
	public static final String _7193_MSG = "Received {0} through {1}.";

	public static int _7194;
	public static final java.util.logging.Level _7194_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * Fixed SEVERE text with no slot, so nothing in the pattern names the connection involved.
	 */
	public static final String _7194_MSG = "Sending a close message failed.";

	public static int _7221;
	public static final java.util.logging.Level _7221_LEVEL = java.util.logging.Level.FINE;
	public static final String _7221_MSG = "The message event[type={0} occurred for {1}.";

	public static int _7222;
	public static final java.util.logging.Level _7222_LEVEL = java.util.logging.Level.FINER;
	/**
	 * _7222 and _7223 are FINER (400), between FINE and FINEST, so a logger at FINE hides even the
	 * removal failure.
	 */
	public static final String _7222_MSG = "Removed the stored file for the file message of {0}.";

	public static int _7223;
	public static final java.util.logging.Level _7223_LEVEL = java.util.logging.Level.FINER;
	public static final String _7223_MSG = "An exception occurred while removing the stored file for the file message of {0}.";

	public static int _7224;
	public static final java.util.logging.Level _7224_LEVEL = java.util.logging.Level.WARNING;
	public static final String _7224_MSG = "An exception occurred while getting content for {0}.";

	public static int _7251;
	public static final java.util.logging.Level _7251_LEVEL = java.util.logging.Level.INFO;
	public static final String _7251_MSG = "Handling the exception for the message of {0}.";

	public static int _7252;
	public static final java.util.logging.Level _7252_LEVEL = java.util.logging.Level.WARNING;
	public static final String _7252_MSG = "An exception occurred while sending a failure message of {0}.";

	public static int _7253;
	public static final java.util.logging.Level _7253_LEVEL = java.util.logging.Level.FINE;
	/**
	 * FINE with one slot and no period; the argument follows directly after "routing".
	 */
	public static final String _7253_MSG = "Client routing {0}";

	public static int _7255;
	public static final java.util.logging.Level _7255_LEVEL = java.util.logging.Level.FINE;
	public static final String _7255_MSG = "Sending a reply message of {0}.";

	public static int _7281;
	public static final java.util.logging.Level _7281_LEVEL = java.util.logging.Level.FINE;
	public static final String _7281_MSG = "The connection closed in {0}";

	public static int _7286;
	public static final java.util.logging.Level _7286_LEVEL = java.util.logging.Level.FINE;
	public static final String _7286_MSG = "Sending {0} through {1}.";

	public static int _7287;
	public static final java.util.logging.Level _7287_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Differs from _7286 only by the word "directly", with the same FINE level and slots.
	 */
	public static final String _7287_MSG = "Sending {0} directly through {1}.";

	public static int _7288;
	public static final java.util.logging.Level _7288_LEVEL = java.util.logging.Level.FINE;
	public static final String _7288_MSG = "Setting {0} as socket stream of {1}.";

	public static int _7289;
	public static final java.util.logging.Level _7289_LEVEL = java.util.logging.Level.FINE;
	public static final String _7289_MSG = "Preparing for the shutdown of {0}.";

	public static int _7290;
	public static final java.util.logging.Level _7290_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _7290_MSG = "An exception occurred while preparing for the shutdown of {0}: {1}.";

	public static int _7291;
	public static final java.util.logging.Level _7291_LEVEL = java.util.logging.Level.FINE;
	public static final String _7291_MSG = "Processing the shutdown of {0}.";

	public static int _7292;
	public static final java.util.logging.Level _7292_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _7292_MSG = "An exception occurred while preparing for the shutdown of {0}.";

	public static int _7293;
	public static final java.util.logging.Level _7293_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * Three slots, what was shut down, its owner and the error, with the error after the colon
	 * inserted through its string form.
	 */
	public static final String _7293_MSG = "An exception occurred while processing the shutdown of {0} of {1}: {2}.";

	public static int _7294;
	public static final java.util.logging.Level _7294_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _7294_MSG = "An exception occurred while stopping the transport of {0}: {1}.";

	public static int _7295;
	public static final java.util.logging.Level _7295_LEVEL = java.util.logging.Level.FINE;
	public static final String _7295_MSG = "Unregistering {0} from {1}.";

	public static int _7296;
	public static final java.util.logging.Level _7296_LEVEL = java.util.logging.Level.FINE;
	public static final String _7296_MSG = "The connection closed in {0} with an exception.";

	public static int _7297;
	public static final java.util.logging.Level _7297_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _7297_MSG = "An exception occurred while fabricating a message from {0}.";

	public static int _7298;
	public static final java.util.logging.Level _7298_LEVEL = java.util.logging.Level.FINER;
	/**
	 * FINER, and the second slot carries a dump. Whatever object is passed there is inserted
	 * through its string form, so a large buffer makes one very long record.
	 */
	public static final String _7298_MSG = "Failed to fabricate incoming packet {0}:dump={1}";

	public static int _7361;
	public static final java.util.logging.Level _7361_LEVEL = java.util.logging.Level.FINE;
	/**
	 * _7361 to _7364 trace creating, initializing, starting and shutting down the store manager at
	 * FINE, each with the broker in {0}.
	 */
	public static final String _7361_MSG = "Creating a persistence store manager for JMS broker {0}.";

	public static int _7362;
	public static final java.util.logging.Level _7362_LEVEL = java.util.logging.Level.FINE;
	public static final String _7362_MSG = "Initializing the JMS broker's {0}'s persistence store manager.";

	public static int _7363;
	public static final java.util.logging.Level _7363_LEVEL = java.util.logging.Level.FINE;
	public static final String _7363_MSG = "Starting the JMS broker {0}'s persistence store manager.";

	public static int _7364;
	public static final java.util.logging.Level _7364_LEVEL = java.util.logging.Level.FINE;
	public static final String _7364_MSG = "Shutting down the JMS broker {0}'s persistence store manager.";

	public static int _7365;
	public static final java.util.logging.Level _7365_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Six slots: the broker, then five table names in a fixed order (destination,
	 * durable-subscription, message, subscription-message, transaction). Passing ("b1", "D", "S",
	 * "M", "SM", "T") prints each name after its label. Passing only five arguments leaves the
	 * literal {5} at the end.
	 */
	public static final String _7365_MSG = "The default table names for the JMS broker {0}'s persistence store manager are destination-table={1}, durable-subscription-table={2}, message-table={3}, subscription-message-table={4}, and transaction-table={5}.";

	public static int _7366;
	public static final java.util.logging.Level _7366_LEVEL = java.util.logging.Level.FINE;
	public static final String _7366_MSG = "Building a journal persistence store for the JMS broker {0}.";

	public static int _7367;
	public static final java.util.logging.Level _7367_LEVEL = java.util.logging.Level.FINE;
	public static final String _7367_MSG = "Building a JDBC persistence store for the JMS broker {0}.";

	public static int _7368;
	public static final java.util.logging.Level _7368_LEVEL = java.util.logging.Level.FINE;
	public static final String _7368_MSG = "Building an anonymous persistence store for the JMS broker {0}.";

	public static int _7369;
	public static final java.util.logging.Level _7369_LEVEL = java.util.logging.Level.CONFIG;
	/**
	 * _7369 and _7370 are the only CONFIG entries. CONFIG (700) sits between INFO (800) and FINE
	 * (500), so a logger at CONFIG shows these table listings but hides _7365, whose FINE text
	 * lists the same labels.
	 */
	public static final String _7369_MSG = "The table names for journal persistence store of the JMS broker {0} are destination-table={1} and durable-subscription-table={2}";

	public static int _7370;
	public static final java.util.logging.Level _7370_LEVEL = java.util.logging.Level.CONFIG;
	public static final String _7370_MSG = "The table names for the JDBC persistence store of the JMS broker {0}'s persistence store manager are destination-table={1}, durable-subscription-table={2}, message-table={3}, subscription-message-table={4}, and transaction-table={5}.";

	public static int _7371;
	public static final java.util.logging.Level _7371_LEVEL = java.util.logging.Level.FINE;
	public static final String _7371_MSG = "Registering the magic number({0}) of {1} to the persistence store manager.";

	public static int _7372;
	public static final java.util.logging.Level _7372_LEVEL = java.util.logging.Level.FINE;
	/**
	 * FINE with the record id in {0}; a numeric id is grouped by locale under MessageFormat.
	 */
	public static final String _7372_MSG = "Enqueueing a non-recognized journal record[store-rid={0}] to a lazy delete queue.";

	public static int _7373;
	public static final java.util.logging.Level _7373_LEVEL = java.util.logging.Level.FINE;
	public static final String _7373_MSG = "The persistence store manager for the JMS broker '{0}' has been initialized.";

	public static int _7374;
	public static final java.util.logging.Level _7374_LEVEL = java.util.logging.Level.INFO;
	public static final String _7374_MSG = "The persistence store manager for the JMS broker '{0}' has been started.";

	public static int _7375;
	public static final java.util.logging.Level _7375_LEVEL = java.util.logging.Level.INFO;
	public static final String _7375_MSG = "The persistence store manager for the JMS broker '{0}' has been shut down.";

	public static int _7376;
	public static final java.util.logging.Level _7376_LEVEL = java.util.logging.Level.WARNING;
	/**
	 * _7376 and _7377 are WARNING close failures; the resource name in parentheses is inserted
	 * through its string form.
	 */
	public static final String _7376_MSG = "An exception occurred while closing the journal connection ({0}).";

	public static int _7377;
	public static final java.util.logging.Level _7377_LEVEL = java.util.logging.Level.WARNING;
	public static final String _7377_MSG = "An exception occurred while closing the journal store ({0}).";

	public static int _7378;
	public static final java.util.logging.Level _7378_LEVEL = java.util.logging.Level.FINE;
	/**
	 * _7378 to _7381 describe a store outage: suspension at FINE, recovery and retry at INFO, and
	 * a failed resume at SEVERE, which says the engine must then be resumed by hand.
	 */
	public static final String _7378_MSG = "JMS engine is suspended by store failure util store is recovered.";

	public static int _7379;
	public static final java.util.logging.Level _7379_LEVEL = java.util.logging.Level.INFO;
	public static final String _7379_MSG = "JMS persistence store is recovered.";

	public static int _7380;
	public static final java.util.logging.Level _7380_LEVEL = java.util.logging.Level.INFO;
	/**
	 * "ms" is fixed text right after the slot, so the argument should be the bare delay: 2000
	 * prints "retry after 2,000ms." in an English locale.
	 */
	public static final String _7380_MSG = "Failed to get connection. retry after {0}ms.";

	public static int _7381;
	public static final java.util.logging.Level _7381_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _7381_MSG = "Resuming JMS engine is failed during recovering store because following exception. To use the JMS engine, the JMS engine must be resumed manually.";

	public static int _7401;
	public static final java.util.logging.Level _7401_LEVEL = java.util.logging.Level.FINE;
	/**
	 * _7401 and _7402 trace table drop and create at FINE with the table name in {0}.
	 */
	public static final String _7401_MSG = "Dropping the database table {0}.";

	public static int _7402;
	public static final java.util.logging.Level _7402_LEVEL = java.util.logging.Level.FINE;
	public static final String _7402_MSG = "Creating the database table {0}.";

	public static int _7403;
	public static final java.util.logging.Level _7403_LEVEL = java.util.logging.Level.FINER;
	/**
	 * FINER, one step below the FINE table traces, so connection fetches appear only under more
	 * verbose settings.
	 */
	public static final String _7403_MSG = "Getting a JDBC connection from the data source({0}).";

	public static int _7404;
	public static final java.util.logging.Level _7404_LEVEL = java.util.logging.Level.WARNING;
	/**
	 * _7404 to _7406 are WARNING close failures for connection, statement and result set, each
	 * naming the object through its string form.
	 */
	public static final String _7404_MSG = "Closing the JDBC connection ({0}) failed.";

	public static int _7405;
	public static final java.util.logging.Level _7405_LEVEL = java.util.logging.Level.WARNING;
	public static final String _7405_MSG = "Closing the JDBC statement ({0}) failed.";

	public static int _7406;
	public static final java.util.logging.Level _7406_LEVEL = java.util.logging.Level.WARNING;
	public static final String _7406_MSG = "Closing the JDBC result set ({0}) failed.";

	public static int _7407;
	public static final java.util.logging.Level _7407_LEVEL = java.util.logging.Level.INFO;
	/**
	 * INFO text for a broken store, while _7991 reports the same condition at SEVERE with no slot.
	 */
	public static final String _7407_MSG = "persistence store is broken. suspending jms engine.";

	public static int _7431;
	public static final java.util.logging.Level _7431_LEVEL = java.util.logging.Level.FINE;
	/**
	 * _7431 and _7432 put the table name after "table-name=" with no closing punctuation, and
	 * _7433 to _7436 follow per destination.
	 */
	public static final String _7431_MSG = "Recovering the destinations in the JDBC destination store. table-name={0}";

	public static int _7432;
	public static final java.util.logging.Level _7432_LEVEL = java.util.logging.Level.FINE;
	public static final String _7432_MSG = "Resolving the destinations in the JDBC destination store. table-name={0}";

	public static int _7433;
	public static final java.util.logging.Level _7433_LEVEL = java.util.logging.Level.FINE;
	public static final String _7433_MSG = "Recovered the destination ({0}) from the JDBC destination store.";

	public static int _7434;
	public static final java.util.logging.Level _7434_LEVEL = java.util.logging.Level.FINE;
	public static final String _7434_MSG = "The destination configuration for {0} does not exist in domain.xml.";

	public static int _7435;
	public static final java.util.logging.Level _7435_LEVEL = java.util.logging.Level.FINE;
	public static final String _7435_MSG = "{0} is not a valid destination.";

	public static int _7436;
	public static final java.util.logging.Level _7436_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * The only SEVERE entry among the JDBC destination recovery traces; the others in this group
	 * are FINE.
	 */
	public static final String _7436_MSG = "Failed to recover the destination ({0}) from the JDBC destination store.";

	public static int _7438;
	public static final java.util.logging.Level _7438_LEVEL = java.util.logging.Level.FINE;
	public static final String _7438_MSG = "Inserting the destination ({0}).";

	public static int _7439;
	public static final java.util.logging.Level _7439_LEVEL = java.util.logging.Level.FINE;
	public static final String _7439_MSG = "Deleting the destination ({0}).";

	public static int _7441;
	public static final java.util.logging.Level _7441_LEVEL = java.util.logging.Level.FINE;
	public static final String _7441_MSG = "Invalidating the destination {0}.";

	public static int _7442;
	public static final java.util.logging.Level _7442_LEVEL = java.util.logging.Level.FINE;
	public static final String _7442_MSG = "Increasing the destination {0}'s lowest valid ID.";

	public static int _7471;
	public static final java.util.logging.Level _7471_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _7471_MSG = "Deleting the lazy task {0} failed.";

	public static int _7472;
	public static final java.util.logging.Level _7472_LEVEL = java.util.logging.Level.FINE;
	public static final String _7472_MSG = "Executing the delete task {0}.";

	public static int _7473;
	public static final java.util.logging.Level _7473_LEVEL = java.util.logging.Level.FINE;
	/**
	 * Two slots, the interrupted task and a count; a count of 1500 prints as "1,500" in an English
	 * locale.
	 */
	public static final String _7473_MSG = "The lazy delete tasks were interrupted. The interrupted task is {0}. The number of unexecuted tasks is {1}.";

	public static int _7511;
	public static final java.util.logging.Level _7511_LEVEL = java.util.logging.Level.FINE;
	public static final String _7511_MSG = "Recovering the JDBC durable subscription store. table-name={0}";

	public static int _7512;
	public static final java.util.logging.Level _7512_LEVEL = java.util.logging.Level.FINE;
	public static final String _7512_MSG = "Resolving the JDBC durable subscription store. table-name={0}";

	public static int _7513;
	public static final java.util.logging.Level _7513_LEVEL = java.util.logging.Level.FINE;
	public static final String _7513_MSG = "Recovered the durable subscription ({0}).";

	public static int _7514;
	public static final java.util.logging.Level _7514_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * SEVERE among otherwise FINE durable-subscription traces, so a logger at INFO shows only this
	 * failure.
	 */
	public static final String _7514_MSG = "Restoring the durable subscriber {0} failed.";

	public static int _7515;
	public static final java.util.logging.Level _7515_LEVEL = java.util.logging.Level.FINE;
	public static final String _7515_MSG = "Inserting the durable subscriber {0}.";

	public static int _7516;
	public static final java.util.logging.Level _7516_LEVEL = java.util.logging.Level.FINE;
	public static final String _7516_MSG = "Updating the durable subscriber {0}.";

	public static int _7517;
	public static final java.util.logging.Level _7517_LEVEL = java.util.logging.Level.FINE;
	public static final String _7517_MSG = "Deleting the durable subscriber {0}.";

	public static int _7519;
	public static final java.util.logging.Level _7519_LEVEL = java.util.logging.Level.FINE;
	public static final String _7519_MSG = "Increasing the lowest valid ID of the durable subscription({0}).";

	public static int _7541;
	public static final java.util.logging.Level _7541_LEVEL = java.util.logging.Level.FINEST;
	/**
	 * _7541 is FINEST while _7542 is SEVERE, so a journal delete failure is published even when
	 * the delete traces themselves are hidden.
	 */
	public static final String _7541_MSG = "Deleting the journal persistence store data {0}.";

	public static int _7542;
	public static final java.util.logging.Level _7542_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _7542_MSG = "An exception occurred while deleting the journal record {0}.";

	public static int _7571;
	public static final java.util.logging.Level _7571_LEVEL = java.util.logging.Level.FINEST;
	public static final String _7571_MSG = "Recovered the message ({0}).";

	public static int _7572;
	public static final java.util.logging.Level _7572_LEVEL = java.util.logging.Level.FINE;
	public static final String _7572_MSG = "Resolving the message store.";

	public static int _7573;
	public static final java.util.logging.Level _7573_LEVEL = java.util.logging.Level.FINEST;
	public static final String _7573_MSG = "Recovering a subscription message to prepare the resolution of XA consumption ({0}).";

	public static int _7574;
	public static final java.util.logging.Level _7574_LEVEL = java.util.logging.Level.FINEST;
	public static final String _7574_MSG = "Recovering XA production to resolve XA production ({0}).";

	public static int _7575;
	public static final java.util.logging.Level _7575_LEVEL = java.util.logging.Level.FINEST;
	/**
	 * _7575 and _7576 are FINEST and print a buffer in {1} through its string form, so a large
	 * buffer makes a long record.
	 */
	public static final String _7575_MSG = "Insert the message ({0}) to journal store. message buffer={1}";

	public static int _7576;
	public static final java.util.logging.Level _7576_LEVEL = java.util.logging.Level.FINEST;
	public static final String _7576_MSG = "Read the message (store id={0}) from journal store. message buffer={1}";

	public static int _7601;
	public static final java.util.logging.Level _7601_LEVEL = java.util.logging.Level.FINEST;
	public static final String _7601_MSG = "Added data to delete. {0}";

	public static int _7631;
	public static final java.util.logging.Level _7631_LEVEL = java.util.logging.Level.FINEST;
	public static final String _7631_MSG = "Recovered the subscription status ({0}).";

	public static int _7632;
	public static final java.util.logging.Level _7632_LEVEL = java.util.logging.Level.FINE;
	public static final String _7632_MSG = "Preparing the subscription message store.";

	public static int _7633;
	public static final java.util.logging.Level _7633_LEVEL = java.util.logging.Level.FINE;
	public static final String _7633_MSG = "Resolving the subscription message store.";

	public static int _7634;
	public static final java.util.logging.Level _7634_LEVEL = java.util.logging.Level.FINEST;
	/**
	 * _7634 to _7636 end without a period and wrap the status in parentheses, all at FINEST.
	 */
	public static final String _7634_MSG = "The recovered queue subscription status was not expected ({0})";

	public static int _7635;
	public static final java.util.logging.Level _7635_LEVEL = java.util.logging.Level.FINEST;
	public static final String _7635_MSG = "The recovered durable subscriptions status arrived ({0})";

	public static int _7636;
	public static final java.util.logging.Level _7636_LEVEL = java.util.logging.Level.FINEST;
	public static final String _7636_MSG = "The recovered durable subscription status was delivered ({0})";

	public static int _7637;
	public static final java.util.logging.Level _7637_LEVEL = java.util.logging.Level.FINEST;
	public static final String _7637_MSG = "Recovering XA queue consumption to resolve XA queue consumption ({0}).";

	public static int _7638;
	public static final java.util.logging.Level _7638_LEVEL = java.util.logging.Level.FINEST;
	public static final String _7638_MSG = "Recovering XA topic durable consumption to resolve XA topic durable consumption ({0}).";

	public static int _7639;
	public static final java.util.logging.Level _7639_LEVEL = java.util.logging.Level.FINEST;
	public static final String _7639_MSG = "Inserting the subscription status ({0}).";

	public static int _7640;
	public static final java.util.logging.Level _7640_LEVEL = java.util.logging.Level.FINEST;
	/**
	 * _7640 and _7642 take the current status in {0} and the next in {1}, each inside its own
	 * parentheses.
	 */
	public static final String _7640_MSG = "Inserting the next subscription status. current({0}), next({1})";

	public static int _7641;
	public static final java.util.logging.Level _7641_LEVEL = java.util.logging.Level.FINEST;
	public static final String _7641_MSG = "Updating the subscription status ({0}).";

	public static int _7642;
	public static final java.util.logging.Level _7642_LEVEL = java.util.logging.Level.FINEST;
	public static final String _7642_MSG = "Updating the next subscription status. current({0}), next({1})";

	public static int _7671;
	public static final java.util.logging.Level _7671_LEVEL = java.util.logging.Level.FINEST;
	/**
	 * _7671 to _7674 trace XA participants at FINEST, except _7672, which is FINE with no slot.
	 */
	public static final String _7671_MSG = "Recovered the XA participant ({0})";

	public static int _7672;
	public static final java.util.logging.Level _7672_LEVEL = java.util.logging.Level.FINE;
	public static final String _7672_MSG = "Resolving the transaction store.";

	public static int _7673;
	public static final java.util.logging.Level _7673_LEVEL = java.util.logging.Level.FINEST;
	public static final String _7673_MSG = "Inserting the XA participant ({0}).";

	public static int _7674;
	public static final java.util.logging.Level _7674_LEVEL = java.util.logging.Level.FINEST;
	public static final String _7674_MSG = "Updating the XA participant ({0}).";

	public static int _7991;
	public static final java.util.logging.Level _7991_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _7991_MSG = "The persistence store has been broken.";

	/**
	 * From here on the imported Level name is used, which changes nothing at run time. The number
	 * also jumps past the ascending run above, and _5067 onward return to lower numbers, so
	 * declaration order is not numeric order and a code is best found by its field name.
	 */
	public static int _12121;
	public static final java.util.logging.Level _12121_LEVEL = Level.WARNING;
	public static final String _12121_MSG = "An exception occurred while closing the pooled connection {0}.";

	public static int _12122;
	public static final java.util.logging.Level _12122_LEVEL = Level.FINE;
	/**
	 * Two counts; with 1200 and 300 an English locale prints "connection pool: 1,200. Connections
	 * to be closed: 300.".
	 */
	public static final String _12122_MSG = "The total number of connections in the connection pool: {0}. Connections to be closed: {1}.";


	/**
	 * These numbers fill gaps in the earlier ranges instead of following them. Two fields with the
	 * same name would not compile, so a new code must use a number no existing field takes.
	 */
	public static int _5067;
	public static final Level _5067_LEVEL = Level.WARNING;
	public static final String _5067_MSG = "Adding the service channel failed.";

	public static int _5068;
	public static final Level _5068_LEVEL = Level.WARNING;
	public static final String _5068_MSG = "Starting the added service channel failed.";

	public static int _5069;
	public static final Level _5069_LEVEL = Level.WARNING;
	public static final String _5069_MSG = "Adding the durable subscription failed.";

	public static int _5070;
	public static final Level _5070_LEVEL = Level.WARNING;
	public static final String _5070_MSG = "Removing the durable subscription failed.";

	/**
	 * WARNING with one slot; _5782 and _5783 are fixed texts at the same level for starting and
	 * shutting down the produce handlers.
	 */
	public static int _5781;
	public static final Level _5781_LEVEL = Level.WARNING;
	public static final String _5781_MSG = "Producing the event {0} failed.";

	public static int _5782;
	public static final Level _5782_LEVEL = Level.WARNING;
	public static final String _5782_MSG = "Starting the message produce handlers failed.";

	public static int _5783;
	public static final Level _5783_LEVEL = Level.WARNING;
	public static final String _5783_MSG = "Shutting down the message produce handlers failed.";

	public static int _5811;
	public static final Level _5811_LEVEL = Level.WARNING;
	/**
	 * Two slots, the task and where it ran, both inserted through their string forms.
	 */
	public static final String _5811_MSG = "Running {0} on {1} failed.";

	public static int _5814;
	public static final Level _5814_LEVEL = Level.FINEST;
	/**
	 * _5814 to _5818 are FINEST traces of tasks passed to and run on the event thread: the
	 * hand-off, a direct run, a queued run and the matching completions. _5816 has three slots; an
	 * int hash in {1} is grouped by MessageFormat, so 1234567 prints "1,234,567" in an English
	 * locale.
	 */
	public static final String _5814_MSG = "Passing a task to the event thread (listener {0}) from {1}.";

	public static int _5815;
	public static final Level _5815_LEVEL = Level.FINEST;
	public static final String _5815_MSG = "Running {0} on the event thread.";

	public static int _5816;
	public static final Level _5816_LEVEL = Level.FINEST;
	public static final String _5816_MSG = "Running the queued task {0} (hash {1}, {2}).";

	public static int _5817;
	public static final Level _5817_LEVEL = Level.FINEST;
	public static final String _5817_MSG = "Ran {0} on the event thread.";

	public static int _5818;
	public static final Level _5818_LEVEL = Level.FINEST;
	public static final String _5818_MSG = "Ran the queued task {0}.";

	public static int _5912;
	public static final Level _5912_LEVEL = Level.WARNING;
	public static final String _5912_MSG = "Handling {0} failed.";

	/**
	 * _6071 to _6073 are FINE with the item in {0} and the container in {1}.
	 */
	public static int _6071;
	public static final Level _6071_LEVEL = Level.FINE;
	public static final String _6071_MSG = "Added {0} to {1}.";

	public static int _6072;
	public static final Level _6072_LEVEL = Level.FINE;
	public static final String _6072_MSG = "Removed {0} from {1}.";

	public static int _6073;
	public static final Level _6073_LEVEL = Level.FINE;
	public static final String _6073_MSG = "Unsubscribing {0} from {1}.";

	public static int _6104;
	public static final Level _6104_LEVEL = Level.FINE;
	public static final String _6104_MSG = "Recovering the message {0} in {1}.";

	public static int _6105;
	public static final Level _6105_LEVEL = Level.INFO;
	/**
	 * INFO with the limit in {2}: ("m1", "queue1", 5) prints "The message m1 in queue1 reached its
	 * redelivery limit (5).".
	 */
	public static final String _6105_MSG = "The message {0} in {1} reached its redelivery limit ({2}).";

	/**
	 * _6828 and _6829 are WARNING failure texts with no slots, one level below the SEVERE
	 * switchover exception in _6826.
	 */
	public static int _6828;
	public static final Level _6828_LEVEL = Level.WARNING;
	public static final String _6828_MSG = "Taking over the store of another server failed.";

	public static int _6829;
	public static final Level _6829_LEVEL = Level.WARNING;
	public static final String _6829_MSG = "Switching over failed.";

	public static int _6830;
	public static final Level _6830_LEVEL = Level.INFO;
	/**
	 * INFO with the item in {0} and a parenthesised detail in {1}.
	 */
	public static final String _6830_MSG = "Activating {0} ({1}).";

	public static int _6852;
	public static final Level _6852_LEVEL = Level.WARNING;
	public static final String _6852_MSG = "Starting the multicast dispatcher {0} failed.";

	public static int _6853;
	public static final Level _6853_LEVEL = Level.WARNING;
	public static final String _6853_MSG = "Handling {0} in {1} failed.";

	/**
	 * _7260 to _7264 are FINEST steps for a produced message: producing, storing, distributing,
	 * acknowledging and firing batched events.
	 */
	public static int _7260;
	public static final Level _7260_LEVEL = Level.FINEST;
	public static final String _7260_MSG = "Producing the message {0}.";

	public static int _7261;
	public static final Level _7261_LEVEL = Level.FINEST;
	public static final String _7261_MSG = "Storing the message {0}.";

	public static int _7262;
	public static final Level _7262_LEVEL = Level.FINEST;
	public static final String _7262_MSG = "Distributing the message {0} to {1}.";

	public static int _7263;
	public static final Level _7263_LEVEL = Level.FINEST;
	public static final String _7263_MSG = "Acknowledging the produced message {0}.";

	public static int _7264;
	public static final Level _7264_LEVEL = Level.FINEST;
	public static final String _7264_MSG = "Firing the batched events of {0}.";

	public static int _7701;
	public static final Level _7701_LEVEL = Level.WARNING;
	/**
	 * _7701 and _7702 are WARNING transaction failures, each naming one object in {0}.
	 */
	public static final String _7701_MSG = "Handling {0} in the transaction failed.";

	public static int _7702;
	public static final Level _7702_LEVEL = Level.WARNING;
	public static final String _7702_MSG = "The transaction participant {0} failed.";


	/**
	 * _5803 is the FINE accept trace, while the refusals in _5804 and _5805 are WARNING, so a
	 * logger at INFO shows only rejected clients.
	 */
	public static int _5803;
	public static final Level _5803_LEVEL = Level.FINE;
	public static final String _5803_MSG = "Accepted the client entry {0} on {1}.";

	public static int _5804;
	public static final Level _5804_LEVEL = Level.WARNING;
	public static final String _5804_MSG = "Refused a client on {0}: {1}";

	public static int _5805;
	public static final Level _5805_LEVEL = Level.WARNING;
	/**
	 * The second slot, after the colon, takes what arrived in place of the expected create-entry
	 * request, inserted through its string form.
	 */
	public static final String _5805_MSG = "Closed a connection on {0} whose first packet is not a create-entry request: {1}";

	public static int _6305;
	public static final Level _6305_LEVEL = Level.INFO;
	/**
	 * _6305 to _6309 report JMS resources starting, started and stopped, and the engine suspended
	 * and resumed, all at INFO with one slot.
	 */
	public static final String _6305_MSG = "Starting the JMS resources of {0}.";

	public static int _6306;
	public static final Level _6306_LEVEL = Level.INFO;
	public static final String _6306_MSG = "The JMS resources of {0} are started.";

	public static int _6307;
	public static final Level _6307_LEVEL = Level.INFO;
	public static final String _6307_MSG = "The JMS resources of {0} are stopped.";

	public static int _6308;
	public static final Level _6308_LEVEL = Level.INFO;
	public static final String _6308_MSG = "The JMS engine {0} is suspended.";

	public static int _6309;
	public static final Level _6309_LEVEL = Level.INFO;
	public static final String _6309_MSG = "The JMS engine {0} is resumed.";

	public static int _6310;
	public static final Level _6310_LEVEL = Level.WARNING;
	/**
	 * WARNING with the factory in {0} and the cause in {1}; neither slot is quoted, so both print
	 * as passed.
	 */
	public static final String _6310_MSG = "Failed to unbind the connection factory {0}: {1}";

	// Runs after all field initializers so the message table sees the levels and texts.
	static {
		// If init throws, class initialization fails with ExceptionInInitializerError, and any
		// later use of this class in the same class loader gets NoClassDefFoundError, so every
		// code here becomes unusable at once. Passing the Class object rather than an instance
		// lets the callee reach the public static fields through reflection.
		ErrorMsgManager.init(JeusMessage_JMS5.class);
	}
}
