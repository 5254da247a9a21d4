// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
// durable-subscriber is the older form of durable-subscription.
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class JmsResourceType {
	@XmlElement(name = "destination")
	protected List<DestinationType> destination;
	@XmlElement(name = "durable-subscriber")
	protected List<DurableSubscriberType> durableSubscriber;
	@XmlElement(name = "durable-subscription")
	protected List<DurableSubscriptionType> durableSubscription;

	public List<DestinationType> getDestination() {
		if (destination == null)
			destination = new ArrayList<DestinationType>();
		return destination;
	}

	public void setDestination(List<DestinationType> destination) {
		this.destination = destination;
	}

	public List<DurableSubscriberType> getDurableSubscriber() {
		if (durableSubscriber == null)
			durableSubscriber = new ArrayList<DurableSubscriberType>();
		return durableSubscriber;
	}

	public List<DurableSubscriptionType> getDurableSubscription() {
		if (durableSubscription == null)
			durableSubscription = new ArrayList<DurableSubscriptionType>();
		return durableSubscription;
	}

	public void setDurableSubscription(List<DurableSubscriptionType> durableSubscription) {
		this.durableSubscription = durableSubscription;
	}
}
