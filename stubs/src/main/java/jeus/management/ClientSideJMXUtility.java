// Stand-in for the host application server's helper that makes a typed proxy of a remote MBean.
package jeus.management;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

public class ClientSideJMXUtility {
	public static <T> T getProxy(MBeanServerConnection connection, ObjectName name, Class<T> type, boolean notificationBroadcaster) {
		return MBeanServerInvocationHandler.newProxyInstance(connection, name, type, notificationBroadcaster);
	}
}
