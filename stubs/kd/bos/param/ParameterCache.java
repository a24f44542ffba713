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
}
