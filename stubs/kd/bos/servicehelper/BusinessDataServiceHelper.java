// Stand-in for the platform's business data service: loads entity rows from H2 as DynamicObjects and creates
// new ones filled with the schema's defaults.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityQuery;
import kd.bos.stub.H2;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject object = new DynamicObject(new MainEntityType(entityName));
        for (Map.Entry<String, Object> e : H2.defaults(entityName).entrySet()) {
            object.set(e.getKey(), e.getValue());
        }
        object.set("id", 0L);
        return object;
    }

    /** The object with that primary key; null when there is none, or no key (a null pk). */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        if (pk == null) {
            return null;
        }
        String[] columns = H2.columns(entityName).keySet().toArray(new String[0]);
        List<Object[]> rows = H2.query("SELECT " + String.join(", ", quoted(columns)) + " FROM " + entityName + " WHERE id = ?",
                List.of(H2.toJdbc(pk)));
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject object = new DynamicObject(new MainEntityType(entityName));
        for (int i = 0; i < columns.length; i++) {
            object.set(columns[i], rows.get(0)[i]);
        }
        return object;
    }

    private static String[] quoted(String[] columns) {
        String[] q = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            q[i] = H2.quote(columns[i]);
        }
        return q;
    }

    /**
     * This stub has no cache and reads H2 on each call, while the platform serves the object from
     * its business data cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /**
     * selectProperties is ignored here, so every table column is loaded, while the platform loads
     * only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : new EntityQuery(entityName).ids(filters)) {
            objects.add(loadSingle(id, entityName));
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }
}
