// Stand-in for the host application server's launcher, of which the JMS engine uses only the
// licence check. The licence check stays in force: no key, setting or start passes it.
package jeus.util;

public final class Runner {
	private Runner() {
	}

	/** Always refuses: no licence is installed. */
	public static boolean checkLicenseEdition(int edition) {
		return false;
	}
}
