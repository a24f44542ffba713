/*
 * Stand-in for the ERP platform's ORM queries over the in-memory store. A path runs through
 * entry collections (one row per entry row; an empty collection gives one row of nulls) and
 * references (a bare reference gives its id). A select list holds "path", "path AS alias" or
 * "path alias"; an unaliased path is read back under the whole path. Order is "path [ASC|DESC]".
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class EntityQuery {

    /** One row of a query: a record and the current row of each entry collection in use. */
    public static final class Context {
        final DynamicObject record;
        final Map<String, DynamicObject> entries;

        Context(DynamicObject record, Map<String, DynamicObject> entries) {
            this.record = record;
            this.entries = entries;
        }

        public DynamicObject getRecord() {
            return record;
        }

        /** The value at path; null when a step of it is missing. */
        public Object resolve(String path) {
            DynamicObject current = record;
            String prefix = "";
            String[] steps = path.trim().split("\\.");
            for (int i = 0; i < steps.length; i++) {
                if (current == null) {
                    return null;
                }
                prefix = prefix.isEmpty() ? steps[i] : prefix + "." + steps[i];
                Object value = current.get(steps[i]);
                boolean last = i == steps.length - 1;
                if (value instanceof DynamicObjectCollection) {
                    current = entries.get(prefix);
                    if (last) {
                        return current;
                    }
                } else if (value instanceof DynamicObject) {
                    current = (DynamicObject) value;
                    if (last) {
                        return current.getPkValue();
                    }
                } else {
                    return last ? value : null;
                }
            }
            return null;
        }
    }

    private EntityQuery() {
    }

    /** The rows of entity that meet all filters, one per combination of the entry rows the paths use. */
    public static List<Context> contexts(String entity, List<String> paths, QFilter[] filters) {
        List<String> all = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    all.addAll(filter.getProperties());
                }
            }
        }
        List<Context> result = new ArrayList<>();
        for (DynamicObject record : new ArrayList<>(DataStore.records(entity))) {
            List<Map<String, DynamicObject>> combos = new ArrayList<>();
            combos.add(new HashMap<>());
            for (String prefix : entryPrefixes(record, all)) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> combo : combos) {
                    int dot = prefix.lastIndexOf('.');
                    DynamicObject parent = dot < 0 ? record : combo.get(prefix.substring(0, dot));
                    Object collection = parent == null ? null : parent.get(prefix.substring(dot + 1));
                    if (!(collection instanceof DynamicObjectCollection) || ((DynamicObjectCollection) collection).isEmpty()) {
                        next.add(combo);
                        continue;
                    }
                    for (DynamicObject row : (DynamicObjectCollection) collection) {
                        Map<String, DynamicObject> extended = new HashMap<>(combo);
                        extended.put(prefix, row);
                        next.add(extended);
                    }
                }
                combos = next;
            }
            for (Map<String, DynamicObject> combo : combos) {
                Context context = new Context(record, combo);
                boolean ok = true;
                if (filters != null) {
                    for (QFilter filter : filters) {
                        if (filter != null && !filter.test(context::resolve)) {
                            ok = false;
                            break;
                        }
                    }
                }
                if (ok) {
                    result.add(context);
                }
            }
        }
        return result;
    }

    /** The entry-collection prefixes the paths run through in record, outer ones first. */
    private static List<String> entryPrefixes(DynamicObject record, List<String> paths) {
        List<String> prefixes = new ArrayList<>();
        for (String path : paths) {
            DynamicObject current = record;
            String prefix = "";
            for (String step : path.trim().split("\\.")) {
                if (current == null) {
                    break;
                }
                prefix = prefix.isEmpty() ? step : prefix + "." + step;
                Object value = current.get(step);
                if (value instanceof DynamicObjectCollection) {
                    if (!prefixes.contains(prefix)) {
                        prefixes.add(prefix);
                    }
                    DynamicObjectCollection rows = (DynamicObjectCollection) value;
                    current = rows.isEmpty() ? null : rows.get(0);
                } else if (value instanceof DynamicObject) {
                    current = (DynamicObject) value;
                } else {
                    break;
                }
            }
        }
        prefixes.sort(Comparator.comparingInt(p -> p.split("\\.").length));
        return prefixes;
    }

    /** The projected rows: column name (alias or whole path) to value. */
    public static List<Map<String, Object>> select(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            columns.put(parts.length > 1 ? parts[parts.length - 1] : parts[0], parts[0]);
        }
        List<String> paths = new ArrayList<>(columns.values());
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String order : orderBy.split(",")) {
                String[] parts = order.trim().split("\\s+");
                orders.add(parts);
                paths.add(parts[0]);
            }
        }
        List<Context> contexts = contexts(entity, paths, filters);
        for (int i = orders.size() - 1; i >= 0; i--) {
            String[] order = orders.get(i);
            Comparator<Context> comparator = (a, b) -> compareNullsFirst(a.resolve(order[0]), b.resolve(order[0]));
            contexts.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Context context : contexts) {
            Map<String, Object> row = new LinkedHashMap<>();
            columns.forEach((column, path) -> row.put(column, context.resolve(path)));
            rows.add(row);
        }
        return rows;
    }

    private static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return Values.compare(a, b);
    }
}
