package jeus.jms.server.message;

import jeus.util.ScheduleTask;

/**
 * Raises one event on a message when it runs, either from the scheduler (expiration, scheduled
 * delivery) or from an executor (removal).
 */
public class MessageEventTask extends ScheduleTask {
    private final ServerMessage message;
    private final MessageEvent event;

    public MessageEventTask(ServerMessage message, MessageEvent event) {
        this.message = message;
        this.event = event;
    }

    @Override
    public void run() {
        message.onMessageEvent(event);
    }

    @Override
    public String toString() {
        return event + " task for " + message;
    }
}
