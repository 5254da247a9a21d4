/*
 * Boot state of a server: not booted, booted or failed.
 */
package jeus.jms.server.cluster.facility;

public enum ServerStatus {
    NOT_BOOTED, BOOTED, FAILED;
}
