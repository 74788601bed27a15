/*
 * Turns the condition that a scenario setting stores into a QFilter and finds the bank accounts
 * it selects. A stored condition tag is a JSON object of property path to the values allowed,
 * e.g. {"company":[101,102],"bank.finorgtype.type":["3"]}: each entry is one condition (in for a
 * list, = for a single value), all of them must hold.
 */
package kd.tmc.tda.common.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 控制条件
 */
public class CtrlConditionHelper {

    /**
     * @param entity 条件字段所属实体
     * @param tag    条件（JSON对象：字段 → 值列表）
     * @return 条件对应的过滤，条件为空时返回null
     */
    public static QFilter getFilterFromTag(String entity, String tag) {
        if (EmptyUtil.isEmpty(tag)) {
            return null;
        }
        JSONObject conditions = JSON.parseObject(tag);
        QFilter filter = null;
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            Object value = condition.getValue();
            QFilter one = new QFilter(condition.getKey(), value instanceof Collection ? "in" : "=", value);
            filter = filter == null ? one : filter.and(one);
        }
        return filter;
    }

    /**
     * 符合过滤条件的银行账户id；无条件时为空集
     */
    public static Set<Long> getBankAcctSet(QFilter filter) {
        if (filter == null) {
            return new HashSet<>();
        }
        return QueryServiceHelper.query("bd_accountbanks", "id", filter.toArray()).stream()
                .map(account -> account.getLong("id")).collect(Collectors.toSet());
    }
}
