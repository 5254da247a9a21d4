/*
 * Declares the management contract for one durable subscription: getters for its name, client ID,
 * shared flag, selector and backlog, plus operations that inspect, remove, move or export the
 * messages still held for it. Message-level operations identify messages by JMS message ID, and
 * several accept or return collections so a caller can act on many messages in one call. Overloads
 * taking a selector string narrow the messages counted or listed.
 */
package jeus.jms.server.mbean;

import java.util.Collection;
import java.util.List;

import javax.jms.JMSException;
import javax.management.Description;

import jeus.jms.common.message.MessageInfo;
import jeus.jms.common.message.MessageView;
import jeus.jms.common.util.JMSMessageExporter;
import jeus.management.j2ee.J2EEResourceMBean;

/**
 * JMS Durable Subscription에 대한 관리를 제공하는 MBean이다.
 * <p/>
 * 특정 클라이언트가 가지는 subscription의 정보를 얻을 수 있으며 unsubscribe 등의 관리기능을 제공한다.
 */
@Description("JMS Durable Subscription의 Resource를 나타내는 MBean이다.이 MBean을 통해 해당하는 JMS Durable Subscription의 정보를 얻을 수 있다.")
public interface JMSDurableSubscriptionResourceMBean extends J2EEResourceMBean {
    /**
     * parentKeyMap names the enclosing resource kinds in order, from J2EEServer down to
     * JMSDestinationResource.
     */
    public static final String JEUS_TYPE = "JMSDurableSubscriptionResource";
    public static final String J2EE_TYPE = "JeusService";
    public static final String[] parentKeyMap = {"J2EEServer",
            "JMSResource",
            "JMSDestinationResource"};

    @Description("Durable Subscription의 이름")
    public String getDurableName();

    @Description("Durable Subscription의 Client ID")
    public String getClientID();

    @Description("Durable Subscription의 Shared 여부")
    public boolean getShared();

    @Description("지금 Durable Subscription에 남아있는 message의 개수")
    public int getRemainingMessages();

    /**
     * Counts only messages matching the given selector, and unlike the no-argument form it is
     * declared to throw JMSException.
     */
    @Description("지금 Durable Subscription에 남아있는 message의 개수")
    public int getRemainingMessages(@Description("현재 queue에 대해 조건에 맞는지 검사할 selector") String selector) throws JMSException;

    @Description("지금 Durable Subscription에 설정된 Selector")
    public String getSelector();

    @Description("현재 Durable Subscription에 남아있는 message에 대한 정보")
    public List<MessageInfo> getMessageInfo(@Description("현재 Durable Subscription에 대해서 조건에 맞는지 검사할 selector") String selector) throws JMSException;

    /**
     * Paged form: a startIndex of 20 with count 10 asks for ten entries beginning at index 20
     * among the selector's matches.
     */
    @Description("현재 Durable Subscription에 남아있는 message에 대한 정보")
    public List<MessageInfo> getMessageInfo(@Description("현재 Durable Subscription에 대해서 조건에 맞는지 검사할 selector") String selector,
                                            @Description("보려고 하는 message들 중 첫번째 message의 index.") int startIndex,
                                            @Description("보려고 하는 message들의 개수.") int count) throws JMSException;

    @Description("messageID에 해당하는 message에 대한 정보")
    public MessageView getMessageView(@Description("가져올 message의 id") String messageID) throws JMSException;

    @Description("MessageID에 해당하는 메시지를 Durable Subscription의 Queue에서 삭제한다.")
    public void remove(@Description("삭제할 메시지의 messageID") String messageID) throws JMSException;

    /**
     * Bulk form of remove that returns an int, where the single-ID remove returns nothing.
     */
    @Description("MessageID에 해당하는 메시지를 Durable Subscription의 Queue에서 삭제한다.")
    public int removeMessages(@Description("삭제할 메시지의 messageID") List<String> messageIDs) throws JMSException;

    @Description("Durable Subscription의 Queue에 있는 모든 메시지를 삭제한다.")
    public int removeAllMessage() throws JMSException;

    /**
     * Its description limits this to times when the durable subscriber is not active.
     */
    @Description("연관된 Topic 으로부터 unsubscribe한다. 이 명령은 DurableSubscriber가 active하지 않을 때만 가능하다.")
    public void unsubscribe() throws JMSException;

    @Description("MessageID에 해당하는 메시지를 Target Destination으로 이동")
    public void moveMessage(@Description("이동할 메시지의 messageID") String messageID, @Description("메시지가 이동할 target destination") String targetDestination) throws JMSException;

    /**
     * Unlike moveMessage, this form also takes a target server alongside the destination; it and
     * moveAllMessages return a Collection of String message IDs.
     */
    @Description("MessageID에 해당하는 메시지를 Target Destination으로 이동")
    public Collection<String> moveMessages(@Description("이동할 메시지의 messageID") Collection<String> messageIDs,
                                           @Description("메시지가 이동할 target server") String targetServer,
                                           @Description("메시지가 이동할 target destination") String targetDestination) throws JMSException;

    @Description("Durable Subscription의 Queue에 있는 모든 메시지를 Target Destination으로 이동")
    public Collection<String> moveAllMessages(@Description("메시지가 이동할 target destination") String targetDestination) throws JMSException;

    /**
     * Both export methods return a JMSMessageExporter, described as a JAXB object, so messages can
     * be written out instead of viewed as MessageInfo entries.
     */
    @Description("Durable Subscription내의 모든 메시지들을 export하기 위한 JAXB객체 생성.")
    public JMSMessageExporter exportAllMessages() throws JMSException;

    @Description("MessageID에 해당하는 메시지들를 export하기 위한 JAXB객체 생성.")
    public JMSMessageExporter exportMessages(@Description("export할 메시지들의 messageID") List<String> messageIDs) throws JMSException;
}
