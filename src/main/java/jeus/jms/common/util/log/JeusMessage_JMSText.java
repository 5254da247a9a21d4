/*
 * Collects the text templates of the JMS plain-text message catalogue: every public static int _N
 * field is paired with a compile-time String constant _N_MSG. The int fields get no value here;
 * the static block passes the class to ErrorMsgManager.init1 when the class is first initialised.
 * Templates mark positional slots {0}, {1} and so on that the caller's arguments fill in order.
 * Many entries hold fixed text with no slots, such as state names, thread and task names, and
 * statistics units with their descriptions.
 */
package jeus.jms.common.util.log;

import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessage;

@SuppressWarnings("serial")
public class JeusMessage_JMSText extends JeusMessage {
	/**
	 * moduleName and every _MSG field are constant variables, so uses of them compile to the
	 * literal text, and reading them does not initialise this class or run the block below.
	 */
	public static final String moduleName = "JMSPlainText";

	static {
		// Runs before any int id field can be read from outside, because reading a non-constant
		// static field initialises the class first. The int fields below carry no initializer; one
		// written as = 0 would run after this block, in textual order, and overwrite whatever
		// init1 stored. The String constants are already set when this runs, since constant
		// variables are initialised ahead of static blocks.
		ErrorMsgManager.init1(JeusMessage_JMSText.class);
	}

	/** 30001 。Module name */
	public static int _30001;
	/**
	 * Two slots joined by a dot, e.g. arguments "A" and "B" give "JEUS-MQ A.B".
	 */
	public static final String _30001_MSG = "JEUS-MQ {0}.{1}";
	/** 30011 。Name for log */
	public static int _30011;
	/**
	 * Wraps its one argument in brackets after the prefix, so "ab" renders as "[JMQ-ab]".
	 */
	public static final String _30011_MSG = "[JMQ-{0}]";
	/** 30201 Node */
	public static int _30201;
	/**
	 * The ASYNC entry here and the SYNC entry 30211 share the same two-slot shape, so both take
	 * the same arguments and only the prefix differs.
	 */
	public static final String _30201_MSG = "ASYNC:{0}:{1}";
	/** 30211 Node */
	public static int _30211;
	public static final String _30211_MSG = "SYNC:{0}:{1}";
	/** 30221 MessageSorter */
	public static int _30221;
	/**
	 * Three slots in the order key, type, ascending; the labels are literal text, so argument
	 * order alone decides which value appears under which label.
	 */
	public static final String _30221_MSG = "MessageSort[key={0},type={1},ascending={2}]";
	/** 31001 Message */
	public static int _31001;
	public static final String _31001_MSG = "Batch Message. size={0}";
	/** 31011 */
	public static int _31011;
	/**
	 * The literal ellipsis sits between the two slots, so "abc" and 500 give "abc...[total
	 * length=500]"; the same text also appears under 31111, 31121 and 31131, each with its own id.
	 */
	public static final String _31011_MSG = "{0}...[total length={1}]";
	/** 31012 */
	public static int _31012;
	/**
	 * {0} is a prefix, and {1} lands inside the parentheses after bytes=.
	 */
	public static final String _31012_MSG = "{0},bytes=({1})";
	/** 31031 */
	public static int _31031;
	public static final String _31031_MSG = "FileMessage(url={0})";
	/** 31032 */
	public static int _31032;
	/**
	 * Same prefix shape as 31012, with {1} placed in parentheses after url= instead.
	 */
	public static final String _31032_MSG = "{0},url=({1})";
	/** 31041 */
	public static int _31041;
	public static final String _31041_MSG = "MapMessage {0}";
	/** 31042 */
	public static int _31042;
	/**
	 * Starts with the literal ellipsis and carries only the entry count in {0}.
	 */
	public static final String _31042_MSG = "...[total map entries={0}]";
	/** 31061 Message */
	public static int _31061;
	public static final String _31061_MSG = "Message[metaHeader={0}]";
	/** 31071 Message */
	public static int _31071;
	public static final String _31071_MSG = "... [total {0} messages]";
	/** 31101 MetaHeader */
	public static int _31101;
	/**
	 * Six slots filled in the order entryID, connectionID, sessionID, consumerID, producerID,
	 * admin; the labels are fixed, so swapping two arguments silently swaps the values shown.
	 */
	public static final String _31101_MSG = "MetaHeader[entryID={0}, connectionID={1}, sessionID={2}, consumerID={3}, producerID={4}, admin={5}]";
	/** 31111 */
	public static int _31111;
	public static final String _31111_MSG = "{0}...[total length={1}]";
	/** 31112 */
	public static int _31112;
	public static final String _31112_MSG = "ObjectMessage {0}";
	/** 31121 */
	public static int _31121;
	public static final String _31121_MSG = "{0}...[total length={1}]";
	/** 31122 */
	public static int _31122;
	public static final String _31122_MSG = "StreamMessage {0}";
	/** 31131 */
	public static int _31131;
	public static final String _31131_MSG = "{0}...[total length={1}]";
	/** 31132 */
	public static int _31132;
	/**
	 * Two slots: {0} before a comma and {1} inside the square brackets after text=.
	 */
	public static final String _31132_MSG = "TextMessage {0},text=[{1}]";
	/** 31141 */
	public static int _31141;
	/**
	 * {0} comes before the colon and the three bracketed fields follow, e.g. "T", "id1", "h", "p"
	 * give "T:[messageID=id1, msgHeader=h, properties=p]".
	 */
	public static final String _31141_MSG = "{0}:[messageID={1}, msgHeader={2}, properties={3}]";
	/** 31161 */
	public static int _31161;
	/**
	 * The 0x prefix is part of the template, so {0} takes the hex digits alone: "1f" renders as
	 * "INVALID[0x1f]".
	 */
	public static final String _31161_MSG = "INVALID[0x{0}]";
	/** 31191 */
	public static int _31191;
	/**
	 * Like the templates that follow it, {0} takes a leading prefix and the remaining slots are
	 * comma-separated key=value pairs; this one has five slots in all.
	 */
	public static final String _31191_MSG = "{0},destination={1},selector={2},shared={3},durable={4}";
	/** 31201 */
	public static int _31201;
	public static final String _31201_MSG = "{0},producerID={1},destination={2}";
	/** 31211 */
	public static int _31211;
	public static final String _31211_MSG = "{0},ackMode={1}";
	/** 31221 */
	public static int _31221;
	/**
	 * Three slots: a prefix, then timeout and xid as key=value pairs.
	 */
	public static final String _31221_MSG = "{0},timeout={1},xid={2}";
	/** 31231 */
	public static int _31231;
	public static final String _31231_MSG = "{0},xid list={1}";
	/** 31261 */
	public static int _31261;
	public static final String _31261_MSG = "{0},timeout={1}";
	/** 31301 */
	public static int _31301;
	/**
	 * 31301 to 31303 are fixed status names with no slots.
	 */
	public static final String _31301_MSG = "STATUS_CLOSED";
	/** 31302 */
	public static int _31302;
	public static final String _31302_MSG = "STATUS_ACTIVE";
	/** 31303 */
	public static int _31303;
	public static final String _31303_MSG = "STATUS_RECOVER";
	/** 31304 */
	public static int _31304;
	/**
	 * The one status entry with a slot, placing its value at the end: 7 gives "invalid block
	 * status 7".
	 */
	public static final String _31304_MSG = "invalid block status {0}";
	/** 31311 */
	public static int _31311;
	/**
	 * {0} is followed directly by {1} in parentheses with no separator, e.g. "Blk", 3 and "t" give
	 * "Blk(3)created=t".
	 */
	public static final String _31311_MSG = "{0}({1})created={2}";
	/** 31321 */
	public static int _31321;
	public static final String _31321_MSG = "{0}[sort for key:{1}, type:{2}, asending:{3}]";
	/** 31401 JMSXBuiltInImpl */
	public static int _31401;
	/**
	 * Five slots filled in the order id, scope, factory, session mode, user.
	 */
	public static final String _31401_MSG = "InjectableJMSContext[id={0},scope={1},factory={2},session mode={3},user={4}]";

    /**
     * 32001. Name for MQClient
     */
	public static int _32001;
	public static final String _32001_MSG = "MQClient";
    /**
     * 32011. A SocketConnector's remote address table entry
     */
	public static int _32011;
	/**
	 * One slot inside the brackets, e.g. "host:port" gives "JMSRemoteServerEntry[host:port]".
	 */
	public static final String _32011_MSG = "JMSRemoteServerEntry[{0}]";
    /**
     * 32012. A SocketConnector's remote address table entry's shutdown hook name
     */
	public static int _32012;
	public static final String _32012_MSG = "JMSRemoteServerEntryShutdownHook";
    /**
     * 32013. A SocketConnector's remote address table entry's reconnector name
     */
	public static int _32013;
	/**
	 * The dash joins the name straight to {0}, so "3" renders as "Reconnector-3".
	 */
	public static final String _32013_MSG = "Reconnector-{0}";
    /**
     * 32021. .
     * SocketConnector's Remote address table entry list
     */
	public static int _32021;
	public static final String _32021_MSG = "active addresses : {0}";
    /**
     * 32022. a MessageHandler's name
     */
	public static int _32022;
	public static final String _32022_MSG = "JMS-CLIENT";
    /**
     * 32031. Socket thread name
     */
	public static int _32031;
	public static final String _32031_MSG = "JEUSMQ_SOCKET_THREAD";
    /**
     * 32041. MessageHandler for Local mode + locked
     */
	public static int _32041;
	public static final String _32041_MSG = "$locked$";
    /**
     * 32042. MessageHandler for Local mode + locked and read
     */
	public static int _32042;
	/**
	 * 32041 to 32043 hold fixed markers with no slots: the $locked$ text and the single letters r
	 * and w.
	 */
	public static final String _32042_MSG = "r";
    /**
     * 32043. MessageHandler for Local mode + locked and write
     */
	public static int _32043;
	public static final String _32043_MSG = "w";
    /**
     * 32051. working thread name. {0) Peer name
     */
	public static int _32051;
	/**
	 * Two slots: {0} precedes the literal .REPLY_QUEUE and {1} sits in brackets, e.g. "p1" and 2
	 * give "p1.REPLY_QUEUE[2]".
	 */
	public static final String _32051_MSG = "{0}.REPLY_QUEUE[{1}]";
    /**
     * 32061. shutdown task name
     */
	public static int _32061;
	/**
	 * One slot at the end, so "conn" gives "shutdown task for conn".
	 */
	public static final String _32061_MSG = "shutdown task for {0}";
    /**
     * 32071. MH's name
     */
	public static int _32071;
	/**
	 * {0} is glued to -MessageHandler and {1} fills the peer, e.g. "JMS-CLIENT" and "p" give
	 * "JMS-CLIENT-MessageHandler(peer=p)".
	 */
	public static final String _32071_MSG = "{0}-MessageHandler(peer={1})";
    /**
     * 32111.
     * Product name
     */
	public static int _32111;
	public static final String _32111_MSG = "Acme JEUS MQ";
    /**
     * 32121.
     * XAResource invocation onCompletion
     */
	public static int _32121;
	/**
	 * 32121 and 32122 are fixed call labels with no slots; the parentheses are literal text.
	 */
	public static final String _32121_MSG = "onCompletion()";
	/**
	 * 32122.
	 * JeusConsumer invocation onMessage
	 */
	public static int _32122;
	public static final String _32122_MSG = "onMessage()";
    /**
     * 32201.
     * simple sync request callback name
     **/
	public static int _32201;
	/**
	 * 32201, 32301, 32421 and 32461 share the text "SHUTDOWN {0}" but keep separate ids, so each
	 * caller picks its entry by number and changing one text leaves the others unchanged.
	 */
	public static final String _32201_MSG = "SHUTDOWN {0}";
	/**
	 * 32301.
	 * active threads for handling SMS in consumer
	 **/
	public static int _32301;
	public static final String _32301_MSG = "SHUTDOWN {0}";
    /**
     * 32421.
     * Unclosed JeusProducer
     */
	public static int _32421;
	public static final String _32421_MSG = "SHUTDOWN {0}";
    /**
     * 32461.
     * shutdown task for JeusSession
     */
	public static int _32461;
	public static final String _32461_MSG = "SHUTDOWN {0}";
    /**
     * 32611. JMSConnectionFactory of resourceadapter resource type
     */
	public static int _32611;
	/**
	 * Four slots filled in the order factory name, user name, password, type.
	 */
	public static final String _32611_MSG = "factory name={0}, user name={1}, password={2}, type={3}";
    /**
     * 32621.
     * constant representing class state
     */
	public static int _32621;
	/**
	 * 32621 to 32627 are seven fixed state names with no slots, from NONE through UNDEFINED.
	 */
	public static final String _32621_MSG = "NONE";
	public static int _32622;
	public static final String _32622_MSG = "INITIATED";
	public static int _32623;
	public static final String _32623_MSG = "STARTED";
	public static int _32624;
	public static final String _32624_MSG = "STOPPED";
	public static int _32625;
	public static final String _32625_MSG = "CLOSE_PREPARED";
	public static int _32626;
	public static final String _32626_MSG = "CLOSED";
	public static int _32627;
	public static final String _32627_MSG = "UNDEFINED";
    /**
     * 35001
     */
	public static int _35001;
	/**
	 * One slot at the end naming the type, e.g. "x" gives "invalid type connection factory x".
	 */
	public static final String _35001_MSG = "invalid type connection factory {0}";
    /**
     * 35011 DurableSubscription Human Readable Text
     */
	public static int _35011;
	/**
	 * Six slots: {0} to {3} are separated by single colons, a double colon precedes {4}, and {4}
	 * and {5} sit side by side with no separator, so any divider between them has to come from the
	 * arguments.
	 */
	public static final String _35011_MSG = "DurableSubscription[{0}:{1}:{2}:{3}::{4}{5}]";
	public static int _35012;
	/**
	 * Fixed sort-direction words with no slots.
	 */
	public static final String _35012_MSG = "ascending";
	public static int _35013;
	public static final String _35013_MSG = "descending";
    /**
     * 35021。{@link NoticeHandler}'s queue
     */
	public static int _35021;
	public static final String _35021_MSG = "JMS-ENDPOINT";
    /**
     * 35022
     */
	public static int _35022;
	public static final String _35022_MSG = "JMS-INTERNAL";
    /**
     * 35031。{@link NoticeHandler}'s queue
     */
	public static int _35031;
	public static final String _35031_MSG = "JEUSMQ_SOCKET_THREAD";
    /**
     * 35041。{@link NoticeHandler}'s name
     */
	public static int _35041;
	public static final String _35041_MSG = "Local";
    /**
     * 35042。{@link NoticeHandler}'s name
     */
	public static int _35042;
	public static final String _35042_MSG = "Remote";
    /**
     * 35043
     */
	public static int _35043;
	/**
	 * 35043 to 35050 are eight fixed status names with no slots, from NONE through COMPLETED.
	 */
	public static final String _35043_MSG = "NONE";
    /**
     * 35044
     */
	public static int _35044;
	public static final String _35044_MSG = "ARRIVED";
	/**
	 * 35045
	 */
	public static int _35045;
	public static final String _35045_MSG = "RECEIVED";
	public static int _35046;
	public static final String _35046_MSG = "RECEIVED_CONFIRM";
	public static int _35047;
	public static final String _35047_MSG = "TRANSMITTED";
	public static int _35048;
	public static final String _35048_MSG = "DISTRIBUTED";
	public static int _35049;
	public static final String _35049_MSG = "EXPIRED";
	public static int _35050;
	public static final String _35050_MSG = "COMPLETED";
    /**
     * 35061 SharedSubscription Human readable text
     */
	public static int _35061;
	public static final String _35061_MSG = "SharedSubscription";
	/**
	 * 35101。{@link  QuotaManagerSet}'s human readable name
	 */
	public static int _35101;
	/**
	 * Three slots: the name in brackets, then current and limit, e.g. "a", 5 and 10 give
	 * "QM[a],current:5,limit:10".
	 */
	public static final String _35101_MSG = "QM[{0}],current:{1},limit:{2}";
	/**
	 * 35121。Server pending message's status
	 */
	public static int _35121;
	/**
	 * Two slots, message id then status; 35201 holds the same text under its own id.
	 */
	public static final String _35121_MSG = "message-id={0},current-status={1}";
    /**
     * 35141
     */
	public static int _35141;
	public static final String _35141_MSG = "infinite";
    /**
     * 35142
     */
	public static int _35142;
	public static final String _35142_MSG = "NO-WAIT";
    /**
     * 35143
     */
	public static int _35143;
	/**
	 * Two slots inside the parentheses, id then expiration; 35141 and 35142 above are fixed words
	 * with no slots.
	 */
	public static final String _35143_MSG = "SYNC-REQUEST(id={0}, expiration={1})";
    /**
     * 35144
     */
	public static int _35144;
	/**
	 * {0} joins the prefix by a dash and {1} goes in parentheses after manager=, e.g. "q1" and "m"
	 * give "QUEUE-q1(manager=m)"; 35145 has the same shape.
	 */
	public static final String _35144_MSG = "QUEUE-{0}(manager={1})";
    /**
     * 35145
     */
	public static int _35145;
	public static final String _35145_MSG = "SHARED-SUBSCRIPTION-{0}(manager={1})";
    /**
     * 35151
     */
	public static int _35151;
	/**
	 * Two slots inside the parentheses: destination, then size.
	 */
	public static final String _35151_MSG = "SUBSCRIPTION-GROUP(destination={0}, size={1})";
    /**
     * 35171。Durable message's status
     */
	public static int _35171;
	/**
	 * Three slots in the order message id, durable subscription id, status.
	 */
	public static final String _35171_MSG = "message-id={0},durable-subscription-id={1},current-status={2}";
    /**
     * 35181。{@link TransactionManagerSet} human readable name
     */
	public static int _35181;
	/**
	 * Same three-slot shape as 35101, with managers in place of current: "a", 2 and 4 give
	 * "TM[a],managers:2,limit:4".
	 */
	public static final String _35181_MSG = "TM[{0}],managers:{1},limit:{2}";
    /**
     * 35201
     */
	public static int _35201;
	public static final String _35201_MSG = "message-id={0},current-status={1}";
	/**
	 * 35211
	 */
	public static int _35211;
	/**
	 * 35211 to 35217 are seven fixed status names with no slots; this set is separate from 35043
	 * to 35050 and has DISPATCHED, DELIVERED, DONE and UNKNOWN where that one has NONE,
	 * RECEIVED_CONFIRM, DISTRIBUTED, EXPIRED and COMPLETED.
	 */
	public static final String _35211_MSG = "ARRIVED";
	/**
	 * 35212
	 */
	public static int _35212;
	public static final String _35212_MSG = "RECEIVED";
	/**
	 * 35213
	 */
	public static int _35213;
	public static final String _35213_MSG = "TRANSMITTED";
	/**
	 * 35214
	 */
	public static int _35214;
	public static final String _35214_MSG = "DISPATCHED";
	/**
	 * 35215
	 */
	public static int _35215;
	public static final String _35215_MSG = "DELIVERED";
	/**
	 * 35216
	 */
	public static int _35216;
	public static final String _35216_MSG = "DONE";
	/**
	 * 35217
	 */
	public static int _35217;
	public static final String _35217_MSG = "UNKNOWN";
    /**
     * 35221。{@link InvalidTopicDurableSubscription} Human readable message
     */
	public static int _35221;
	/**
	 * Two slots in the order name, then clientID.
	 */
	public static final String _35221_MSG = "InvalidTopicDurableSubscription(name={0}, clientID={1})";
    /**
     * 35231。{@link BatchArrivedMessages} Human readable message
     */
	public static int _35231;
	/**
	 * Two slots in the order size, then manager.
	 */
	public static final String _35231_MSG = "BatchArrivedMessages(size={0}, manager={1})";
    /**
     * 35241。{@link JMSEngine} Human readable name
     */
	public static int _35241;
	public static final String _35241_MSG = "JMSEngine[{0}]";
    /**
     * 35251。{@link NoticeHandler.QueueEntry.JMSProducer} human readable name
     */
	public static int _35251;
	public static final String _35251_MSG = "StaleJMSProducer";
    /**
     * 35301
     */
	public static int _35301;
	/**
	 * One slot inside the brackets after the word server.
	 */
	public static final String _35301_MSG = "PersistenceStoreManager for server [{0}]";
    /**
     * 35311
     */
	public static int _35311;
	/**
	 * 35311 to 35371 all hold the same "{0}[size={1}]" text under seven ids, e.g. "store" and 12
	 * give "store[size=12]"; each can be changed alone.
	 */
	public static final String _35311_MSG = "{0}[size={1}]";
    /**
     * 35321
     */
	public static int _35321;
	public static final String _35321_MSG = "{0}[size={1}]";
    /**
     * 35331
     */
	public static int _35331;
	public static final String _35331_MSG = "{0}[size={1}]";
    /**
     * 35341
     */
	public static int _35341;
	public static final String _35341_MSG = "{0}[size={1}]";
    /**
     * 35351
     */
	public static int _35351;
	public static final String _35351_MSG = "{0}[size={1}]";
    /**
     * 35361
     */
	public static int _35361;
	public static final String _35361_MSG = "{0}[size={1}]";
    /**
     * 35371
     */
	public static int _35371;
	public static final String _35371_MSG = "{0}[size={1}]";
    /**
     * 36001。{@link DataChunk} human readable message
     */
	public static int _36001;
	/**
	 * {0} precedes a colon, and status and handler follow inside the brackets.
	 */
	public static final String _36001_MSG = "{0}:[status={1},handler={2}]";
    /**
     * 36011
     */
	public static int _36011;
	/**
	 * Two slots in the order buffer, then reference.
	 */
	public static final String _36011_MSG = "MessageContentHandler[buffer={0},reference={1}]";
    /**
     * 37001。{@link ConnectionFactoryInfoExchangeMessage.ConnectionFactoryInfo} human readable text.
     */
	public static int _37001;
	public static final String _37001_MSG = "ConnectionFactoryInfo[exportName={0},connectionFactoryReference={1}]";
    /**
     * 37011。{@link DestinationInfoExchangeMessage.DestinationInfo} human readable text.
     */
	public static int _37011;
	public static final String _37011_MSG = "DestinationInfo[exportName={0},destination={1}]";
    /**
     * 37021。{@link SubscriptionInfoExchangeMessage.SubscriptionInfo} human readable text.
     */
	public static int _37021;
	/**
	 * Seven slots in fixed order: clientId, subscName, topicName, selector, durable, shared,
	 * noLocal.
	 */
	public static final String _37021_MSG = "SubscriptionInfo[clientId={0},subscName={1},topicName={2},selector={3},durable={4},shared={5},noLocal={6}]";
    /**
     * 37031。Task to resolve pending received messages
     */
	public static int _37031;
	/**
	 * 37031 and 37041 are fixed task names with no slots.
	 */
	public static final String _37031_MSG = "Task for resolving Pending-Received-Messages";
    /**
     * 37041。Task to resolve pending transmitted messages
     */
	public static int _37041;
	public static final String _37041_MSG = "Task for resolving Pending-Transmitted-Messages";
    /**
     * 37051。{@link  jeus.jms.common.message.data.DataExchangeMessage.DataChunk} human readable text.
     */
	public static int _37051;
	/**
	 * {0} is a prefix, and the other three slots follow inside the brackets: selector, server,
	 * size.
	 */
	public static final String _37051_MSG = "{0}[selector={1},server={2},size={3}]";
	/**
	 * 37061。Data chunk human readable text
	 */
	public static int _37061;
	/**
	 * Same bracket shape as 37051, but the third and fourth slots are id and message.
	 */
	public static final String _37061_MSG = "{0}[selector={1},id={2},message={3}]";
    /**
     * 38001。{@link  jeus.jms.server.container.RecoveryJob} human readable message.
     */
	public static int _38001;
	/**
	 * Four slots in the order recoveree, failedTime, stage, recoverer.
	 */
	public static final String _38001_MSG = "RecoveryJob[recoveree={0},failedTime={1},stage={2},recoverer={3}]";
    /**
     * 38011
     */
	public static int _38011;
	/**
	 * 38011 to 38014 are the fixed labels Scope, Owner, Key and Value, with no slots.
	 */
	public static final String _38011_MSG = "Scope";
    /**
     * 38012
     */
	public static int _38012;
	public static final String _38012_MSG = "Owner";
	/**
	 * 38013
	 */
	public static int _38013;
	public static final String _38013_MSG = "Key";
    /**
     * 38014
     */
	public static int _38014;
	public static final String _38014_MSG = "Value";
    /**
     * 40001. DestinationThreashold's JMXMark key format
     */
	public static int _40001;
	/**
	 * Three slots, each after its own literal label: entry id, remote address, start time.
	 */
	public static final String _40001_MSG = "Entry id : {0}, Remote address : {1}, Start time : {2}";
    /**
     * 40011. DestinationThreashold's default type
     */
	public static int _40011;
	public static final String _40011_MSG = "not-set";
    /**
     * 40021. JMXClientInfo of connection
     */
	public static int _40021;
	/**
	 * The statistics entries from here on come in pairs: the lower number holds a short label or
	 * unit, the next a sentence describing the value, e.g. 40021 "connection" with 40022.
	 */
	public static final String _40021_MSG = "connection";
	public static int _40022;
	public static final String _40022_MSG = "the number of live connections for a client";
    /**
     * 40031. JMXEntryInfo for connection
     */
	public static int _40031;
	/**
	 * In this group the first text of each pair is a counter name rather than a unit:
	 * transactedSession, session, connectionConsumer.
	 */
	public static final String _40031_MSG = "transactedSession";
	public static int _40032;
	public static final String _40032_MSG = "the number of transacted sessions for a connection";
	public static int _40033;
	public static final String _40033_MSG = "session";
	public static int _40034;
	public static final String _40034_MSG = "the number of live sessions for a connection";
	public static int _40035;
	public static final String _40035_MSG = "connectionConsumer";
	public static int _40036;
	public static final String _40036_MSG = "the number of live connection consumers for a connection";
    /**
     * 40041. DestinationInfoHandler's JMXMark value field.
     */
	public static int _40041;
	/**
	 * 40041 to 40054 form seven label and description pairs; the first two use the units ea and
	 * bytes, and the last five all use message.
	 */
	public static final String _40041_MSG = "ea";
	public static int _40042;
	public static final String _40042_MSG = "the number of consumers";
	public static int _40043;
	public static final String _40043_MSG = "bytes";
	public static int _40044;
	public static final String _40044_MSG = "using bytes";
	public static int _40045;
	public static final String _40045_MSG = "message";
	public static int _40046;
	public static final String _40046_MSG = "the number of dispatched message";
	public static int _40047;
	public static final String _40047_MSG = "message";
	public static int _40048;
	public static final String _40048_MSG = "the number of moved message";
	public static int _40049;
	public static final String _40049_MSG = "message";
	public static int _40050;
	public static final String _40050_MSG = "the number of removed message";
	public static int _40051;
	public static final String _40051_MSG = "message";
	public static int _40052;
	public static final String _40052_MSG = "the number of poisoned message";
	public static int _40053;
	public static final String _40053_MSG = "message";
	public static int _40054;
	public static final String _40054_MSG = "the number of remaining message";
    /**
     * 40061. DestinationInfoHandler.arrival's JMXMark value
     */
	public static int _40061;
	/**
	 * Six pairs, 40061 to 40072; the first time unit is written as a word and the last as ms.
	 */
	public static final String _40061_MSG = "milisecond";
	public static int _40062;
	public static final String _40062_MSG = "time for sending messages";
	public static int _40063;
	public static final String _40063_MSG = "message";
	public static int _40064;
	public static final String _40064_MSG = "the number of pending message";
	public static int _40065;
	public static final String _40065_MSG = "message";
	public static int _40066;
	public static final String _40066_MSG = "the number of expired message";
	public static int _40067;
	public static final String _40067_MSG = "message";
	public static int _40068;
	public static final String _40068_MSG = "the number of exchanged message";
	public static int _40069;
	public static final String _40069_MSG = "message";
	public static int _40070;
	public static final String _40070_MSG = "the number of delivered message";
	public static int _40071;
	public static final String _40071_MSG = "ms";
	public static int _40072;
	public static final String _40072_MSG = "the time spent by a message before being delivered";
    /**
     * 40081. DestinationInfoHandler SubscriptionManager's JMXMark value field
     */
	public static int _40081;
	/**
	 * Six pairs, 40081 to 40092, whose units are subscription, message or ms.
	 */
	public static final String _40081_MSG = "subscription";
	public static int _40082;
	public static final String _40082_MSG = "the number of durable subscriptions";
	public static int _40083;
	public static final String _40083_MSG = "message";
	public static int _40084;
	public static final String _40084_MSG = "the number of expired message";
	public static int _40085;
	public static final String _40085_MSG = "message";
	public static int _40086;
	public static final String _40086_MSG = "the number of exchanged message";
	public static int _40087;
	public static final String _40087_MSG = "message";
	public static int _40088;
	public static final String _40088_MSG = "the number of pending message";
	public static int _40089;
	public static final String _40089_MSG = "ms";
	public static int _40090;
	public static final String _40090_MSG = "the time spent by a message before being delivered";
	public static int _40091;
	public static final String _40091_MSG = "ms";
	public static int _40092;
	public static final String _40092_MSG = "time for sending messages";
    /**
     * 40093. JMXClientInfo of connection
     */
	public static int _40093;
	/**
	 * Three pairs counting committed, rolled-back and all transactions, each with the unit
	 * transaction.
	 */
	public static final String _40093_MSG = "transaction";
	public static int _40094;
	public static final String _40094_MSG = "the number of committed transactions for a client";
	public static int _40095;
	public static final String _40095_MSG = "transaction";
	public static int _40096;
	public static final String _40096_MSG = "the number of roll-back transactions for a client";
	public static int _40097;
	public static final String _40097_MSG = "transaction";
	public static int _40098;
	public static final String _40098_MSG = "the number of all transactions for a client";
    /**
     * 40101。{@link QueueEntry.QueueStatsInfo} human readable text.
     */
	public static int _40101;
	/**
	 * Seven slots: three arrival values, three completion values, then the pending count; the
	 * labels are literal text, so output shows them exactly as written here.
	 */
	public static final String _40101_MSG = "QueueStatsInfo[arrivalCount={0},arraivlStartTime={1},arrivalLastTime={2},completionCount={3},completionStartTime={4},compeltionLastTime={5},pendindCount={6}]";
    /**
     * 41001。{@link jeus.transaction.jxa.XATransaction} human readable text.
     */
	public static int _41001;
	/**
	 * Three slots in the order id, status, gtid-hash-code.
	 */
	public static final String _41001_MSG = "id={0}, status={1}, gtid-hash-code={2}";
    /**
     * 41011。{@link jeus.transaction.jxa.XATransaction}의 상태
     */
	public static int _41011;
	/**
	 * 41011 to 41017 are seven fixed transaction state names with no slots, from STARTED through
	 * UNDEFINED.
	 */
	public static final String _41011_MSG = "STARTED";
	/**
	 * 41012。{@link jeus.transaction.jxa.XATransaction}의 상태
	 */
	public static int _41012;
	public static final String _41012_MSG = "ENDED";
	/**
	 * 41013。{@link jeus.transaction.jxa.XATransaction}의 상태
	 */
	public static int _41013;
	public static final String _41013_MSG = "PREPARED";
	/**
	 * 41014。{@link jeus.transaction.jxa.XATransaction}의 상태
	 */
	public static int _41014;
	public static final String _41014_MSG = "COMMITTED";
	/**
	 * 41015。{@link jeus.transaction.jxa.XATransaction}의 상태
	 */
	public static int _41015;
	public static final String _41015_MSG = "ROLLEDBACK";
	/**
	 * 41016。{@link jeus.transaction.jxa.XATransaction}의 상태
	 */
	public static int _41016;
	public static final String _41016_MSG = "DONE";
	/**
	 * 41017。{@link jeus.transaction.jxa.XATransaction}의 상태
	 */
	public static int _41017;
	public static final String _41017_MSG = "UNDEFINED";
    /**
     * 41021。{@link jeus.jms.common.tx.jxa.JMSTransactionPhase.XAProductionPhase}의 human readable text.
     */
	public static int _41021;
	/**
	 * 41021 and 41031 each take one key slot after the colon, while 41041 has no slot and 41051
	 * has two labelled ones.
	 */
	public static final String _41021_MSG = "XAProductionKey:{0}";
    /**
     * 41031。{@link jeus.jms.common.tx.jxa.JMSTransactionPhase.XAQueueConsumptionPhase}의 human readable text.
     */
	public static int _41031;
	public static final String _41031_MSG = "XAQueueConsumptionKey:{0}";
    /**
     * 41041。{@link jeus.jms.common.tx.jxa.JMSTransactionPhase.XATopicConsumptionPhase}의 human readable text.
     */
	public static int _41041;
	public static final String _41041_MSG = "XATopicConsumptionKey";
    /**
     * 41051。{@link jeus.jms.common.tx.jxa.JMSTransactionPhase.XATopicDurableConsumptionPhase}의 human readable text.
     */
	public static int _41051;
	/**
	 * Two slots in the order server message id, then durable subscription id.
	 */
	public static final String _41051_MSG = "XATopicDurableConsumptionKey: server-message-id={0}, durable-subscription-id={1}";
}
