// Stand-in for the platform's OrgUnitServiceHelper: the root org is the bos_org row without a parent (the lowest id if several).
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The root org's id, 0 when bos_org has none. */
    public static long getRootOrgId() {
        long root = 0L;
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{QFilter.isNull("parent")})) {
            long id = org.getLong("id");
            root = root == 0L ? id : Math.min(root, id);
        }
        return root;
    }
}
