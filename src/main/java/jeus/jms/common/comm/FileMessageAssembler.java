package jeus.jms.common.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jeus.jms.common.JMSEnvironmentValues;
import jeus.jms.common.message.FileMessageImpl;

/**
 * Keeps the content of received file messages in files of this side: the broker's file message
 * folder, or on a client the folder named by jeus.jms.client.fileMessageDir (by default
 * jeusmq-client-filemsg under the temporary folder). A stored message refers to its file by URL.
 */
public class FileMessageAssembler {
	private final boolean server;

	public FileMessageAssembler(boolean server) {
		this.server = server;
	}

	/**
	 * Copies the content the message's URL points at into a file of this side.
	 */
	public FileMessageImpl storeFileMessage(FileMessageImpl message) throws IOException {
		if (message.isURLOnly() || message.getURL() == null)
			return message;
		File file = createFile(message);
		InputStream in = message.getURL().openStream();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] block = new byte[8192];
				int n;
				while ((n = in.read(block)) > 0)
					out.write(block, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		message.setStoredFileURL(file.toURI().toURL(), true);
		return message;
	}

	File createFile(FileMessageImpl message) {
		String dir = server ? JMSEnvironmentValues.getServerFileMsgDir()
				: System.getProperty("jeus.jms.client.fileMessageDir",
						new File(System.getProperty("java.io.tmpdir"), "jeusmq-client-filemsg").getPath());
		File folder = new File(dir);
		folder.mkdirs();
		return new File(folder, message.getTargetFileName(server));
	}
}
