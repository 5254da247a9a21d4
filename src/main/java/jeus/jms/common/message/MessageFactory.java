/*
 * Turns message objects into buffers for sending and rebuilds admin messages from received bytes.
 * The serializeForWrite overloads write a message's external form into a BufferOutputStream and
 * return the buffer after flip(); the initial capacity depends on whether the message is an admin,
 * batched or user message. The chunked variants first write the message's MetaHeader and then the
 * message itself, and afterwards patch the body length into the header, so the header records how
 * many bytes follow it. On the reading side, createAdminMessage reads a MetaHeader, then one
 * opcode byte, then builds the matching AdminMessage subclass and lets it read its own body. A
 * writer must therefore emit these three parts in exactly this order.
 */
package jeus.jms.common.message;

import jeus.jms.ISerializable;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.buffer.BufferOutputStream;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.BrowseQueueMessage;
import jeus.jms.common.message.admin.CheckHealthMessage;
import jeus.jms.common.message.admin.CleanUpDurableSubscriberMessage;
import jeus.jms.common.message.admin.CleanUpQueueMessage;
import jeus.jms.common.message.admin.ClientFacilityStatusMessage;
import jeus.jms.common.message.admin.CreateConnectionMessage;
import jeus.jms.common.message.admin.CreateConsumerMessage;
import jeus.jms.common.message.admin.CreateDestinationMessage;
import jeus.jms.common.message.admin.CreateEntryMessage;
import jeus.jms.common.message.admin.CreateProducerMessage;
import jeus.jms.common.message.admin.CreateSessionMessage;
import jeus.jms.common.message.admin.DeliverPendingResponsesMessage;
import jeus.jms.common.message.admin.DispatchControlMessage;
import jeus.jms.common.message.admin.GlobalTransactionMessage;
import jeus.jms.common.message.admin.GlobalTransactionRecoverMessage;
import jeus.jms.common.message.admin.MessageManagementMessage;
import jeus.jms.common.message.admin.MultipleMessageHandleEvent;
import jeus.jms.common.message.admin.RequestMessageBrowseMessage;
import jeus.jms.common.message.admin.SetClientIDMessage;
import jeus.jms.common.message.admin.SingleMessageHandleEvent;
import jeus.jms.common.message.admin.SwitchoverMessage;
import jeus.jms.common.message.admin.SyncMessageRequestMessage;
import jeus.jms.common.message.admin.CreateContextMessage;
import jeus.jms.common.message.admin.UnsubscribeMessage;
import jeus.jms.extension.grouping.AskMessageGroupFragmentMessage;
import jeus.jms.extension.grouping.MessageGroupExistenceReplyMessage;
import jeus.jms.extension.grouping.QueryMessageGroupExistenceMessage;
import jeus.jms.extension.ordering.GlobalOrderTransmitDemandMessage;
import jeus.jms.extension.ordering.QueryGlobalOrderStatusMessage;
import jeus.jms.extension.ordering.ReplyGlobalOrderStatusMessage;
import jeus.jms.extension.ordering.SyncVectorClockMessage;
import jeus.jms.server.availability.message.AskSyncCacheMessage;
import jeus.jms.server.availability.message.CheckStatusMessage;
import jeus.jms.server.availability.message.DecideCacheWriteMessage;
import jeus.jms.server.availability.message.FailoverResultMessage;
import jeus.jms.server.availability.message.InformEntryReadyMessage;
import jeus.jms.server.availability.message.MasterCallMessage;
import jeus.jms.server.availability.message.NotifyServerBootMessage;
import jeus.jms.server.availability.message.PrepareCacheWriteMessage;
import jeus.jms.server.availability.message.ReplyStatusMessage;
import jeus.jms.server.availability.message.ReportErrorMessage;
import jeus.jms.server.availability.message.RequestCacheWriteMessage;
import jeus.jms.server.availability.message.ResultMessage;
import jeus.jms.server.availability.message.SyncCacheMessage;
import jeus.jms.server.cluster.facility.message.BrowseMessageOnClusterMessage;
import jeus.jms.server.cluster.facility.message.BrowseQueueOnClusterMessage;
import jeus.jms.server.cluster.facility.message.ClientIdAddRemoveMessage;
import jeus.jms.server.cluster.facility.message.ClientIdSyncCacheMessage;
import jeus.jms.server.cluster.facility.message.ClusterTargetStatusQueryMessage;
import jeus.jms.server.cluster.facility.message.ReplyMessage;
import jeus.jms.server.cluster.facility.message.SharedSubscriptionUnsubscribeMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionInfoSyncCacheMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionReplyMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionRequestMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionStatusUpdateMessage;
import jeus.jms.server.cluster.facility.message.TransmitAskReplyMessage;
import jeus.jms.server.cluster.facility.message.TransmitAsyncMessage;
import jeus.jms.server.cluster.facility.message.TransmitConfirmMessage;
import jeus.jms.server.cluster.facility.message.TransmitDemandMessage;
import jeus.jms.server.cluster.facility.message.TransmitReplyMessage;
import jeus.jms.server.cluster.facility.message.TransmitRequestMessage;

/**
 * This class can create (read) a message container, and create a buffer instance that contains the message contents to
 * write.
 * 
 */
public abstract class MessageFactory {

    /**
     * Initial capacities handed to BufferOutputStream or Buffer.allocateDirect, chosen by message
     * kind. Admin messages take precedence over the batched check, so an admin message that is
     * also batched still starts at 128. A non-admin batched message starts at 512, and any other
     * message starts at 1024.
     */
    public static final int ADMIN_MESSAGE_BUFFER = 128;
    public static final int USER_MESSAGE_BUFFER = 1024;
    public static final int BATCH_MESSAGE_BUFFER = 512;

    /**
     * Subclasses read one message container from the stream. MessageGroupMessageImpl.unmarshal
     * calls this once per member on a shared stream, so an implementation must consume exactly one
     * message and leave the stream at the start of the next one.
     */
    public abstract MessageContainer createMessage(DataInput in) throws IOException;

    // ----------------------------------------------------------------------//
    // Serialization Services
    // ----------------------------------------------------------------------//

    public static Buffer serializeForWrite(ISerializable target, int initial) throws IOException {
        // The true flag is fixed for this overload, whatever the caller's message kind. The int
        // only sets the starting capacity.
        BufferOutputStream out = new BufferOutputStream(initial, true);
        DataOutputStream dataOutput = new DataOutputStream(out);
        try {
            target.writeExternal(dataOutput);
            // The buffer is taken from the stream only after writeExternal has finished. It is
            // switched with flip() before return, so the caller reads the written bytes rather
            // than writing after them.
            Buffer buffer = out.getBuffer();
            buffer.flip();
            return buffer;
        } finally {
            // The DataOutputStream is closed in finally, so it is closed even when writeExternal
            // throws. In that case the exception propagates and no buffer is returned.
            dataOutput.close();
        }
    }
    
    /**
     * Writes into a caller-supplied buffer instead of allocating one by size. This is the path
     * used when a direct buffer from Buffer.allocateDirect is wanted.
     */
    public static Buffer serializeForWrite(ISerializable target, Buffer initbuffer) throws IOException {
        BufferOutputStream out = new BufferOutputStream(initbuffer);
        DataOutputStream dataOutput = new DataOutputStream(out);
        try {
            target.writeExternal(dataOutput);
            Buffer buffer = out.getBuffer();
            buffer.flip();
            return buffer;
        } finally {
            dataOutput.close();
        }
    }

    /**
     * Shortcut for the non-nio case, so the buffer is always chosen by size and never from
     * Buffer.allocateDirect here.
     */
    public static Buffer serializeForWrite(MessageContainer target) throws IOException {
        return serializeForWrite(false, target);
    }

    public static Buffer serializeForWrite(boolean nio, MessageContainer target) throws IOException {
        // Only admin messages get a buffer from Buffer.allocateDirect when nio is true. A
        // non-admin message with nio set falls through to the same size-based path as nio false.
        if (nio && target.isAdminMessage()) {
            return serializeForWrite(target, Buffer.allocateDirect(ADMIN_MESSAGE_BUFFER));
        }
        return serializeForWrite(target, target.isAdminMessage() ? ADMIN_MESSAGE_BUFFER : //
                            (target.isBatched() ? BATCH_MESSAGE_BUFFER : USER_MESSAGE_BUFFER));
    }

    /**
     * chunkedSerialize leaves the buffer positioned after the last written byte. Here it is
     * flipped so the caller reads from the meta header onward.
     */
    public static Buffer chunkedSerializeForWrite(MessageContainer target) throws IOException {
        Buffer buffer = MessageFactory.chunkedSerialize(target, true);
        buffer.flip();
        return buffer;
    }

    /**
     * Copies exactly buffer.remaining() bytes, i.e. the meta header plus body, into a new array,
     * then calls free() on the buffer. The returned array does not depend on the buffer
     * afterwards. MessageGroupMessageImpl.marshal writes these arrays one after another.
     */
    public static byte[] chunkedArrayForWrite(MessageContainer target) throws IOException {
        Buffer buffer = MessageFactory.chunkedSerializeForWrite(target);
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        buffer.free();
        return data;
    }

    /**
     * Returns the buffer unflipped, still positioned at the end of the data. Callers must flip it
     * before reading, as chunkedSerializeForWrite does.
     */
    public static Buffer chunkedSerialize(MessageContainer target, boolean direct) throws IOException {
        BufferOutputStream out =
                new BufferOutputStream(target.isAdminMessage() ? ADMIN_MESSAGE_BUFFER : //
                                (target.isBatched() ? BATCH_MESSAGE_BUFFER : USER_MESSAGE_BUFFER), direct);

        DataOutputStream dataOutput = new DataOutputStream(out);
        try {
            // The meta header goes first so that its size field sits at a fixed index,
            // MetaHeader.SIZE_FIELD_INDEX, from the start of the buffer.
            target.getMetaHeader().writeExternal(dataOutput);
            Buffer buffer = out.getBuffer();
            // metap marks where the body begins, which is the end of the meta header.
            int metap = buffer.position();
            target.writeExternal(dataOutput);
            buffer = out.getBuffer();
            // The buffer is fetched again after the body is written, so the length and the patch
            // below use the buffer the stream holds at the end. The length counts body bytes only.
            // Example: a 20-byte meta header followed by a 100-byte body leaves position 120 and
            // metap 20, so length is 100.
            int length = buffer.position() - metap;
            // write the body length into the meta header's length field
            buffer.putInt(MetaHeader.SIZE_FIELD_INDEX, length);
            // The absolute putInt does not move the position, so the returned position still marks
            // the end of the body.
            return buffer;
        } finally {
            dataOutput.close();
        }
    }
    
    /**
     * Expects the byte array to start with a MetaHeader, followed by the opcode byte and the body.
     * This is the layout produced by the chunked writers.
     */
    public static AdminMessage createAdminMessage(byte[] data) throws IOException {
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bin);
        MetaHeader metaHeader = new MetaHeader(in);
        return createAdminMessage(metaHeader, in);
    }

    /**
     * Reads the opcode byte first, then builds the message for that code, then lets the message
     * read the rest. The caller must have consumed the MetaHeader already.
     */
    public static AdminMessage createAdminMessage(MetaHeader metaHeader, DataInput in) throws IOException {
        byte type = in.readByte();
        AdminMessage message = createAdminMessage(metaHeader, type);
        // readBody runs only after the right subclass exists, so each class reads its own body
        // format from the bytes after the opcode.
        message.readBody(in);
        return message;
    }
    
    /**
     * Maps each accepted opcode to one message class. Some classes cover several codes and receive
     * the opcode in their constructor so they can be built for each of them. The rest are tied to
     * a single code and are built from the meta header alone. The opcode byte is signed, which is
     * why negative cases appear.
     */
    private static AdminMessage createAdminMessage(MetaHeader metaHeader, byte opcode) throws IOException {
        switch (opcode) {
        case -98:
            return new ClientIdAddRemoveMessage(metaHeader);
        case -97:
            return new ClientIdSyncCacheMessage(metaHeader);
        case -85:
            return new SubscriptionInfoSyncCacheMessage(metaHeader);
        case -84:
            return new SharedSubscriptionUnsubscribeMessage(metaHeader);
        case -83:
            return new SubscriptionStatusUpdateMessage(metaHeader);
        case -82:
            return new SubscriptionReplyMessage(metaHeader);
        case -81:
            return new SubscriptionRequestMessage(metaHeader);
        case -68:
            return new SyncCacheMessage(metaHeader);
        case -67:
            return new AskSyncCacheMessage(metaHeader);
        case -66:
            return new DecideCacheWriteMessage(metaHeader);
        case -65:
            return new PrepareCacheWriteMessage(metaHeader);
        case -64:
            return new RequestCacheWriteMessage(metaHeader);
        case -49:
            return new MessageManagementMessage(metaHeader, opcode);
        case -40:
            return new GlobalOrderTransmitDemandMessage(metaHeader);
        case -39:
            return new QueryGlobalOrderStatusMessage(metaHeader);
        case -38:
            return new ReplyGlobalOrderStatusMessage(metaHeader);
        case -37:
            return new SyncVectorClockMessage(metaHeader);
        case -35:
            return new MessageGroupExistenceReplyMessage(metaHeader);
        case -34:
            return new AskMessageGroupFragmentMessage(metaHeader);
        case -33:
            return new QueryMessageGroupExistenceMessage(metaHeader);
        case -24:
            return new MasterCallMessage(metaHeader);
        case -23:
            return new ReplyStatusMessage(metaHeader);
        case -22:
            return new CheckStatusMessage(metaHeader);
        case -21:
            return new NotifyServerBootMessage(metaHeader);
        case -20:
            return new InformEntryReadyMessage(metaHeader);
        case -19:
            return new FailoverResultMessage(metaHeader);
        case -18:
            return new ResultMessage(metaHeader);
        case -17:
            return new ReportErrorMessage(metaHeader);
        case -16:
            return new CheckHealthMessage(metaHeader);
        case -3:
            return new CleanUpDurableSubscriberMessage(metaHeader);
        case -2:
            return new CleanUpQueueMessage(metaHeader);
        case 0:
            // Opcode 0 builds the base AdminMessage itself rather than a subclass.
            return new AdminMessage(metaHeader, opcode);
        case 1:
        case 4:
        case 5:
        case 6:
        case 33:
        case 81:
        case 82:
            // One class serves seven separate opcodes here, each passed through unchanged.
            return new ClientFacilityStatusMessage(metaHeader, opcode);
        case 32:
            return new SyncMessageRequestMessage(metaHeader);
        case 7:
            return new UnsubscribeMessage(metaHeader);
        case 8:
            return new CreateConnectionMessage(metaHeader);
        case 9:
            return new CreateSessionMessage(metaHeader);
        case 10:
            return new CreateProducerMessage(metaHeader);
        case 11:
        case 12:
            return new CreateConsumerMessage(metaHeader, opcode);
        case 13:
        case 14:
        case 16:
            return new CreateEntryMessage(metaHeader, opcode);
        case 15:
            return new CreateContextMessage(metaHeader);
        case 17:
            return new CreateDestinationMessage(metaHeader);
        case 22:
            return new BrowseQueueMessage(metaHeader);
        case 23:
            return new RequestMessageBrowseMessage(metaHeader);
        case 24:
            return new SetClientIDMessage(metaHeader);
        case 27:
            return new DeliverPendingResponsesMessage(metaHeader);
        case 34:
        case 35:
            return new DispatchControlMessage(metaHeader, opcode);
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
            return new SingleMessageHandleEvent(metaHeader, opcode);
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
            return new MultipleMessageHandleEvent(metaHeader, opcode);
        case 96:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
            return new GlobalTransactionMessage(metaHeader, opcode);
        case 102:
            return new GlobalTransactionRecoverMessage(metaHeader);
        case 113:
            return new SwitchoverMessage(metaHeader, opcode);
        case 117:
            return new TransmitDemandMessage(metaHeader);
        case 118:
            return new TransmitRequestMessage(metaHeader);
        case 119:
            return new TransmitReplyMessage(metaHeader);
        case 120:
            return new TransmitAskReplyMessage(metaHeader);
        case 121:
            return new TransmitConfirmMessage(metaHeader);
        case 122:
            return new ReplyMessage(metaHeader);
        case 123:
            return new ClusterTargetStatusQueryMessage(metaHeader);
        case 124:
            return new BrowseQueueOnClusterMessage(metaHeader);
        case 125:
            return new BrowseMessageOnClusterMessage(metaHeader);
        case 126:
            return new TransmitAsyncMessage(metaHeader);
        // Any value without a case is rejected here, including gaps such as 2 and 3. The body
        // has not been read at this point, so the stream is left in the middle of a message.
        default:
            throw new IOException("Unknown or deprecated message type: " + opcode);
        }
    }
}
