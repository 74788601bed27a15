// Stand-in for the foundation module's TmcParameterHelper: app parameters per org from table bos_appparam.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcParameterHelper {
    /** The app's integer parameter for the org; the app-wide row (no org) when the org has none; 0 when neither exists. */
    public static int getAppIntParameter(String appId, long orgId, String key) {
        QFilter filter = new QFilter("appid", "=", appId).and("paramkey", "=", key);
        String value = null;
        for (DynamicObject row : QueryServiceHelper.query("bos_appparam", "org.id as org, paramvalue", filter.toArray())) {
            long rowOrg = row.getLong("org");
            if (rowOrg == orgId || (rowOrg == 0L && value == null)) {
                value = row.getString("paramvalue");
            }
        }
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }
}
