/*
 * Handles the body of a message recovered from the store. It starts with only a store reference
 * and a length, and loads the Buffer from the store when reconstructBuffer or getContentFromObject
 * first needs it.
 */
package jeus.jms.server.message;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.jms.server.store.MessageStoreReference;

/**
 * 저장소로부터 복구된 메시지의 본문 데이터를 처리한다.
 */
class RecoveredMessageContentHandler extends BufferMessageContentHandler {

    /**
     * Length comes from the caller, since no content is read at construction.
     */
    public RecoveredMessageContentHandler(MessageStoreReference storeRef, int length) {
        this.storeRef = storeRef;
        this.length = length;
    }

    private RecoveredMessageContentHandler() {
    }

    @Override
    public void init(ServerMessage container) throws IOException {
        // do nothing
    }

    @Override
    public void reconstructBuffer(ServerMessage container) throws IOException {
        // Without a store reference, buffer keeps whatever it held before.
        if (storeRef != null) {
            buffer = storeRef.getContent();
        }
    }

    @Override
    public Buffer getContentFromObject() throws IOException {
        if (buffer != null) {
            return buffer.duplicate();    // 기존 저장소에 의해 만들어진 buffer 를 사용한다.
        } else if (storeRef != null) {
            buffer = storeRef.getContent();
            return buffer.duplicate();
        } else {
            return null;
        }
    }

    @Override
    public RecoveredMessageContentHandler getShallowCopy() {
        // The private constructor is used only here; shallowCopy then shares the same buffer,
        // store reference and byte reference with the copy.
        RecoveredMessageContentHandler newHandler = new RecoveredMessageContentHandler();
        shallowCopy(newHandler);

        return newHandler;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("RecoveredMessageContentHandle[reference=");
        buf.append(storeRef);
        buf.append("]");
        return buf.toString();
    }

    @Override
    protected void clearInternal() {
        // Frees the loaded buffer; clear has already dropped the byte reference before calling
        // this.
        if (buffer != null) {
            buffer.free();
            buffer = null;
        }
    }
}
