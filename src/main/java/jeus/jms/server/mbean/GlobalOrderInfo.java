package jeus.jms.server.mbean;

import java.io.Serializable;

/**
 * What a destination tells about a global order key: whether messages of it are held back.
 */
public class GlobalOrderInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String globalOrderKey;
	private final boolean stacked;

	public GlobalOrderInfo(String globalOrderKey, boolean stacked) {
		this.globalOrderKey = globalOrderKey;
		this.stacked = stacked;
	}

	public String getGlobalOrderKey() {
		return globalOrderKey;
	}

	public boolean isStacked() {
		return stacked;
	}
}
