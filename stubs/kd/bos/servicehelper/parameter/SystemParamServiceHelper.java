// Stand-in for the platform's SystemParamServiceHelper: an app's custom parameters, read from table bos_appcustomparam.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> values = new HashMap<>();
        QFilter filter = new QFilter("appid", "=", param.getAppId());
        for (DynamicObject row : QueryServiceHelper.query("bos_appcustomparam", "paramkey, paramvalue", filter.toArray())) {
            values.put(row.getString("paramkey"), row.getString("paramvalue"));
        }
        return values;
    }
}
