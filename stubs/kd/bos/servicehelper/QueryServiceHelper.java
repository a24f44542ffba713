/*
 * Stand-in for the ERP platform: flat ORM queries over the stored records (see
 * kd.bos.stub.EntityQuery for paths, select lists and order).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityQuery;

public class QueryServiceHelper {

    /**
     * The algoKey argument is ignored in this stub, unlike the platform, which uses it as the key
     * that identifies the data set for tracing.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : EntityQuery.select(entityName, selectFields, filters, orderBy)) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> values : EntityQuery.select(entityName, selectFields, filters, orderBy)) {
            DynamicObject row = new DynamicObject(null);
            values.forEach(row::set);
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The distinct ids of the matching records; top below 0 means all. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> values : EntityQuery.select(entityName, "id", filters, orderBy)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(values.get("id"));
        }
        return new ArrayList<>(ids);
    }
}
