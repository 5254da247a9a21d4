package jeus.jms.server.availability.message;

/**
 * Outcome carried by ResultMessage and FailoverResultMessage.
 */
public enum Result {
	DOING, DONE, FAILED, RETRY
}
