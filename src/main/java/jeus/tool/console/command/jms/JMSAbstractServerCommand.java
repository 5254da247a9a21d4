/*
 * Base for JMS console commands. It resolves the target server or cluster from the command line,
 * checks that the target is alive when asked, and supplies MBean server connections and proxies.
 * getTargetName chooses between cluster mode and single-server mode through isClustered, and
 * getMBeanServerConnections(boolean, String) then maps either every alive cluster member or the
 * one server to its connection. Server and cluster options are offered only on the admin server;
 * elsewhere empty option sets are returned.
 */
package jeus.tool.console.command.jms;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import jeus.jms.server.mbean.JMSResourceMBean;
import jeus.management.AdminMBeanUtility;
import jeus.management.ClientSideJMXUtility;
import jeus.management.JMXUtility;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.server.admin.ManagedServerManager;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.tool.console.command.util.AbstractUtilCommand;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.template.TableTemplate;
import jeus.util.server.JeusEnvironment;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public abstract class JMSAbstractServerCommand extends AbstractUtilCommand {
    public JMSAbstractServerCommand() {
    }

    public String getTemplateName() {
        return TableTemplate.class.getName();
    }

    /**
     * Returns connections only for cluster members that are alive, keyed as the utility supplies
     * them.
     */
    protected Map<String, MBeanServerConnection> getMBeanServerConnections(String clusterName) {
        return AdminMBeanUtility.getAliveMBeanServerConnectionsInCluster(clusterName);
    }

    protected MBeanServerConnection getMBeanServerConnection(String serverName) throws IOException {
        return MBeanServerConnectionManager2.getInstance().getMBeanServerConnection(serverName);
    }

    /**
     * In single-server mode the map has exactly one entry, keyed by the target name.
     */
    protected Map<String, MBeanServerConnection> getMBeanServerConnections(boolean isClustered, String target) throws IOException {
        Map mBeanServerConnectionMap;

        if (isClustered) {
            mBeanServerConnectionMap = getMBeanServerConnections(target);
        } else {
            mBeanServerConnectionMap = new HashMap();
            mBeanServerConnectionMap.put(target, getMBeanServerConnection(target));
        }

        return mBeanServerConnectionMap;
    }

    public Options getServerOptions() {
        // On a non-admin server no -server option exists, so getTargetName falls back to this
        // server's own name.
        return isAdminServer() ? super.getServerOptions() : new Options();
    }

    public Options getClusterOptions() {
        return isAdminServer() ? super.getClusterOptions() : new Options();
    }

    protected boolean isClustered(CommandLine cli) {
        // Cluster mode requires all three conditions: not in cloud mode, running on the admin
        // server, and -cluster given. Otherwise -cluster is ignored and the server path is taken.
        return !JeusEnvironment.currentServerContext().isCloudMode() && isAdminServer() && cli.hasOption("cluster");
    }

    protected String getTargetName(CommandLine cli) throws CommandException {
        return getTargetName(cli, true);
    }

    protected String getTargetName(CommandLine cli, boolean needAlive) throws CommandException {
        String target;

        if (isClustered(cli)) {
            target = cli.getOptionValue("cluster");

            // An unknown cluster and a cluster with no alive members both report Dest_1020.
            if (JEUSGroupManagementService.getClusterSCFContext(target) == null) {
                throw new CommandException(JeusMessage_JMSCommands.Dest_1020, new Object[]{target});
            }

            Set aliveServers = JEUSGroupManagementService.getClusterSCFContext(target).getCurrentAliveMemberNames();

            // With needAlive false, a known cluster is accepted even when no member is running.
            if (needAlive && aliveServers.isEmpty()) {
                throw new CommandException(JeusMessage_JMSCommands.Dest_1020, new Object[]{target});
            }
        } else {
            // Defaults to the console's own server when -server is absent.
            target = (cli.hasOption("server")) ? cli.getOptionValue("server") : this.getServerName();

            // With needAlive false, the server name is returned unchecked; for example, a stopped
            // server can still be named as a configuration target.
            if (needAlive && !ManagedServerManager.aliveServerNamesInDomain().contains(target)) {
                throw new CommandException(JeusMessage_JMSCommands.Common_21, new Object[]{target});
            }
        }

        return target;
    }

    protected JMSResourceMBean getJMSResourceMBean(String serverName) throws IOException {
        // Null selects the server this console is attached to.
        if (serverName == null) {
            serverName = this.getServerName();
        }

        MBeanServerConnection mBeanServerConnection =
                MBeanServerConnectionManager2.getInstance().getMBeanServerConnection(serverName);
        ObjectName jmsResource = JMXUtility.queryJMSResource(mBeanServerConnection, serverName, null, "JMSResource", null);
        // Returns a client-side proxy of JMSResourceMBean for the resource found on that server.
        return ClientSideJMXUtility.getProxy(mBeanServerConnection, jmsResource, JMSResourceMBean.class, false);
    }

    /**
     * Builds a dynamic proxy that implements both interfaces and forwards every call through
     * MBeanServerInvocationHandler to the named MBean. The class loader comes from the first
     * interface, so the second interface must be visible from that loader, or
     * Proxy.newProxyInstance throws.
     */
    protected static Object newProxyInstance(MBeanServerConnection connection, ObjectName objectName,
                                             Class firstInterface, Class secondInterface) {
        MBeanServerInvocationHandler invocationHandler = new MBeanServerInvocationHandler(connection, objectName);
        Class[] interfaces = new Class[]{firstInterface, secondInterface};
        ClassLoader classLoader = firstInterface.getClassLoader();
        return Proxy.newProxyInstance(classLoader, interfaces, invocationHandler);
    }
}
