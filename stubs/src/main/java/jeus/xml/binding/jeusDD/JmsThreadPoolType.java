// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
// The keep-alive time is in seconds.
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class JmsThreadPoolType {
	@XmlElement(name = "min")
	protected Integer min;
	@XmlElement(name = "max")
	protected Integer max;
	@XmlElement(name = "keep-alive-time")
	protected Long keepAliveTime;

	public Integer getMin() {
		return min == null ? Integer.valueOf(2) : min;
	}

	public Integer getMax() {
		return max == null ? Integer.valueOf(30) : max;
	}

	public boolean isSetMax() {
		return max != null;
	}

	public Long getKeepAliveTime() {
		return keepAliveTime == null ? Long.valueOf(60L) : keepAliveTime;
	}
}
