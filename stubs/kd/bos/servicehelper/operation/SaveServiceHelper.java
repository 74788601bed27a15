// Stand-in for the platform's save service: a new object (id 0) gets an id and is inserted, a loaded one updated.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.H2;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /**
     * Only the table's own columns are written, so entries are not saved, while the platform saves
     * an object together with its entries.
     */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            String table = object.getDataEntityType().getName();
            if (object.getLong("id") == 0L) {
                object.set("id", H2.nextId());
            }
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> e : object.values().entrySet()) {
                if (H2.columns(table).containsKey(e.getKey())) {
                    columns.add(H2.quote(e.getKey()));
                    values.add(e.getValue());
                }
            }
            H2.execute("MERGE INTO " + table + " (" + String.join(", ", columns) + ") KEY (id) VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        }
        return objects;
    }
}
