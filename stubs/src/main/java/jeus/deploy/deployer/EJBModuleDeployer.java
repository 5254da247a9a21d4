// Stand-in for the host application server's EJB module deployer (a plain stand-in: no EJB
// container runs here). A message listener runs in a message-driven bean when the thread's
// execution context names such a deployer.
package jeus.deploy.deployer;

public class EJBModuleDeployer {
}
