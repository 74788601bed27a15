// Stand-in for the platform's query filter: a condition on entity property paths, turned into SQL with its
// values bound as parameters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.stub.EntityQuery;
import kd.bos.stub.H2;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** A filter written as an expression with '?' placeholders. */
    public static QFilter of(String expr, Object... params) {
        return new QFilter(expr, "expr", params);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[]{nest[0], nest[1] == null ? null : ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    /** The condition as SQL over the query's paths; values go to params. */
    public String toSql(EntityQuery query, List<Object> params) {
        String sql = own(query, params);
        for (Object[] nest : nests) {
            if (nest[1] != null) {
                sql = "(" + sql + ") " + nest[0] + " (" + ((QFilter) nest[1]).toSql(query, params) + ")";
            }
        }
        return sql;
    }

    private String own(EntityQuery query, List<Object> params) {
        if ("expr".equals(cp)) {
            return H2.translate(property, query::path, null, Arrays.asList((Object[]) value).iterator(), params);
        }
        String col = "is null".equals(cp) ? query.rawPath(property) : query.path(property);
        if (col == null) {
            throw new IllegalArgumentException("no property " + property);
        }
        if (value == null || "is null".equals(cp)) {
            return col + ("!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp) ? " IS NOT NULL" : " IS NULL");
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            Object v = value instanceof Collection || value instanceof Object[] ? value : List.of(value);
            return col + " " + cp.toUpperCase() + " " + H2.bind(v, params);
        }
        return col + " " + cp + " " + H2.bind(value, params);
    }
}
