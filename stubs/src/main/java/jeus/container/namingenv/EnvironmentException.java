// Stand-in for the host application server's naming environment error.
package jeus.container.namingenv;

public class EnvironmentException extends Exception {
	private static final long serialVersionUID = 1L;

	public EnvironmentException(String message) {
		super(message);
	}
}
