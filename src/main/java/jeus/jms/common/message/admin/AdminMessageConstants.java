/*
 * Maps an admin operation byte to a readable name for AdminMessage.toString and for error texts.
 * Codes not listed come back as OP(n), so 3 gives "OP(3)".
 */
package jeus.jms.common.message.admin;

/**
 * Names of the admin operations, for logs and error texts.
 */
public class AdminMessageConstants {

	public static String getAdminMessageName(byte operationID) {
		switch (operationID) {
		// Negative codes are the public operations that AdminMessage.isPublic accepts.
		case -49:
			return "SUSPEND_CONSUMER";
		case -3:
			return "CLEANUP_DURABLE_SUBSCRIBER";
		case -2:
			return "CLEANUP_QUEUE";
		case 0:
			return "REPLY";
		case 1:
			return "LINKED";
		case 4:
			return "START";
		case 5:
			return "STOP";
		case 6:
			return "CLOSE";
		case 7:
			return "UNSUBSCRIBE";
		case 8:
			return "CREATE_CONNECTION";
		case 9:
			return "CREATE_SESSION";
		case 10:
			return "CREATE_PRODUCER";
		case 11:
			return "CREATE_CONSUMER";
		case 12:
			return "CREATE_DURABLE_CONSUMER";
		case 13:
			return "CREATE_ENTRY";
		case 15:
			return "CREATE_CONTEXT";
		case 16:
			return "CREATE_ENTRY_REPLY";
		case 17:
			return "CREATE_DESTINATION";
		case 22:
			return "BROWSE_QUEUE";
		case 23:
			return "BROWSE_MESSAGE";
		case 24:
			return "SET_CLIENT_ID";
		case 27:
			return "DELIVER_PENDING_RESPONSES";
		case 32:
			return "SYNC_REQUEST";
		case 33:
			return "ASYNC_REQUEST";
		case 48:
		// The pairs 48/64, 49/65, 50/66 and 51/67 each share one name, so the logged name alone
		// does not tell the two codes apart.
		case 64:
			return "RETURN_BACK";
		case 49:
		case 65:
			return "POISONED";
		case 50:
		case 66:
			return "ACKNOWLEDGE";
		case 51:
		case 67:
			return "RECOVER";
		case 81:
			return "LOCAL_COMMIT";
		case 82:
			return "LOCAL_ROLLBACK";
		case 96:
			return "XA_START";
		case 97:
			return "XA_END";
		case 98:
			return "XA_PREPARE";
		case 99:
			return "XA_COMMIT";
		case 100:
			return "XA_ROLLBACK";
		case 101:
			return "XA_FORGET";
		case 102:
			return "XA_RECOVER";
		case 113:
			return "SWITCHOVER";
		case 114:
			return "WAIT_FOR_COMPLETION";
		default:
			return "OP(" + operationID + ")";
		}
	}
}
