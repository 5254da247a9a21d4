package jeus.jms.common.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jeus.jms.common.message.FileMessageImpl;

/**
 * Puts together a file message that arrives in parts: the message first, then the blocks of its
 * content, which go straight into a file of this side.
 */
public class IntermediateMessageAssembler {
	private final FileMessageImpl message;
	private final File file;
	private OutputStream out;

	public IntermediateMessageAssembler(FileMessageImpl message, FileMessageAssembler assembler) throws IOException {
		this.message = message;
		this.file = assembler.createFile(message);
		this.out = new FileOutputStream(file);
	}

	public void append(byte[] data, int offset, int length) throws IOException {
		out.write(data, offset, length);
	}

	/**
	 * Closes the file and returns the message, now referring to it.
	 */
	public FileMessageImpl complete() throws IOException {
		out.close();
		out = null;
		message.setStoredFileURL(file.toURI().toURL(), true);
		return message;
	}

	/**
	 * Drops a message that will not be completed, with its partial file.
	 */
	public void clear() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException ignore) {
			}
			out = null;
			file.delete();
		}
	}
}
