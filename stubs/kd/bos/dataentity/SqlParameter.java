/* Stand-in for the ERP platform's SQL layer: one positional SQL parameter with its JDBC type. */
package kd.bos.dataentity;

public class SqlParameter {

    private final int sqlType;
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.sqlType = sqlType;
        this.value = value;
    }

    public int getSqlType() {
        return sqlType;
    }

    public Object getValue() {
        return value;
    }
}
