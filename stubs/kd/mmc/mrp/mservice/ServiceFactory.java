/*
 * Stand-in for the service registry of the neighbouring mrp app: the services the pom module
 * dispatches to, by name.
 */
package kd.mmc.mrp.mservice;

public class ServiceFactory {

    /** A new instance of the named service, or null. */
    public static Object getService(String serviceName) {
        return "IMRPRunnerApi".equals(serviceName) ? new MRPRunnerApiImpl() : null;
    }
}
