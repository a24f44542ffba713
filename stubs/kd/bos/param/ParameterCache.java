/* Stand-in for the ERP platform: the shared cache of bill parameters by form id. */
package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ParameterCache {

    private static final Map<String, Object> BILL_PARAMS = new ConcurrentHashMap<>();

    private ParameterCache() {
    }

    public static void removeBillParamCache(String formId) {
        BILL_PARAMS.remove(formId);
    }

    /** Stand-in only: caches a form's bill parameter. */
    public static void putBillParamCache(String formId, Object parameter) {
        BILL_PARAMS.put(formId, parameter);
    }

    /** Stand-in only: the cached bill parameter of a form, or null. */
    public static Object getBillParamCache(String formId) {
        return BILL_PARAMS.get(formId);
    }
}
