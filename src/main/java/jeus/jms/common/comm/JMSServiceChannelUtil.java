/*
 * Keeps a static, thread-safe registry of named service channel addresses. Callers use it to tell
 * whether an address belongs to this process.
 */
package jeus.jms.common.comm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.jms.common.JMSServiceChannelAddress;

public class JMSServiceChannelUtil {
    private final static Map<String, JMSServiceChannelAddress> channelAddrs = new ConcurrentHashMap<String, JMSServiceChannelAddress>();

    public static void addJMSServiceChannel(String name, JMSServiceChannelAddress addr) {
        channelAddrs.put(name, addr);
    }

    public static void removeJMSServiceChannel(String name) {
        channelAddrs.remove(name);
    }

    public static boolean isLocalAddress(JMSServiceChannelAddress addr) {
        // Scans every registered value and compares by equals, so the cost grows with the number
        // of channels.
        return channelAddrs.values().contains(addr);
    }
}
