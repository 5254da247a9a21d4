/*
 * Handles the body of a message that arrived as a Buffer. The handler holds a duplicate of that
 * Buffer from construction, so init and reconstructBuffer have nothing to build. It falls back to
 * the store reference only after softening or weakening has dropped buffer.
 */
package jeus.jms.server.message;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.jms.common.util.Utility;

/**
 * 원격에서 전송된 메시지의 본문 데이터를 처리한다.
 * 즉, Buffer 로만 이루어진 메시지 본문 데이터를 갖는다.
 */
class RemoteMessageContentHandler extends BufferMessageContentHandler {


    /**
     * length is the number of bytes remaining in the passed buffer at construction.
     */
    public RemoteMessageContentHandler(Buffer buffer) {
        this.buffer = buffer.duplicate();
        length = buffer.remaining();
    }

    private RemoteMessageContentHandler() {
    }

    @Override
    public void init(ServerMessage container) throws IOException {
        // do nothing
    }

    @Override
    public void reconstructBuffer(ServerMessage container) throws IOException {
        // do nothing

    }

    @Override
    public Buffer getContentFromObject() throws IOException {
        // Hands out buffer.duplicate() rather than the held buffer object itself.
        if (buffer != null) {
            return buffer.duplicate();    // 기존 사용하던 buffer 를 사용한다.
        } else if (storeRef != null) {
            buffer = storeRef.getContent();
            return buffer.duplicate();
        } else {
            return null;
        }
    }

    @Override
    public RemoteMessageContentHandler getShallowCopy() {
        // The private constructor skips the duplicate step, because shallowCopy assigns buffer
        // directly.
        RemoteMessageContentHandler newHandler = new RemoteMessageContentHandler();
        shallowCopy(newHandler);

        return newHandler;
    }

    @Override
    protected void clearInternal() {
        // After this, getContentFromObject can reload only through storeRef.
        if (buffer != null) {
            buffer.free();
            buffer = null;
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("RemoteMessageContentHandle[buffer=");
        buf.append(buffer == null ? "null" : Utility.getDump(buffer, true));
        buf.append(", reference=");
        buf.append(byteContentRef);
        buf.append("]");
        return buf.toString();
    }
}
