/*
 * Stand-in for the ERP platform's data: an in-memory store of records per entity name, and the
 * loader of the data-file format (JSON) that the example and the tests use:
 *   {"entities": {"<entity>": [ {record}, ... ]}, "tables": {"<SQL table>": [ {column: value}, ... ]}}
 * In a record, an object is a reference (at least an id), an array of objects is an entry
 * collection (rows with id and seq; missing ones are given), a yyyy-MM-dd[ HH:mm:ss] text is a
 * date. Table rows go to the embedded SQL database (kd.bos.db.DB).
 */
package kd.bos.stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public final class DataStore {

    private static final Map<String, List<DynamicObject>> ENTITIES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private DataStore() {
    }

    /** Empties the store and the SQL database. */
    public static synchronized void reset() {
        ENTITIES.clear();
        DB.reset();
    }

    public static void loadFile(String path) throws IOException {
        load(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** Adds the records and table rows of a data file. */
    public static synchronized void load(String json) {
        JSONObject data = JSONObject.parseObject(json, Feature.OrderedField);
        JSONObject entities = data.getJSONObject("entities");
        if (entities != null) {
            for (String entity : entities.keySet()) {
                for (Object record : entities.getJSONArray(entity)) {
                    put(entity, toRecord(entity, (JSONObject) record));
                }
            }
        }
        JSONObject tables = data.getJSONObject("tables");
        if (tables != null) {
            for (String table : tables.keySet()) {
                for (Object row : tables.getJSONArray(table)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    ((JSONObject) row).forEach((column, value) -> values.put(column, toValue(column, value)));
                    DB.insertRow(table, values);
                }
            }
        }
    }

    /** A record of the data-file format as a DynamicObject of that entity. */
    public static DynamicObject toRecord(String entity, JSONObject json) {
        DynamicObject record = new DynamicObject(new DynamicObjectType(entity, null));
        json.forEach((name, value) -> record.set(name, toValue(name, value)));
        return record;
    }

    private static Object toValue(String name, Object value) {
        if (value instanceof JSONObject) {
            return toRecord(name, (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (!array.isEmpty() && !(array.get(0) instanceof JSONObject)) {
                return new ArrayList<>(array);
            }
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object row : array) {
                rows.add(toRecord(name, (JSONObject) row));
            }
            return rows;
        }
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return Values.isDateText(value) ? Values.toDate(value) : value;
    }

    /** The live records of an entity, never null. */
    public static synchronized List<DynamicObject> records(String entity) {
        return ENTITIES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** The live record of an entity with this id, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        for (DynamicObject record : records(entity)) {
            if (Values.looseEquals(record.getPkValue(), id)) {
                return record;
            }
        }
        return null;
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Inserts a record or replaces the one with its id; missing ids and seqs are given (see giveIds). */
    public static synchronized void put(String entity, DynamicObject record) {
        giveIds(record);
        remove(entity, record.getPkValue());
        records(entity).add(record);
    }

    /** Gives a record without an id a new one, and its entry rows missing ids and seqs. */
    public static void giveIds(DynamicObject record) {
        if (record.getPkValue() == null) {
            record.set("id", newId());
        }
        for (String name : record.getDataEntityType().getProperties().keySet()) {
            if (record.get(name) instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : record.getDynamicObjectCollection(name)) {
                    seq++;
                    if (row.get("seq") == null) {
                        row.set("seq", (long) seq);
                    }
                    giveIds(row);
                }
            }
        }
    }

    public static synchronized boolean remove(String entity, Object id) {
        return records(entity).removeIf(record -> Values.looseEquals(record.getPkValue(), id));
    }
}
