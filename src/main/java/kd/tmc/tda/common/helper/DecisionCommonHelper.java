/*
 * Common rules of the decision-analysis pages. fixQueryDate keeps a query date from running past
 * today: the analysis has no data from the future, so a later date becomes today.
 */
package kd.tmc.tda.common.helper;

import java.util.Date;

import kd.tmc.fbp.common.util.DateUtils;

/**
 * 决策分析公共方法
 */
public class DecisionCommonHelper {

    /**
     * 查询日期晚于今天（或为空）时取今天零点，否则原样返回
     */
    public static Date fixQueryDate(Date queryDate) {
        Date today = DateUtils.truncateDate(DateUtils.getCurrentDate());
        return queryDate == null || queryDate.after(today) ? today : queryDate;
    }
}
