// Stand-in for the host application server's EJB container hook: tells whether message-driven
// beans must wait before connecting to the broker.
package jeus.ejb.container3;

public interface MDBLazyConnectChecker {
	boolean needLazyConnect();
}
