// Stand-in infrastructure for the platform's ORM: resolves dotted property paths of an entity into LEFT JOINs
// along its reference columns and entry tables, and builds the SQL of a query over them.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class EntityQuery {
    private final String entity;
    private final Map<String, String[]> joins = new LinkedHashMap<>();
    private final StringBuilder from;

    public EntityQuery(String entity) {
        this.entity = entity.toLowerCase();
        this.from = new StringBuilder(this.entity + " t0");
        if (H2.columns(this.entity).isEmpty()) {
            throw new IllegalArgumentException("no entity " + entity);
        }
    }

    /** The SQL of a property path, or null when the path names no property. */
    public String path(String path) {
        return resolve(path, true);
    }

    /** As path, but an empty reference stays null instead of reading as 0. */
    public String rawPath(String path) {
        return resolve(path, false);
    }

    private String resolve(String path, boolean zeroForEmptyRef) {
        String[] segs = path.toLowerCase().split("\\.");
        String alias = "t0";
        String table = entity;
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            boolean last = i == segs.length - 1;
            String ref = H2.refs(table).get(seg);
            if (H2.columns(table).containsKey(seg)) {
                String col = alias + "." + H2.quote(seg);
                if (last) {
                    return ref != null && zeroForEmptyRef ? "COALESCE(" + col + ", 0)" : col;
                }
                if (ref == null) {
                    return null;
                }
                alias = join(prefix, ref, alias + "." + H2.quote(seg), "id");
                table = ref;
            } else if (!H2.columns(table + "_" + seg).isEmpty()) {
                String parent = table;
                String child = table + "_" + seg;
                String fk = H2.refs(child).entrySet().stream().filter(e -> e.getValue().equals(parent))
                        .map(Map.Entry::getKey).findFirst().orElse("parent");
                alias = join(prefix, child, alias + ".id", fk);
                table = child;
                if (last) {
                    return alias + ".id";
                }
            } else {
                return null;
            }
        }
        return null;
    }

    private String join(String prefix, String table, String leftKey, String rightColumn) {
        String[] j = joins.get(prefix);
        if (j == null) {
            String alias = "t" + (joins.size() + 1);
            j = new String[]{alias};
            joins.put(prefix, j);
            from.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append('.')
                    .append(H2.quote(rightColumn)).append(" = ").append(leftKey);
        }
        return j[0];
    }

    /** SELECT items FROM the entity with its joins WHERE the filters. */
    public String sql(String selectFields, QFilter[] filters, String orderBy, List<Object> params) {
        List<Object> selectParams = new ArrayList<>();
        StringBuilder items = new StringBuilder();
        for (String item : H2.splitTopLevel(selectFields)) {
            String[] ea = H2.alias(item);
            items.append(items.length() == 0 ? "" : ", ").append(H2.translate(ea[0], this::path, null, null, selectParams))
                    .append(" AS ").append(H2.quote(ea[1] == null ? ea[0] : ea[1]));
        }
        List<Object> whereParams = new ArrayList<>();
        String where = where(filters, whereParams);
        String order = "";
        if (orderBy != null && !orderBy.isBlank()) {
            order = " ORDER BY " + H2.translate(orderBy, this::path, null, null, whereParams);
        }
        params.addAll(selectParams);
        params.addAll(whereParams);
        return "SELECT " + items + " FROM " + from + " WHERE " + where + order;
    }

    public String where(QFilter[] filters, List<Object> params) {
        StringBuilder where = new StringBuilder("TRUE");
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    where.append(" AND (").append(f.toSql(this, params)).append(')');
                }
            }
        }
        return where.toString();
    }

    /** The ids of the entity's rows that match the filters. */
    public List<Object> ids(QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        String where = where(filters, params);
        List<Object> ids = new ArrayList<>();
        for (Object[] r : H2.query("SELECT DISTINCT t0.id FROM " + from + " WHERE " + where + " ORDER BY t0.id", params)) {
            ids.add(r[0]);
        }
        return ids;
    }
}
