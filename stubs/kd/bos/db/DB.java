/* Stand-in for the ERP platform's SQL layer: runs SQL on one shared embedded H2 database, whatever the route. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;

public class DB {

    private static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";
    private static final String SCHEMA = "classpath:/kd/bos/db/schema.sql";

    private static boolean initialized;

    /** Opens a connection to the shared database, creating the schema on first use (also used by SingleORM). */
    public static synchronized Connection connect() throws SQLException {
        Connection conn = DriverManager.getConnection(URL, "sa", "");
        if (!initialized) {
            try (Statement st = conn.createStatement()) {
                st.execute("RUNSCRIPT FROM '" + SCHEMA + "'");
            }
            initialized = true;
        }
        return conn;
    }

    /** Drops every table and runs the schema again, leaving empty tables. */
    public static synchronized void reset() {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            st.execute("RUNSCRIPT FROM '" + SCHEMA + "'");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Inserts one row; the map keys are the column names. */
    public static void insertRow(String table, Map<String, Object> row) {
        List<String> columns = new ArrayList<>(row.keySet());
        String sql = "INSERT INTO " + table + " (" + String.join(",", columns) + ") VALUES ("
                + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < columns.size(); i++) {
                Object value = row.get(columns.get(i));
                if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
                    value = new Timestamp(((java.util.Date) value).getTime());
                }
                ps.setObject(i + 1, value);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static DataSet queryDataSet(String name, DBRoute route, String sql) {
        try (Connection conn = connect();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Connection conn = connect();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new SqlParameter[0]);
    }

    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        try (Connection conn = connect(); PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static int update(DBRoute route, String sql, SqlParameter[] params) {
        try (Connection conn = connect(); PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object[] values : params) {
                for (int i = 0; i < values.length; i++) {
                    ps.setObject(i + 1, values[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Tells whether the table exists; the name is matched without regard to case. */
    public static boolean exitsTable(DBRoute route, String table) {
        String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES "
                + "WHERE TABLE_SCHEMA = 'PUBLIC' AND UPPER(TABLE_NAME) = UPPER(?)";
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getLong(1) > 0;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Prepares the statement and binds the parameters in array order (also used by SingleORM). */
    public static PreparedStatement prepare(Connection conn, String sql, SqlParameter[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i].getValue(), params[i].getSqlType());
        }
        return ps;
    }
}
