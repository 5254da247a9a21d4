// Stand-in for the host application server's EJB container, which connects message-driven beans
// to the broker (a plain stand-in: no EJB container runs here, so there are no beans to connect).
package jeus.ejb.container3;

public class MDBLazyConnector {
	private static volatile MDBLazyConnectChecker checker;

	public static void setChecker(MDBLazyConnectChecker lazyConnectChecker) {
		checker = lazyConnectChecker;
	}

	public static void connect() {
	}
}
