/*
 * Holds the JMS cluster's log messages, one entry per number N. Each entry is a mutable int _N, a
 * java.util.logging Level _N_LEVEL giving the severity, and a constant String _N_MSG, with
 * moduleName naming the set. Level constants are object references, not compile-time constants, so
 * the _LEVEL fields are set in file order as the class initializes. That is why the
 * ErrorMsgManager.init call sits at the very end. Levels range from FINEST for per-subscription
 * detail to SEVERE for exceptions.
 */
package jeus.jms.common.util.log;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * The class is final, so the set of entries can only grow by editing this class, not by
 * subclassing it.
 */
public final class JeusMessage_JMSCluster extends JeusMessage {

	public static final String moduleName = "JMSC" ;

	public static int _1001 ;
	/**
	 * Every entry follows this shape: int, then _LEVEL, then _MSG, all sharing one number. A
	 * _LEVEL field placed below the static block would still be null when init runs.
	 */
	public static final Level _1001_LEVEL = Level.WARNING;
	public static final String _1001_MSG = "The JMS cluster manager has been initialized." ;

    public static int _1003;
    public static final Level _1003_LEVEL = Level.WARNING;
    public static final String _1003_MSG = "Sending a transmission confirmation message to the broker [{0}] failed.";

    public static int _1004;
    public static final Level _1004_LEVEL = Level.WARNING;
    public static final String _1004_MSG = "Sending a cluster target status message to the broker [{0}] failed.";

    public static int _1005;
    public static final Level _1005_LEVEL = Level.WARNING;
    public static final String _1005_MSG = "Sending a transmission reply message to the broker [{0}] failed.";

    public static int _1007;
    public static final Level _1007_LEVEL = Level.WARNING;
    public static final String _1007_MSG = "Failed to send {0}.";

    public static int _1008;
    public static final Level _1008_LEVEL = Level.WARNING;
    public static final String _1008_MSG = "Sending a reply of request browse message to the broker [{0}] failed.";

    public static int _1009;
    public static final Level _1009_LEVEL = Level.WARNING;
    public static final String _1009_MSG = "Sending a reply of browse queue message to the broker [{0}] failed.";

    public static int _1015;
    /**
     * _1015 to _1017 trace registration at FINE, while the failure case _1018 is SEVERE. All four
     * take the subscriber as {0} and the target as {1}.
     */
    public static final Level _1015_LEVEL = Level.FINE;
    public static final String _1015_MSG = "The distributed subscription of {0} for {1} has recovered or has registered again.";

    public static int _1016;
    public static final Level _1016_LEVEL = Level.FINE;
    public static final String _1016_MSG = "The distributed subscription of {0} for {1} has registered.";

    public static int _1017;
    public static final Level _1017_LEVEL = Level.FINE;
    public static final String _1017_MSG = "The distributed subscription of {0} for {1} has unregistered.";

    public static int _1018;
    public static final Level _1018_LEVEL = Level.SEVERE;
    public static final String _1018_MSG = "An exception occurred while registering the distributed subscription of {0} for {1}.";
	
	public static int _2010 ;
	/**
	 * Membership changes, such as a broker joining, leaving or failing, are logged at INFO with
	 * the broker as the only argument.
	 */
	public static final Level _2010_LEVEL = Level.INFO;
	public static final String _2010_MSG = "The broker [{0}] has joined the current JMS cluster." ;

	public static int _2011 ;
	public static final Level _2011_LEVEL = Level.INFO;
	public static final String _2011_MSG = "The broker [{0}] has left the current JMS cluster." ;

	public static int _2012 ;
	public static final Level _2012_LEVEL = Level.INFO;
	public static final String _2012_MSG = "A failure has been detected in the broker [{0}]." ;
	
	public static int _2013 ;
	public static final Level _2013_LEVEL = Level.INFO;
	public static final String _2013_MSG = "The standby server '{0}' has joined.";

	public static int _3001 ;
	public static final Level _3001_LEVEL = Level.FINE;
	public static final String _3001_MSG = "An exception occurred while demanding a message." ;

    public static int _3003;
    public static final Level _3003_LEVEL = Level.SEVERE;
    public static final String _3003_MSG = "An exception occurred while sending {0}.";

	public static int _4001 ;
	public static final Level _4001_LEVEL = Level.FINE;
	/**
	 * Three slots: {0} is what is transmitted, {1} where it goes, and {2} the target.
	 */
	public static final String _4001_MSG = "Transmitting {0} to {1} at target {2}." ;
	
	public static int _4002 ;
	/**
	 * Receipt traces from _4002 to _4006 are FINER, one step finer than the FINE transmit trace
	 * above them.
	 */
	public static final Level _4002_LEVEL = Level.FINER;
	public static final String _4002_MSG = "Received a request to transmit a message to {0}." ;
	
	public static int _4003 ;
	public static final Level _4003_LEVEL = Level.FINER;
	public static final String _4003_MSG = "Received a reply for transmission to {0}." ;
	
	public static int _4004 ;
    public static final Level _4004_LEVEL = Level.FINER;
    public static final String _4004_MSG = "Received a confirmation for transmission to {0}.";

	public static int _4005 ;
    public static final Level _4005_LEVEL = Level.FINER;
    public static final String _4005_MSG = "Received a status query message for {0}.";

	public static int _4006 ;
    public static final Level _4006_LEVEL = Level.FINER;
    public static final String _4006_MSG = "Received an ask reply message for {0}.";

	public static int _4007 ;
    public static final Level _4007_LEVEL = Level.FINE;
    /**
     * Three slots: {0} is the request message, {1} the queue browser, and {2} where it was
     * received.
     */
    public static final String _4007_MSG = "Received a request message({0}) for queue browser[{1}] in {2}";

	public static int _4008 ;
    public static final Level _4008_LEVEL = Level.FINE;
    public static final String _4008_MSG = "Received a browse queue {0} from {1}.";

	public static int _5001 ;
    public static final Level _5001_LEVEL = Level.FINE;
    public static final String _5001_MSG = "Dispatching {0} to {1}.";


	public static int _2001;
	public static final Level _2001_LEVEL = Level.INFO;
	public static final String _2001_MSG = "Removed the client IDs of the server {0}.";

	public static int _2002;
	public static final Level _2002_LEVEL = Level.FINE;
	/**
	 * Here {1} comes before {0} in the sentence. The braces number the arguments, so the first
	 * argument is the client ID and the second is the master, whatever order the text uses.
	 */
	public static final String _2002_MSG = "Notifying the master {1} of the client ID {0}.";

	public static int _2901;
	public static final Level _2901_LEVEL = Level.WARNING;
	public static final String _2901_MSG = "Sending the client ID {0} to the server {1} failed.";

	public static int _2902;
	public static final Level _2902_LEVEL = Level.WARNING;
	public static final String _2902_MSG = "Sending the client ID cache to the server {0} failed.";

	public static int _2903;
	public static final Level _2903_LEVEL = Level.WARNING;
	public static final String _2903_MSG = "Sending the client ID to the master {0} failed.";

	public static int _3002;
	public static final Level _3002_LEVEL = Level.FINE;
	public static final String _3002_MSG = "The subscription {0} is {1} on the server {2}.";

	public static int _3004;
	/**
	 * FINEST, the finest level in this class, is used for this per-subscription status. {2}
	 * carries the active value.
	 */
	public static final Level _3004_LEVEL = Level.FINEST;
	public static final String _3004_MSG = "Subscription {0} on the server {1}: active {2}.";

	public static int _3901;
	public static final Level _3901_LEVEL = Level.WARNING;
	/**
	 * Slots appear out of order: {0} is the subscription, {1} the status, and {2} the server, so
	 * arguments A, B and C read "Sending the status B of A to the server C failed."
	 */
	public static final String _3901_MSG = "Sending the status {1} of {0} to the server {2} failed.";

	public static int _3902;
	public static final Level _3902_LEVEL = Level.WARNING;
	public static final String _3902_MSG = "Sending the subscription cache to the server {0} failed.";

	public static int _3903;
	public static final Level _3903_LEVEL = Level.WARNING;
	public static final String _3903_MSG = "Adding the subscriptions of the server {0} failed.";

	public static int _3904;
	public static final Level _3904_LEVEL = Level.WARNING;
	public static final String _3904_MSG = "Sending the subscription status to the master {0} failed.";

	public static int _3005;
	public static final Level _3005_LEVEL = Level.FINE;
	/**
	 * As with _2002, {1} is printed first: argument 0 is the status and argument 1 is the master.
	 */
	public static final String _3005_MSG = "Notifying the master {1} of the subscription status {0}.";

	public static int _5011;
	public static final Level _5011_LEVEL = Level.WARNING;
	public static final String _5011_MSG = "Sending a transmit request failed.";

	public static int _5012;
	public static final Level _5012_LEVEL = Level.WARNING;
	public static final String _5012_MSG = "Sending a transmit request failed with an unexpected error.";

	public static int _7001;
	public static final Level _7001_LEVEL = Level.FINE;
	/**
	 * _7001 and _7002 form a pair. In both, {2}, the target server, is printed before {0} and {1},
	 * which together describe what it was registered or deregistered for.
	 */
	public static final String _7001_MSG = "Registered the target server {2} for the {0} {1}.";

	public static int _7002;
	public static final Level _7002_LEVEL = Level.FINE;
	public static final String _7002_MSG = "Deregistered the target server {2} for the {0} {1}.";

	// runs after the _LEVEL fields above have been assigned
	static {
		// This class uses ErrorMsgManager.init, while JeusMessage_JMS uses init1. Either way the
		// class object is the only argument passed.
		ErrorMsgManager.init( JeusMessage_JMSCluster.class ) ;		
	}
}
