package jeus.jms.server.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.Xid;

import jeus.jms.common.util.JMSXid;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.xa.JMSTransactionManager;
import jeus.jms.server.xa.XAObject;
import jeus.jms.server.xa.XAParticipant;
import jeus.jms.server.xa.XAProductionKey;
import jeus.jms.server.xa.XAQueueConsumptionKey;
import jeus.jms.server.xa.XATopicDurableConsumptionKey;
import jeus.util.logging.JeusLogger;

/**
 * Keeps a prepared participant in the transaction store until it ends. The record holds the xid
 * and the recovery key of each XA object: kind 1 production, 2 queue consumption, 3 durable topic
 * consumption, each with its message ID (and durable subscription ID).
 */
public class TransactionStoreAdaptor {
    private static final JeusLogger logger = LogUtils.getLogger(TransactionStoreAdaptor.class);

    private final TransactionStore store;

    public TransactionStoreAdaptor(TransactionStore store) {
        this.store = store;
    }

    public void prepared(XAParticipant participant) throws IOException {
        List<Object> keys = new ArrayList<Object>();
        for (XAObject object : participant.getXAObjects()) {
            if (object.getKey() != null) {
                keys.add(object.getKey());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        new JMSXid(participant.getXid()).writeExternal(out);
        out.writeInt(keys.size());
        for (Object key : keys) {
            if (key instanceof XAProductionKey) {
                out.writeByte(1);
                out.writeLong(((XAProductionKey) key).getServerMessageID());
            } else if (key instanceof XAQueueConsumptionKey) {
                out.writeByte(2);
                out.writeLong(((XAQueueConsumptionKey) key).getServerMessageID());
            } else {
                out.writeByte(3);
                out.writeLong(((XATopicDurableConsumptionKey) key).getServerMessageID());
                out.writeLong(((XATopicDurableConsumptionKey) key).getDurableSubscriptionID());
            }
        }
        out.flush();
        store.insert(participant, bytes.toByteArray());
    }

    public void completed(XAParticipant participant) {
        store.delete(participant);
    }

    /**
     * Rebuilds a stored participant from its record and hands it to the transaction manager. It
     * runs while the stores start, before the message stores hand their recovered messages on, so
     * the messages the participant holds are taken out of normal recovery.
     */
    public static void recover(PersistenceStoreManager storeManager, long participantId, byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        Xid xid = new JMSXid(in);
        List<XAObject> objects = new ArrayList<XAObject>();
        for (int i = in.readInt(); i > 0; i--) {
            byte kind = in.readByte();
            long messageId = in.readLong();
            XAObject object;
            if (kind == 1) {
                object = storeManager.getMessageStore().recoverXAProduction(new XAProductionKey(messageId));
            } else if (kind == 2) {
                object = storeManager.getQueueSubscriptionMessageStore().recoverXAConsumption(
                        new XAQueueConsumptionKey(messageId));
            } else {
                object = storeManager.getDurableSubscriptionMessageStore().recoverXAConsumption(
                        new XATopicDurableConsumptionKey(messageId, in.readLong()));
            }
            if (object != null) {
                objects.add(object);
            }
        }
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7671_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7671_LEVEL, JeusMessage_JMS5._7671, xid);
        }
        JMSTransactionManager.getInstance().recovered(participantId, xid, objects);
    }
}
