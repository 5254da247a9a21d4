// Stand-in for the host application server's kinds of configuration document.
package jeus.config;

public enum ConfigurationType {
	DOMAIN_TYPE
}
