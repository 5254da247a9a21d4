package jeus.jms.server.message;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MessageFactory;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.server.store.MessageStoreReference;

/**
 * 메시지 본문 데이터를 Client 메시지 객체로 유지하는 메시지에 대한 처리를 수행한다.
 */
class LocalMessageContentHandler extends BufferMessageContentHandler {
    /**
     * Held from construction until init serializes it. It is cleared after init and once the
     * content is stored.
     */
    private ClientMessage message;

    public LocalMessageContentHandler(ClientMessage message) {
        this.message = message;
    }

    @Override
    public void init(ServerMessage container) throws IOException {
        // Already serialized: the AMQP receiver inits the message before its producer does.
        if (message == null)
            return;
        buffer = MessageFactory.serializeForWrite(message);

        // write 가 끝나도 Buffer 가 자동으로 해제되지 않도록 한다.
        buffer.setFreeOnWriteDone(false);
        // Taken before any read, so it covers the whole serialized message.
        length = buffer.remaining();
        message = null;
    }

    @Override
    public void reconstructBuffer(ServerMessage container) throws IOException {
        // nothing to do because a content has client message object
    }

    @Override
    public void setStoreReference(MessageStoreReference reference) {
        super.setStoreReference(reference);
        // Once stored, the store can supply the content, so the client message is no longer
        // needed.
        message = null;
    }

    @Override
    public Buffer getContentFromObject() throws IOException {
        // Tries the buffer, then the store, then the message. Returns null only when all three are
        // gone, and getContentForStore turns that into an IOException.
        if (buffer != null) {
            return buffer.duplicate();
        } else if (storeRef != null) {
            // 이미 저장되었다면 저장소에 의한 buffer 를 사용한다.
            buffer = storeRef.getContent();
            return buffer.duplicate();
        } else if (message != null) {
            // 담겨져 있는 하나의 메시지로부터 buffer 를 얻는다.
            buffer = MessageFactory.serializeForWrite(message);
            return buffer.duplicate();
        } else {
            return null;
        }
    }

    /**
     * local 수신자 전달용 메시지의 본문 데이터를 만들어 반환한다.
     * user message 를 포함하고 있으면 그 복제본을 사용한다.
     */
    @Override
    protected final ClientMessage getContentForLocalFromSource(MetaHeader header) throws IOException {
        // While the message is still held, a clone gets the caller's header so the kept message is
        // not changed. Otherwise the message is decoded from the buffer.
        ClientMessage userMsg = (message != null) ? message : null;

        if (userMsg != null) {
            ClientMessage msg = (ClientMessage) userMsg.clone();
            msg.getMetaHeader().copyFrom(header);
            return msg;
        }

        return super.getContentForLocalFromSource(header);
    }

    @Override
    public LocalMessageContentHandler getShallowCopy() {
        // Also passes the current message reference, which may be null.
        LocalMessageContentHandler handler = new LocalMessageContentHandler(message);
        shallowCopy(handler);

        return handler;
    }

    @Override
    protected void clearInternal() {
        // Frees the buffer and clears the field so that a later clear does not free it again.
        message = null;

        if (buffer != null) {
            buffer.free();
            buffer = null;
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("LocalMessageContentHandle[message=");
        buf.append(message == null ? "null" : message.dumpString());
        buf.append(", reference=");
        buf.append(byteContentRef);
        buf.append("]");
        return buf.toString();
    }
}
