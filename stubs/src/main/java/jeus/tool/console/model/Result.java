// Stand-in for the host application server's console: what a command gives back, a message, its
// tables and a message printed after them. Message codes are resolved from the catalogues.
package jeus.tool.console.model;

import java.util.ArrayList;
import java.util.List;

import jeus.util.message.JeusMessageBundles;

public class Result {
	private String message;
	private String postMessage;
	private List<TabularData> data = new ArrayList<TabularData>();

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessage(int code) {
		message = JeusMessageBundles.getMessage(code);
	}

	public void setMessage(int code, Object... args) {
		message = JeusMessageBundles.getMessage(code, args);
	}

	public void setPostMessage(int code, Object[] args) {
		postMessage = JeusMessageBundles.getMessage(code, args);
	}

	public void setData(List<TabularData> data) {
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public String getPostMessage() {
		return postMessage;
	}

	public List<TabularData> getData() {
		return data;
	}
}
