/*
 * Offsets intra-group financing for a consolidated view: with the org relations of the view
 * (rows of org and parent), a row whose org (or the named org field) and whose creditorinnerorg
 * both lie under the chosen org, the org itself included, is a loan inside the consolidation
 * scope, and its amount field becomes 0. Other rows keep their amount and every column stays.
 */
package kd.tmc.tda.common.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

import org.apache.commons.lang.StringUtils;

/**
 * 合并抵消处理
 */
public class MergeOffsetHandler {

    public static DataSet addMergeOffsetField(DataSet data, DataSet orgDateSet, String amountField, Long orgId) {
        return addMergeOffsetField(data, orgDateSet, amountField, orgId, "org");
    }

    /**
     * @param orgField 数据行本方组织字段（贷方为 creditor），与对手方 creditorinnerorg 同在 orgId 下级时抵消
     */
    public static DataSet addMergeOffsetField(DataSet data, DataSet orgDateSet, String amountField, Long orgId, String orgField) {
        if (orgId == null) {
            return data;
        }
        Map<Long, List<Long>> children = new HashMap<>(16);
        for (Row row : orgDateSet.copy()) {
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        // orgId 及其全部下级组织
        Set<Long> scope = new LinkedHashSet<>();
        Deque<Long> todo = new ArrayDeque<>(Collections.singletonList(orgId));
        while (!todo.isEmpty()) {
            Long id = todo.poll();
            if (scope.add(id)) {
                todo.addAll(children.getOrDefault(id, Collections.emptyList()));
            }
        }
        String in = toInList(scope);
        return data.updateField(amountField, "case when " + orgField + " in " + in + " and creditorinnerorg in " + in
                + " then 0 else " + amountField + " end");
    }

    /**
     * 组织id的字面量列表，如 (10,20)；空集合为 (0)
     */
    static String toInList(Collection<Long> ids) {
        return "(" + (ids.isEmpty() ? "0" : StringUtils.join(ids, ",")) + ")";
    }
}
