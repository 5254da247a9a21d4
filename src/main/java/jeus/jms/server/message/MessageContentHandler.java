package jeus.jms.server.message;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.Reference;

import jeus.io.buffer.Buffer;
import jeus.io.buffer.BufferInputStream;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.store.MessageStoreReference;

/**
 * local, remote, recover 용 Message 가 본문 데이터에 대해 수행하기 위한 기능들을 구현하고 있는 추상 클래스이다.
 * <p>
 * 이 클래스는 LocalMessageContentHandler, RemoteMessageContentHandler, RecoveredMessageContentHandler
 * implementation 들이 본문 (물리적인 데이터)를 사용하는 처리를 수행하고 있다.
 * 또한, message store 와의 연동이 편리하도록 메소드를 제공하고 있다.
 */
abstract class MessageContentHandler {
    /**
     * Soft or weak reference set by softenContent or weakenContent. The collector may clear it at
     * any time, so get can return null.
     */
    protected Reference<Buffer> byteContentRef;

    /**
     * Set once the content is stored. Soften and weaken do nothing without it, because the store
     * is the only way to read the content back.
     */
    protected MessageStoreReference storeRef;

    protected int length;

    public abstract void init(ServerMessage container) throws IOException;

    /**
     * Buffer 를 만들기 위해 내부 객체를 가지고 있거나 읽어들이는 (본문 데이터) 등의 수행을 한다.
     *
     * @param container server message object 로 본문 데이터가 존재하는 container
     * @throws IOException buffer 생성이나 본문 데이터 reading 등 수행이 실패한 경우
     */
    public abstract void reconstructBuffer(ServerMessage container) throws IOException;

    public void setStoreReference(MessageStoreReference reference) {
        storeRef = reference;
    }

    public MessageStoreReference getStoreReference() {
        return storeRef;
    }

    public abstract void softenContent(boolean exceedHighMark);

    public abstract void weakenContent();

    /**
     * Tries the soft or weak reference first, then the subclass's own buffer or object. Throws
     * IOException if neither yields a buffer.
     */
    public final Buffer getContentForStore() throws IOException {
        Buffer buffer = getContentFromReference();

        if (buffer == null) {
            buffer = getContentFromObject();
        }

        if (buffer != null) {
            return buffer;
        }

        throw new IOException("Message data for store is missing");
    }

    protected abstract Buffer getContentAsBuffer() throws IOException;

    /**
     * 메시지를 다른 Destination 으로 옮기기 위해 메시지 header + body 를 다시 작성한다.
     *
     * @param message            기존 메시지로 본 객체가 소유하고 있어야 하는 메시지
     * @param destinationManager 목적지의 DestinationManager
     * @throws IOException 본문 데이터가 없거나 메시지를 다시 작성하는 중 오류가 발생한 경우
     */
    public abstract void updateContent(ServerMessage message, DestinationManager destinationManager) throws IOException;

    public DataInput getContentDataInput() throws IOException {
        // The shown sources all return duplicates, so reading from the stream does not move the
        // handler's own buffer.
        Buffer buffer = getContentForStore();
        return new DataInputStream(new BufferInputStream(buffer));
    }

    protected abstract Buffer getContentFromObject() throws IOException;

    /**
     * Same order as getContentForStore; only the error message differs.
     */
    public Buffer getContentForRemote() throws IOException {
        Buffer content = getContentFromReference();
        if (content != null) {
            return content;
        }

        content = getContentFromObject();
        if (content != null) {
            return content;
        }

        throw new IOException("Message data for remote is missing.");
    }

    /**
     * Returns a duplicate so callers can read without moving the referenced buffer. Returns null
     * when there is no reference or it has been cleared.
     */
    Buffer getContentFromReference() {
        if (byteContentRef != null) {
            Buffer buffer = byteContentRef.get();
            if (buffer != null) {
                return buffer.duplicate();
            }
        }

        return null;
    }

    ClientMessage getContentForLocal(MetaHeader metaHeader) throws IOException {
        return getContentForLocalFromSource(metaHeader);
    }

    protected abstract ClientMessage getContentForLocalFromSource(MetaHeader metaHeader) throws IOException;

    public int getLength() {
        return length;
    }

    public abstract MessageContentHandler getShallowCopy();

    /**
     * Drops the reference before the subclass cleanup. storeRef and length are kept.
     */
    public final void clear() {
        byteContentRef = null;

        clearInternal();
    }

    protected abstract void clearInternal();
}
