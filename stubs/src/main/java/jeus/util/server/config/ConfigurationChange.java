// Stand-in for the host application server's record of one configuration change: activated at
// once, or pending (with its cause) until the server restarts.
package jeus.util.server.config;

import java.io.Serializable;

public class ConfigurationChange implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum RESULT {
		ACTIVATED, PENDING
	}

	private RESULT result = RESULT.ACTIVATED;
	private String pendingCause;

	public RESULT getResult() {
		return result;
	}

	public void setPending() {
		result = RESULT.PENDING;
	}

	public String getPendingCause() {
		return pendingCause;
	}

	public void setPendingCause(String pendingCause) {
		this.pendingCause = pendingCause;
	}
}
