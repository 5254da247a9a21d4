// Stand-in for the host application server's description of a JMS destination declared in an
// application's naming environment.
package jeus.container.namingenv;

public class JmsDestinationInfo extends ResourceInfo {
	private final String interfaceName;
	private final String jndiName;

	public JmsDestinationInfo(String interfaceName, String jndiName) {
		this.interfaceName = interfaceName;
		this.jndiName = jndiName;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public String getJndiName() {
		return jndiName;
	}
}
