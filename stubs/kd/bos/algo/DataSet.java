// Stand-in for the platform's DataSet: an immutable H2 table of rows; every operation runs as SQL over it and
// gives a new DataSet. Iteration is one pass, as on the platform; copy() gives a fresh pass over the same rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.stub.H2;

public class DataSet implements Iterator<Row>, Iterable<Row> {
    private static final AtomicLong COUNTER = new AtomicLong();
    private final String table;
    private final RowMeta rowMeta;
    private List<Object[]> rows;
    private int cursor;

    private DataSet(String table, RowMeta rowMeta) {
        this.table = table;
        this.rowMeta = rowMeta;
    }

    /** Materializes a query into a new table. */
    public static DataSet fromSql(String select, List<Object> params) {
        String table = "ds_" + COUNTER.incrementAndGet();
        H2.execute("CREATE TABLE " + table + " AS " + select, params.toArray());
        List<String[]> cols = H2.describe("SELECT * FROM " + table);
        Field[] fields = new Field[cols.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(cols.get(i)[0], DataType.of(cols.get(i)[1]));
        }
        return new DataSet(table, new RowMeta(fields));
    }

    /** A DataSet of rows given in Java. */
    public static DataSet of(RowMeta meta, List<Object[]> values) {
        String table = "ds_" + COUNTER.incrementAndGet();
        StringBuilder ddl = new StringBuilder();
        for (Field f : meta.getFields()) {
            ddl.append(ddl.length() == 0 ? "" : ", ").append(H2.quote(f.getName())).append(' ').append(f.getDataType().getSqlType());
        }
        H2.execute("CREATE TABLE " + table + " (" + ddl + ")");
        String marks = String.join(", ", Collections.nCopies(meta.getFields().length, "?"));
        H2.executeBatch("INSERT INTO " + table + " VALUES (" + marks + ")", values);
        return new DataSet(table, meta);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    private String col(String name) {
        int i = rowMeta.getFieldIndex(name);
        return i < 0 ? null : H2.quote(rowMeta.getFieldNames()[i]);
    }

    private String expr(String expr, Map<String, ?> params, List<Object> out) {
        return H2.translate(expr, this::col, params, null, out);
    }

    private DataSet selectSql(String items, String where, List<Object> params) {
        return fromSql("SELECT " + items + " FROM " + table + (where == null ? "" : " WHERE " + where)
                + " ORDER BY _ROWID_", params);
    }

    private String allColumns() {
        StringBuilder sb = new StringBuilder();
        for (String f : rowMeta.getFieldNames()) {
            sb.append(sb.length() == 0 ? "" : ", ").append(H2.quote(f));
        }
        return sb.toString();
    }

    public DataSet copy() {
        return new DataSet(table, rowMeta);
    }

    public boolean isEmpty() {
        return H2.query("SELECT 1 FROM " + table + " LIMIT 1", new ArrayList<>()).isEmpty();
    }

    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    public DataSet filter(String expr, Map<String, Object> params) {
        List<Object> out = new ArrayList<>();
        String where = expr(expr, params, out);
        return selectSql(allColumns(), where, out);
    }

    public DataSet select(String fields) {
        return select(H2.splitTopLevel(fields).toArray(new String[0]));
    }

    public DataSet select(String[] fields) {
        List<Object> out = new ArrayList<>();
        return selectSql(items(fields, this::col, out), null, out);
    }

    /** Select items "expr [as] alias" over the given resolver; an item without alias keeps its own name. */
    static String items(String[] fields, Function<String, String> resolver, List<Object> out) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            String[] ea = H2.alias(field);
            String name = ea[1] == null ? ea[0] : ea[1];
            sb.append(sb.length() == 0 ? "" : ", ").append(H2.translate(ea[0], resolver, null, null, out))
                    .append(" AS ").append(H2.quote(name));
        }
        return sb.toString();
    }

    public DataSet addField(String expr, String field) {
        return addFields(new String[]{expr}, new String[]{field});
    }

    public DataSet addFields(String[] exprs, String[] fields) {
        List<Object> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder(allColumns());
        for (int i = 0; i < exprs.length; i++) {
            sb.append(", ").append(expr(exprs[i], null, out)).append(" AS ").append(H2.quote(fields[i]));
        }
        return selectSql(sb.toString(), null, out);
    }

    public DataSet updateField(String field, String expr) {
        List<Object> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String f : rowMeta.getFieldNames()) {
            sb.append(sb.length() == 0 ? "" : ", ");
            sb.append(f.equalsIgnoreCase(field) ? expr(expr, null, out) + " AS " + H2.quote(f) : H2.quote(f));
        }
        return selectSql(sb.toString(), null, out);
    }

    public DataSet removeFields(String[] fields) {
        List<String> removed = new ArrayList<>();
        for (String f : fields) {
            removed.add(f.toLowerCase());
        }
        String[] kept = Arrays.stream(rowMeta.getFieldNames()).filter(f -> !removed.contains(f.toLowerCase())).toArray(String[]::new);
        return select(kept);
    }

    public DataSet union(DataSet other) {
        return fromSql("SELECT " + allColumns() + " FROM (SELECT 0 AS u_k, _ROWID_ AS u_r, * FROM " + table
                + " UNION ALL SELECT 1, _ROWID_, * FROM " + other.table + ") q ORDER BY u_k, u_r", new ArrayList<>());
    }

    public DataSet orderBy(String[] fields) {
        List<Object> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            sb.append(expr(f, null, out)).append(", ");
        }
        return fromSql("SELECT " + allColumns() + " FROM " + table + " ORDER BY " + sb + "_ROWID_", out);
    }

    /** One DataSet per expression, plus one of the rows that match none when includeOther is true. */
    public DataSet[] splitByFilter(String[] exprs, boolean includeOther) {
        List<DataSet> sets = new ArrayList<>();
        StringBuilder other = new StringBuilder("TRUE");
        for (String e : exprs) {
            sets.add(filter(e));
            other.append(" AND NOT COALESCE((").append(e).append("), FALSE)");
        }
        if (includeOther) {
            sets.add(filter(other.toString()));
        }
        return sets.toArray(new DataSet[0]);
    }

    public DataSet map(MapFunction function) {
        List<Object[]> values = new ArrayList<>();
        for (Row row : copy()) {
            values.add(function.map(row));
        }
        return of(function.getResultRowMeta(), values);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, "INNER");
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, "LEFT");
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    String table() {
        return table;
    }

    String column(String name) {
        return col(name);
    }

    @Override
    public boolean hasNext() {
        // This stub reads all the rows into memory at the first call, while the platform streams
        // them.
        if (rows == null) {
            rows = H2.query("SELECT * FROM " + table + " ORDER BY _ROWID_", new ArrayList<>());
        }
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new AbstractRow(rowMeta, rows.get(cursor++));
    }

    /** Releases the rows read for iteration; the pass ends here. */
    public void close() {
        // This stub drops only the rows of the current pass; unlike the platform, the table stays,
        // so copy() can still read it.
        rows = Collections.emptyList();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }
}
