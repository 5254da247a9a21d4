/*
 * Callback the driver runs when a selection key carrying this object is ready.
 */
package jeus.jms.extension.amqp.driver;

import java.io.IOException;

public interface Selectable {

    void selected() throws IOException;
}
