/*
 * Stand-in for the neighbouring mpdm module: reads transaction types, records of
 * mpdm_transactiontype (e.g. with the flag audittransmit).
 */
package kd.bd.mpdm.common.query.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TransactionTypeQueryHelper {

    public static final String ENTITY = "mpdm_transactiontype";

    /** The full transaction-type records of these ids, by id. */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        Map<Object, DynamicObject> types = new HashMap<>(ids.size());
        for (DynamicObject type : BusinessDataServiceHelper.load(ENTITY, "id",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            types.put(type.getPkValue(), type);
        }
        return types;
    }
}
