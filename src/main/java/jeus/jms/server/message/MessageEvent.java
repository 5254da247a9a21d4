package jeus.jms.server.message;

/**
 * Life-cycle events of a server message. ServerMessage.onMessageEvent handles the scheduling and
 * recovery ones itself and hands the rest to its destination manager.
 */
public enum MessageEvent {
    ARRIVED,
    RECEIVED,
    TRANSMITTED,
    UOW_GATHERED,
    DISTRIBUTED,
    UNDISTRIBUTED,
    LOCAL_UNDISTRIBUTED,
    COMPLETED,
    POISONED,
    REMOVED,
    RECOVERY_REMOVED,
    SCHEDULING,
    SCHEDULED,
    EXPIRED,
    EXPIRED_BY_SCHEDULER
}
