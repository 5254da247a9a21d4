package jeus.jms.common;

import java.io.File;

/**
 * Locations the broker uses on this machine.
 */
public class JMSEnvironmentValues {

	/**
	 * Folder where the server keeps the contents of received file messages: the system property
	 * jeus.jms.fileMessageDir, by default jeusmq-filemsg under the temporary folder.
	 */
	public static String getServerFileMsgDir() {
		String dir = System.getProperty("jeus.jms.fileMessageDir");
		if (dir == null)
			dir = new File(System.getProperty("java.io.tmpdir"), "jeusmq-filemsg").getPath();
		return dir;
	}
}
