/*
 * Stand-in for the ERP platform: one row of a DataSet, read by column name (case-insensitive)
 * with loose conversions.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.stub.Values;

public class Row {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            this.values.put(entry.getKey().toLowerCase(), entry.getValue());
        }
    }

    public Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public Long getLong(String name) {
        return Values.toLong(get(name));
    }

    public Integer getInteger(String name) {
        return Values.toInteger(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
