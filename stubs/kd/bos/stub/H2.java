// Stand-in infrastructure for the platform's database layer: one JVM-wide in-memory H2 database that holds
// the entity tables (schema scripts loaded from the classpath) and the rows of every DataSet.
package kd.bos.stub;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public final class H2 {
    private static final String[] SCRIPTS = {"bos_schema.sql", "cfm_schema.sql", "tda_schema.sql"};
    private static Connection conn;
    private static final Map<String, Map<String, String>> columns = new HashMap<>();
    private static final Map<String, Map<String, String>> refs = new HashMap<>();
    private static final Map<String, Map<String, Object>> defaults = new HashMap<>();

    private H2() {
    }

    public static synchronized Connection init() {
        if (conn == null) {
            try {
                conn = DriverManager.getConnection("jdbc:h2:mem:kd;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
                conn.createStatement().execute("CREATE SEQUENCE IF NOT EXISTS kd_id START WITH 1000000");
                for (String script : SCRIPTS) {
                    try (InputStream in = H2.class.getClassLoader().getResourceAsStream(script)) {
                        if (in != null) {
                            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
                                if (!sql.replaceAll("(?m)--.*$", "").isBlank()) {
                                    conn.createStatement().execute(sql);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("H2 stand-in failed to start: " + e.getMessage(), e);
            }
        }
        return conn;
    }

    /** Runs a statement with its values bound as parameters. */
    public static synchronized int execute(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, java.util.Arrays.asList(params))) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    /** Runs one statement for each row of values, as a batch. */
    public static synchronized void executeBatch(String sql, List<Object[]> rows) {
        try (PreparedStatement ps = init().prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, toJdbc(row[i]));
                }
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    /** Runs a query and returns its rows with the platform's value types. */
    public static synchronized List<Object[]> query(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<Object[]> rows = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = fromJdbc(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    /** Column labels and type names of a query, read without running it. */
    public static synchronized List<String[]> describe(String sql) {
        try (Statement st = init().createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM (" + sql + ") q LIMIT 0")) {
            ResultSetMetaData md = rs.getMetaData();
            List<String[]> cols = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                cols.add(new String[]{md.getColumnLabel(i), md.getColumnTypeName(i)});
            }
            return cols;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    public static long nextId() {
        return ((Number) query("SELECT NEXT VALUE FOR kd_id", new ArrayList<>()).get(0)[0]).longValue();
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = init().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, toJdbc(params.get(i)));
        }
        return ps;
    }

    public static Object toJdbc(Object v) {
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    public static Object fromJdbc(Object v) throws SQLException {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Clob) {
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        return v;
    }

    /** The columns of an entity table (lower-case name to SQL type name), in table order. */
    public static synchronized Map<String, String> columns(String table) {
        return columns.computeIfAbsent(table.toLowerCase(), t -> {
            Map<String, String> cols = new LinkedHashMap<>();
            for (Object[] r : query("SELECT column_name, data_type FROM information_schema.columns WHERE table_schema = 'public'"
                    + " AND table_name = ? ORDER BY ordinal_position", List.of(t))) {
                cols.put((String) r[0], (String) r[1]);
            }
            return cols;
        });
    }

    /** The schema's default values of an entity table's columns. */
    public static synchronized Map<String, Object> defaults(String table) {
        return defaults.computeIfAbsent(table.toLowerCase(), t -> {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Object[] r : query("SELECT column_name, column_default FROM information_schema.columns WHERE table_schema = 'public'"
                    + " AND table_name = ? AND column_default IS NOT NULL", List.of(t))) {
                map.put((String) r[0], query("SELECT " + r[1], new ArrayList<>()).get(0)[0]);
            }
            return map;
        });
    }

    /** The reference columns of an entity table and the tables they refer to. */
    public static synchronized Map<String, String> refs(String table) {
        return refs.computeIfAbsent(table.toLowerCase(), t -> {
            Map<String, String> map = new LinkedHashMap<>();
            for (Object[] r : query("SELECT k.column_name, p.table_name FROM information_schema.referential_constraints c"
                    + " JOIN information_schema.key_column_usage k ON k.constraint_name = c.constraint_name"
                    + " JOIN information_schema.key_column_usage p ON p.constraint_name = c.unique_constraint_name"
                    + " WHERE k.table_name = ?", List.of(t))) {
                map.put((String) r[0], (String) r[1]);
            }
            return map;
        });
    }

    /**
     * Rewrites an expression for H2: each identifier the resolver knows becomes its SQL, any other named
     * parameter (or '?') is bound (a Collection or array as a list), and 0L becomes a BIGINT literal.
     */
    public static String translate(String expr, Function<String, String> resolver, Map<String, ?> named,
                                   Iterator<?> positional, List<Object> out) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int n = expr.length();
        while (i < n) {
            char c = expr.charAt(i);
            int j = i + 1;
            if (c == '\'') {
                while (j < n && (expr.charAt(j) != '\'' || j + 1 < n && expr.charAt(j + 1) == '\'')) {
                    j += expr.charAt(j) == '\'' ? 2 : 1;
                }
                sb.append(expr, i, Math.min(j + 1, n));
                j++;
            } else if (c == '"') {
                j = expr.indexOf('"', j) + 1;
                sb.append(expr, i, j);
            } else if (Character.isDigit(c)) {
                while (j < n && (Character.isDigit(expr.charAt(j)) || expr.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (expr.charAt(j) == 'L' || expr.charAt(j) == 'l')) {
                    sb.append("CAST(").append(expr, i, j).append(" AS BIGINT)");
                    j++;
                } else {
                    sb.append(expr, i, j);
                }
            } else if (Character.isLetter(c) || c == '_') {
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_' || expr.charAt(j) == '.')) {
                    j++;
                }
                String word = expr.substring(i, j);
                String sql;
                if ((sql = resolver.apply(word)) != null) {
                    sb.append(sql);
                } else if (named != null && named.containsKey(word)) {
                    sb.append(bind(named.get(word), out));
                } else {
                    sb.append(word);
                }
            } else if (c == '?' && positional != null) {
                sb.append(bind(positional.next(), out));
            } else {
                sb.append(c);
            }
            i = j;
        }
        return sb.toString();
    }

    /** Binds a value: a Collection or array becomes "(?, ?)", anything else "?". */
    public static String bind(Object value, List<Object> out) {
        if (value instanceof Object[]) {
            value = java.util.Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder("(");
            for (Object v : (Collection<?>) value) {
                sb.append(sb.length() > 1 ? ", ?" : "?");
                out.add(v);
            }
            return sb.append(')').toString();
        }
        out.add(value);
        return "?";
    }

    /** Splits a select list at the commas that are not inside brackets or quotes. */
    public static List<String> splitTopLevel(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(list.substring(start).trim());
        return items;
    }

    /** Splits "expr as alias" or "path alias" into {expr, alias}; the alias is null when none is given. */
    public static String[] alias(String item) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([\\w.]+)$").matcher(item.trim());
        if (m.matches()) {
            return new String[]{m.group(1).trim(), m.group(2)};
        }
        m = java.util.regex.Pattern.compile("^([\\w.]+)\\s+(\\w+)$").matcher(item.trim());
        if (m.matches()) {
            return new String[]{m.group(1), m.group(2)};
        }
        return new String[]{item.trim(), null};
    }

    public static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }
}
