// Stand-in for the host application server's management interface of JSR-77 resources.
package jeus.management.j2ee;

public interface J2EEResourceMBean {
}
