// Stand-in for the host application server's Java-serialization helper. Classes are resolved
// with the thread's context class loader, so application classes deserialize too.
package jeus.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class Serializer {
	public static byte[] serializeStatic(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return bytes.toByteArray();
	}

	public byte[] serialize(Object object) throws IOException {
		return serializeStatic(object);
	}

	public Object deserialize(byte[] data) throws IOException {
		ObjectInputStream in = new ContextObjectInputStream(new ByteArrayInputStream(data));
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e.toString(), e);
		} finally {
			in.close();
		}
	}

	private static class ContextObjectInputStream extends ObjectInputStream {
		ContextObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader != null) {
				try {
					return Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException ignored) {
					// falls back to the default resolution below
				}
			}
			return super.resolveClass(desc);
		}
	}
}
