// Stand-in for the foundation module's TmcDataServiceHelper: loading, creating and saving entity objects through the platform services.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /** The first object matching the filters, with all its fields; null when none. */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, "id", filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entity, "id", filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entity, fields, filters);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, fields, filters);
    }

    public static Object[] save(DynamicObject[] objects) {
        return SaveServiceHelper.save(objects);
    }
}
