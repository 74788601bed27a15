// Stand-in for the foundation module's TmcBusinessBaseHelper: an org's base currency record.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcBusinessBaseHelper {
    /** The bd_currency record of the org's base currency, null when the org has none. */
    public static DynamicObject getBaseCurrency(Long orgId) {
        Long currency = AmountTransHelper.getOrgBaseCurrency(orgId);
        return currency == null ? null : BusinessDataServiceHelper.loadSingleFromCache(currency, "bd_currency");
    }
}
