// Stand-in for the host application server's description of a resource that an application's
// naming environment declares; the host hands it to the ResourceCreator of its kind.
package jeus.container.namingenv;

public abstract class ResourceInfo {
}
