/*
 * Stand-in for the ERP platform's service dispatch: the service of an app is found in that app's
 * registry, the class kd.<cloud>.<app>.mservice.ServiceFactory with a static getService(name),
 * and the method is called by reflection on the first public method of that name whose
 * parameters take the arguments.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.ClassUtils;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... paras) {
        try {
            Class<?> registry = Class.forName("kd." + cloudId + "." + appId + ".mservice.ServiceFactory");
            Object service = registry.getMethod("getService", String.class).invoke(null, serviceName);
            if (service == null) {
                throw new IllegalArgumentException("no service " + serviceName + " in app " + appId);
            }
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && takes(method.getParameterTypes(), paras)) {
                    return method.invoke(service, paras);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " on service " + serviceName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot call " + appId + "." + serviceName + "." + methodName, e);
        }
    }

    private static boolean takes(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !ClassUtils.isAssignable(args[i].getClass(), types[i], true)) {
                return false;
            }
        }
        return true;
    }
}
