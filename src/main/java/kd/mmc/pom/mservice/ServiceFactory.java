/*
 * Service registry of the production-order module: maps each service name to its implementation
 * class and creates a new instance on request.
 */
package kd.mmc.pom.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.mmc.pom.mservice.agent.ManufReworkRateImpl;
import kd.mmc.pom.mservice.agent.MftOrderDetailImpl;
import kd.mmc.pom.mservice.agent.MftOrderGanttAnalysisImpl;
import kd.mmc.pom.mservice.agent.MftOrderProgressAnalysisImpl;

/**
 * 微服务工厂
 */
public class ServiceFactory {

    /**
     * Filled once in the static block and never changed afterwards; it maps each service name to
     * the class to instantiate.
     */
    private static final Map<String, Class<?>> SERVICE_MAP = new HashMap<>(16);

    static {
        SERVICE_MAP.put("IPomMftOrderStatusService", IPomMftOrderStatusServiceImpl.class);
        SERVICE_MAP.put("IPomMftOrderService", PomMftOrderImpl.class);
        SERVICE_MAP.put("IDistrpPlanService", DistrpPlanServiceImpl.class);
        SERVICE_MAP.put("IMftOrderDetailService", MftOrderDetailImpl.class);
        SERVICE_MAP.put("IMftOrderGanttAnalysisService", MftOrderGanttAnalysisImpl.class);
        SERVICE_MAP.put("IMftOrderProgressAnalysisService", MftOrderProgressAnalysisImpl.class);
        SERVICE_MAP.put("IManufReworkRateService", ManufReworkRateImpl.class);
    }

    /**
     * Only static access is intended, so no instances of the factory itself are made.
     */
    private ServiceFactory() {
    }

    /** 按服务名获取服务实例，未注册的服务名返回 null */
    public static Object getService(String serviceName) {
        // An unregistered name returns null instead of throwing, so callers must check the result.
        Class<?> clazz = SERVICE_MAP.get(serviceName);
        if (clazz == null) {
            return null;
        }
        try {
            // Creates a new instance on every call, which needs a public no-argument constructor.
            // Any reflection failure is wrapped along with the service name.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to create service: " + serviceName, e);
        }
    }
}
