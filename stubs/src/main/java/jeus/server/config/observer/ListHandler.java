// Stand-in for the host application server's handler of a configuration list: the host calls
// add or remove for each item that a change adds to or removes from the list that getQuery names
// (read with Utils.read from the observed node); getId names the property that identifies an
// item, and changeId is that property's value.
package jeus.server.config.observer;

import jeus.server.config.Observable;

public interface ListHandler<T> {
	String getQuery();

	String getId();

	void add(Observable observable, String changeId, T config);

	void remove(Observable observable, String changeId, T config);
}
