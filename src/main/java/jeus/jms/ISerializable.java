/*
 * Lets a type write its state to a binary stream and read it back.
 */
package jeus.jms;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface ISerializable {

	void writeExternal(DataOutput dos) throws IOException;

	void readExternal(DataInput dis) throws IOException;
}
