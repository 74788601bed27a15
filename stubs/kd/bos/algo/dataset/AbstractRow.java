// Stand-in for the platform's row implementation: the values of one DataSet row with their RowMeta.
package kd.bos.algo.dataset;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class AbstractRow implements Row, Serializable {
    private static final long serialVersionUID = 1L;
    private final RowMeta meta;
    private final Object[] values;

    public AbstractRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    /** A standalone copy of the row. */
    public Row persist() {
        return new AbstractRow(meta, values.clone());
    }

    public Object[] values() {
        return values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + field);
        }
        return values[i];
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    @Override
    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    @Override
    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    @Override
    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    @Override
    public Date getDate(String field) {
        return (Date) get(field);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
