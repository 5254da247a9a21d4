// Stand-in for the host application server's observed configuration node: the object that a
// ListHandler's query is read from (null until the node exists) and the change being applied.
package jeus.server.config;

import jeus.util.server.config.ConfigurationChange;

public class Observable {
	private Object rootObject;
	private final ConfigurationChange change;

	public Observable(Object rootObject, ConfigurationChange change) {
		this.rootObject = rootObject;
		this.change = change;
	}

	public Object getRootObject() {
		return rootObject;
	}

	public void setRootObject(Object rootObject) {
		this.rootObject = rootObject;
	}

	public ConfigurationChange getChange() {
		return change;
	}
}
