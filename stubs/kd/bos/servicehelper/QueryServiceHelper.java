// Stand-in for the platform's query service: select lists and filters over entity paths run as SQL in H2.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityQuery;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Object> params = new ArrayList<>();
        return DataSet.fromSql(new EntityQuery(entityName).sql(selectFields, filters, orderBys, params), params);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DataSet ds = queryDataSet(entityName, entityName, selectFields, filters, null);
        String[] names = ds.getRowMeta().getFieldNames();
        DynamicObjectCollection rows = new DynamicObjectCollection();
        ds.forEach(row -> {
            DynamicObject object = new DynamicObject(null);
            for (int i = 0; i < names.length; i++) {
                object.set(names[i], row.get(i));
            }
            rows.add(object);
        });
        return rows;
    }
}
