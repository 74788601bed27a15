// Stand-in for the foundation module's TmcOperateServiceHelper: runs an entity operation; only "save" exists here.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcOperateServiceHelper {
    public static Object[] execOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        if (!"save".equals(operation)) {
            throw new UnsupportedOperationException("operation " + operation + " on " + entity);
        }
        return SaveServiceHelper.save(objects);
    }
}
