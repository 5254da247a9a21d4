/*
 * Stand-in for the host's service-cluster framework (group membership, leader election and group
 * messaging). The members of a group are the contexts joined in this JVM; the leader is the
 * oldest living member. Messages and membership events are delivered on a pool of daemon threads.
 */
package jeus.scf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jeus.net.SocketID;
import jeus.scf.event.Join;
import jeus.scf.listener.FinegrainedMembershipListener;
import jeus.scf.listener.MessageListener;

public class SCFContext {
	private static final Map<String, Map<String, SCFContext>> groups = new HashMap<String, Map<String, SCFContext>>();

	private static final ExecutorService delivery = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "SCF-delivery");
		thread.setDaemon(true);
		return thread;
	});

	private final String group;
	private final MemberInfo myInfo;
	private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

	private SCFContext(String group, String member) {
		this.group = group;
		this.myInfo = new MemberInfo(member, new SocketID("127.0.0.1", 0, member));
	}

	/**
	 * The context of the member in the group, joining it on the first call. The members already
	 * there are told of the newcomer.
	 */
	public static SCFContext join(String group, String member) {
		List<SCFContext> others;
		SCFContext context;
		synchronized (groups) {
			Map<String, SCFContext> members = groups.get(group);
			if (members == null) {
				members = new LinkedHashMap<String, SCFContext>();
				groups.put(group, members);
			}
			context = members.get(member);
			if (context != null) {
				return context;
			}
			others = new ArrayList<SCFContext>(members.values());
			context = new SCFContext(group, member);
			members.put(member, context);
		}
		Join join = new Join(context.myInfo);
		for (SCFContext other : others) {
			for (Object listener : other.listeners) {
				if (listener instanceof FinegrainedMembershipListener) {
					delivery.execute(() -> ((FinegrainedMembershipListener) listener).memberJoined(join));
				}
			}
		}
		return context;
	}

	/**
	 * The member of this JVM in the group, or null when none has joined it.
	 */
	public static SCFContext find(String group) {
		synchronized (groups) {
			Map<String, SCFContext> members = groups.get(group);
			return members == null || members.isEmpty() ? null : members.values().iterator().next();
		}
	}

	private Map<String, SCFContext> members() {
		synchronized (groups) {
			return new LinkedHashMap<String, SCFContext>(groups.get(group));
		}
	}

	/**
	 * Sends to the listeners of the component on the target member, or on every other member when
	 * the target is null.
	 *
	 * @throws IOException when the target is not a living member
	 */
	public void sendMessage(String component, String target, byte[] data) throws IOException {
		Map<String, SCFContext> members = members();
		List<SCFContext> targets = new ArrayList<SCFContext>();
		if (target == null) {
			members.remove(myInfo.getName());
			targets.addAll(members.values());
		} else if (members.containsKey(target)) {
			targets.add(members.get(target));
		} else {
			throw new IOException("The member '" + target + "' is not alive.");
		}
		UserMessage message = new UserMessage(myInfo, data);
		for (SCFContext context : targets) {
			for (Object listener : context.listeners) {
				if (listener instanceof MessageListener && component.equals(((MessageListener) listener).getComponentName())) {
					delivery.execute(() -> ((MessageListener) listener).onMessage(message));
				}
			}
		}
	}

	public void registerListener(Object listener) {
		listeners.add(listener);
	}

	public void deregisterListener(Object listener) {
		listeners.remove(listener);
	}

	/**
	 * @return the living members, this one included, in a new set
	 */
	public Set<String> getCurrentAliveMemberNames() {
		return new HashSet<String>(members().keySet());
	}

	public MemberInfo getMyInfo() {
		return myInfo;
	}

	public boolean isCurrentGroupLeader() {
		MemberInfo leader = getCurrentGroupLeader();
		return leader != null && leader.getName().equals(myInfo.getName());
	}

	public MemberInfo getCurrentGroupLeader() {
		Map<String, SCFContext> members = members();
		return members.isEmpty() ? null : members.values().iterator().next().myInfo;
	}

	public MemberInfo getCurrentMemberInfo(String name) {
		SCFContext context = members().get(name);
		return context == null ? null : context.myInfo;
	}
}
