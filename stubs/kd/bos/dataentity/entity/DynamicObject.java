// Stand-in for the platform's DynamicObject: one entity row as a map of property values; a reference property
// holds the referenced id and reads as the referenced object, and a dotted path reads through references.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.H2;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, DynamicObject> refs = new HashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The stored values, references as ids. */
    public Map<String, Object> values() {
        return values;
    }

    private String refTable(String key) {
        return type == null ? null : H2.refs(type.getName()).get(key);
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        String refTable = refTable(key);
        if (refTable != null) {
            Object id = values.get(key);
            if (id == null || id instanceof Number && ((Number) id).longValue() == 0) {
                return null;
            }
            DynamicObject ref = refs.get(key);
            if (ref == null || !id.equals(ref.getPkValue())) {
                ref = BusinessDataServiceHelper.loadSingle(id, refTable);
                refs.put(key, ref);
            }
            return ref;
        }
        int dot = key.indexOf('.');
        if (dot > 0 && !values.containsKey(key)) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        return values.get(key);
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        if (value instanceof DynamicObject) {
            refs.put(key, (DynamicObject) value);
            value = ((DynamicObject) value).getPkValue();
        }
        values.put(key, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
