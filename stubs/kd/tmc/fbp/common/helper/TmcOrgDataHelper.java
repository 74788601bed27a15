// Stand-in for the foundation module's TmcOrgDataHelper: org views' org trees (table fbd_orgstructure) and users' view permissions (fbd_userorgperm).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

    /** org id to parent org id (0 for a root) of the view, in tree order (parents before children). */
    private static Map<Long, Long> relations(Long orgViewId) {
        Map<Long, Long> parents = new LinkedHashMap<>();
        QFilter filter = new QFilter("orgview", "=", orgViewId == null ? 0L : orgViewId);
        for (DynamicObject row : QueryServiceHelper.query("fbd_orgstructure", "org.id as org, parent.id as parent", filter.toArray())) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        List<Long> order = subordinates(parents, Collections.singletonList(0L), false, true);
        Map<Long, Long> sorted = new LinkedHashMap<>();
        order.forEach(org -> sorted.put(org, parents.get(org)));
        parents.forEach(sorted::putIfAbsent);
        return sorted;
    }

    /** Breadth-first walk from the roots: their children (all levels or the first), the roots first when includeSelf. */
    private static List<Long> subordinates(Map<Long, Long> parents, List<Long> roots, boolean includeSelf, boolean allLevels) {
        Set<Long> result = new LinkedHashSet<>();
        if (roots == null) {
            return new ArrayList<>();
        }
        for (Long root : roots) {
            if (includeSelf && parents.containsKey(root)) {
                result.add(root);
            }
            List<Long> level = Collections.singletonList(root);
            while (!level.isEmpty()) {
                List<Long> next = new ArrayList<>();
                for (Map.Entry<Long, Long> e : parents.entrySet()) {
                    if (level.contains(e.getValue()) && !e.getKey().equals(e.getValue()) && result.add(e.getKey())) {
                        next.add(e.getKey());
                    }
                }
                level = allLevels ? next : Collections.emptyList();
            }
        }
        return new ArrayList<>(result);
    }

    public static List<Long> getAllOrgIdsByViewId(Long orgViewId) {
        return new ArrayList<>(relations(orgViewId).keySet());
    }

    /** The view's root org id as text, null when the view has no org. */
    public static String getOrgRootId(Long orgViewId) {
        return relations(orgViewId).entrySet().stream().filter(e -> e.getValue() == 0L)
                .map(e -> String.valueOf(e.getKey())).findFirst().orElse(null);
    }

    /** The orgs under the roots in the view, all levels or only the direct children, with the roots themselves when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(Long orgViewId, List<Long> roots, boolean includeSelf, boolean allLevels) {
        return subordinates(relations(orgViewId), roots, includeSelf, allLevels);
    }

    public static List<Long> getAllSubordinateOrgsForCache(long orgViewId, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(orgViewId, orgIds, includeSelf, true);
    }

    /** The direct children of orgId in the view (and orgId itself when includeSelf). */
    public static List<Long> getSecondOrgIdsForCache(long orgViewId, long orgId, boolean includeSelf) {
        return getAllSubordinateOrgs(orgViewId, Collections.singletonList(orgId), includeSelf, false);
    }

    /** The view's relation rows: org, parent (0 for the root). */
    public static DataSet getOrgDateSet(Long orgViewId) {
        RowMeta meta = new RowMeta(new String[]{"org", "parent"}, new DataType[]{DataType.LongType, DataType.LongType});
        var builder = Algo.create("TmcOrgDataHelper.getOrgDateSet").createDataSetBuilder(meta);
        relations(orgViewId).forEach((org, parent) -> builder.append(new Object[]{org, parent}));
        return builder.build();
    }

    /** The org views the user may use (column id), null when none. */
    public static DataSet getAuthorizedBankOrgViewDataSet(long userId) {
        Set<Long> views = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("fbd_userorgperm", "orgview.id as orgview", new QFilter("user", "=", userId).toArray())) {
            views.add(row.getLong("orgview"));
        }
        if (views.isEmpty()) {
            return null;
        }
        RowMeta meta = new RowMeta(new String[]{"id"}, new DataType[]{DataType.LongType});
        var builder = Algo.create("TmcOrgDataHelper.getAuthorizedBankOrgViewDataSet").createDataSetBuilder(meta);
        views.forEach(id -> builder.append(new Object[]{id}));
        return builder.build();
    }

    /** The highest org of the view that the user is permitted (the first in tree order), null when none. */
    public static Long getPermRootOrgId(long userId, String appId, String entity, String permItemId, Long orgViewId) {
        QFilter filter = new QFilter("user", "=", userId).and("orgview", "=", orgViewId);
        Set<Long> permitted = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("fbd_userorgperm", "org.id as org", filter.toArray())) {
            permitted.add(row.getLong("org"));
        }
        return relations(orgViewId).keySet().stream().filter(permitted::contains).findFirst().orElse(null);
    }
}
