/*
 * Stand-in for the service registry of the neighbouring sfc app: the services the pom module
 * dispatches to, by name.
 */
package kd.mmc.sfc.mservice;

public class ServiceFactory {

    /** A new instance of the named service, or null. */
    public static Object getService(String serviceName) {
        return "MftOrderTechnicsService".equals(serviceName) ? new MftOrderTechnicsServiceImpl() : null;
    }
}
