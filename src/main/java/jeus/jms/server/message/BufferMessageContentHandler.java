package jeus.jms.server.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.io.buffer.Buffer;
import jeus.io.buffer.BufferInputStream;
import jeus.io.buffer.BufferOutputStream;
import jeus.jms.client.message.ClientMessageFactory;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.server.manager.DestinationManager;
import jeus.util.ScheduleTask;
import jeus.util.ScheduledExecutor;

/**
 * 본문 데이터를 Buffer 형태로 가지는 메시지에 대한 공통 사항을 처리한다.
 */
abstract class BufferMessageContentHandler extends MessageContentHandler {
    /**
     * Used as both the initial delay and the interval when the monitor is scheduled.
     */
    private static final long MONITOR_PERIOD = 10000L;

    /**
     * Shared by all handlers. Every soft and weak content reference created below is registered
     * with this queue.
     */
    private static final ReferenceQueue<Buffer> referenceQueue = new ReferenceQueue<Buffer>();

    /**
     * True once the monitor is scheduled. compareAndSet lets only one caller schedule it, and it
     * keeps running at a fixed rate from then on.
     */
    private static final AtomicBoolean monitoring = new AtomicBoolean();

    /**
     * Drains the queue until it is empty, on every run of its fixed rate.
     */
    private static final ScheduleTask monitor = new ScheduleTask() {
        @Override
        public void run() {
            while (true) {
                Reference<? extends Buffer> reference = referenceQueue.poll();
                if (reference == null) {
                    return;
                }

                // Null when the referent has already been collected.
                Buffer buffer = reference.get();
                if (buffer != null) {
                    // 큐에서 꺼낸 참조의 Buffer 를 해제한다.
                    buffer.free();
                }
            }
        }
    };

    /**
     * 본문 데이터 Buffer.
     */
    protected Buffer buffer;

    @Override
    public void softenContent(boolean exceedHighMark) {
        if (storeRef == null) {
            return;
        }

        if (exceedHighMark) {
            byteContentRef = null;
        } else {
            if (buffer != null) {
                byteContentRef = new SoftReference<Buffer>(buffer, referenceQueue);

                if (monitoring.compareAndSet(false, true)) {
                    // referenceQueue 에 enqueue 된 reference 를 monitor 가 주기적으로 polling 하여
                    // 해당 Buffer 를 해제한다.
                    ScheduledExecutor.getInstance().scheduleAtFixedRate(monitor, MONITOR_PERIOD, MONITOR_PERIOD);
                }
            }
        }
        buffer = null;
    }

    @Override
    public void weakenContent() {
        if (storeRef == null) {
            return;
        }

        // Prefers the strong buffer, then whatever the existing reference still holds, so content
        // that was softened earlier can be weakened further.
        Buffer bufferToWeaken = null;
        if (buffer != null) {
            bufferToWeaken = buffer;
        } else if (byteContentRef != null) {
            bufferToWeaken = byteContentRef.get();
        }

        // If nothing is reachable, the state is left unchanged.
        if (bufferToWeaken != null) {
            byteContentRef = new WeakReference<Buffer>(bufferToWeaken, referenceQueue);

            if (monitoring.compareAndSet(false, true)) {
                ScheduledExecutor.getInstance().scheduleAtFixedRate(monitor, MONITOR_PERIOD, MONITOR_PERIOD);
            }
            buffer = null;
        }
    }

    /**
     * 저장, 전달 등의 목적으로 메시지 몸체(Buffer)를 획득한다.
     *
     * @return buffer 의 duplicate 를 반환한다.
     * @throws IOException 본문 데이터가 없는 경우 예외가 발생한다.
     */
    @Override
    protected Buffer getContentAsBuffer() throws IOException {
        // Lookup order is strong buffer, then the soft or weak reference, then the store. The
        // result is cached in buffer and held strongly again until the next soften or weaken. A
        // duplicate is returned so reads by the caller do not move this buffer's position.
        if (buffer == null && byteContentRef != null) {
            buffer = byteContentRef.get();
        }

        if (buffer == null && storeRef != null) {
            buffer = storeRef.getContent();
        }

        if (buffer == null) {
            throw new IOException("Message data is missing.");
        }

        return buffer.duplicate();
    }

    /**
     * 다른 destination 으로 옮기기 위해 메시지의 본문 데이터를 갱신한다.
     */
    @Override
    public void updateContent(ServerMessage message, DestinationManager destinationManager) throws IOException {
        // The header is rewritten for the new destination and the body is copied as is.
        Buffer oldBuffer = getContentAsBuffer();
        oldBuffer.rewind();

        DestinationIdentity oldDestination = message.getDestinationManager().getDestination();
        DestinationIdentity newDestination = destinationManager.getDestination();
        // Example: broker "b1" to "broker2" is +5 and queue "q" to "queue" is +4, so the diff is
        // 9. A 40-byte header with a 100-byte body becomes a 149-byte buffer with a 49-byte
        // header.
        int diffOfDestNameLength = newDestination.getBrokerName().length() - oldDestination.getBrokerName()
                .length() +
                (newDestination.getLocalName().length() - oldDestination.getLocalName().length());

        // The new ID, persisted flag and manager are set before writeHeader so the rewritten
        // header carries them.
        message.setId(destinationManager.createUniqueID());
        message.setPersisted(false);
        message.setDestinationManager(destinationManager);

        if (diffOfDestNameLength != 0) {
            // Destination 이름 길이가 달라 header 길이가 바뀌므로 새 buffer 에 다시 작성한다.

            int headerLength = message.getHeaderLength();
            if (headerLength > 0) {
                oldBuffer.position(headerLength);
            } else {
                BufferInputStream in = new BufferInputStream(oldBuffer);
                new ServerMessage(message.getMetaHeader()).readHeader(new DataInputStream(in));
                headerLength = oldBuffer.position();
                in.close();
            }

            int newMessageLength = headerLength + diffOfDestNameLength + oldBuffer.remaining();
            BufferOutputStream out = new BufferOutputStream(newMessageLength);

            message.writeHeader(new DataOutputStream(out));

            out.write(oldBuffer);

            message.setHeaderLength(headerLength + diffOfDestNameLength);

            oldBuffer = out.getBuffer();
            oldBuffer.flip();
        } else {
            // A header of the same length is written over the old one, then the buffer is rewound
            // for reading.
            oldBuffer = buffer;
            oldBuffer.rewind();
            BufferOutputStream out = new BufferOutputStream(oldBuffer);
            message.writeHeader(new DataOutputStream(out));
            oldBuffer.rewind();
        }

        // 기존 buffer 자원은 free 가 반드시 필요하다.
        if (buffer != null && buffer != oldBuffer) {
            buffer.free();
        }
        buffer = oldBuffer;
        length = oldBuffer.limit();

        // 갱신된 본문은 아직 저장되지 않았으므로 저장소 참조를 끊는다.
        storeRef = null;
    }

    /**
     * local 수신자 전달용 메시지의 본문 데이터를 만들어 반환한다.
     */
    @Override
    protected ClientMessage getContentForLocalFromSource(MetaHeader header) throws IOException {
        // The buffer is freed once the client message has been built. This is in finally, so it
        // also happens when parsing fails.
        Buffer buffer = getContentForRemote();

        BufferInputStream stream = new BufferInputStream(buffer);
        try {
            return ClientMessageFactory.createUserMessage(header, new DataInputStream(stream));
        } finally {
            stream.close();
            buffer.free();
        }
    }

    /**
     * Copies references, not content: both handlers then point to the same buffer and the same
     * store reference.
     */
    protected void shallowCopy(BufferMessageContentHandler newHandler) {
        newHandler.byteContentRef = byteContentRef;
        newHandler.storeRef = storeRef;
        newHandler.length = length;
        newHandler.buffer = buffer;
    }
}
