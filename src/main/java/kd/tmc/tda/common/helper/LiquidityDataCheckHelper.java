/*
 * Checks liquidity (solvency) indicator data before real-time calculation. getRealQueryDate picks
 * the query date to use by asking checkCurAssetsDebtRate whether the liquidity bill of the
 * preceding accounting period has positive assets and debt. If not, it steps back up to two
 * months. isEmptyRow tests a result row against INDICATOR_FIELDS, as adjusted by the
 * ILiquidityIndicatorDetailInterface extension through resetIndicatorFields.
 */
package kd.tmc.tda.common.helper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 偿债能力实时计算 指标异常处理类
 */
public class LiquidityDataCheckHelper {

    // 偿债能力指标字段
    public final static String[] INDICATOR_FIELDS = {"assetsdebtrate", "intdebtrate", "quickratio", "flowratio", "intcoverratio", "duethreemonthamt","fundduethreemthratio","duethreemonthratio"};

    /**
     * 检查查询日期上一会计期间的偿债能力数据中资产和负债金额是否均大于0
     */
    public static boolean checkCurAssetsDebtRate(Long orgViewId, Long orgId, Date queryDate) {

        Calendar c = Calendar.getInstance();
        c.setTime(queryDate);
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so it already equals the number of the previous month: a
        // March date gives period 2 of the same year. January gives 0, which is turned into period
        // 12 of the prior year.
        int month = c.get(Calendar.MONTH);
        if (month == 0) {
            year = year - 1;
            month = 12;
        }

        QFilter qFilter = new QFilter("orgview.id", "=", orgViewId);
        qFilter.and("org.id", "=", orgId);
        qFilter.and("accountyear", "=", year);
        qFilter.and("accountperiod", "=", month);

        DynamicObject liquidityData = BusinessDataServiceHelper.loadSingle("tda_liquiditybill", "id,assetsamt,debtamt", qFilter.toArray());

        // Both amounts must be present and strictly positive. A missing bill or a zero or negative
        // amount gives false.
        if (liquidityData != null && liquidityData.getBigDecimal("assetsamt") != null && liquidityData.getBigDecimal("assetsamt").compareTo(BigDecimal.ZERO) > 0
                && liquidityData.getBigDecimal("debtamt") != null && liquidityData.getBigDecimal("debtamt").compareTo(BigDecimal.ZERO) > 0) {
            return true;
        }

        return false;
    }

    public static Date getRealQueryDate(Map<String, Object> paramMap) {
        // org and orgview must be non-null DynamicObjects, otherwise this throws a
        // NullPointerException or ClassCastException.
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // querydate may be absent, in which case the current date is used. It may also be a String
        // in yyyy-MM-dd HH:mm:ss form, or a Date.
        Object date = paramMap.get("querydate");
        Date queryDate;
        if (date == null) {
            queryDate = DateUtils.getCurrentDate();

        } else if (date instanceof String) {
            queryDate = DateUtils.stringToDate((String) date, "yyyy-MM-dd HH:mm:ss");
        } else {
            queryDate = (Date) date;
        }

        queryDate = DateUtils.truncateDate(queryDate);
        queryDate = DecisionCommonHelper.fixQueryDate(queryDate);
        if (LiquidityDataCheckHelper.checkCurAssetsDebtRate(orgViewId, orgId, queryDate)) {
            return queryDate;
        }

        // Each fallback date goes through the same check, which always looks at the period before
        // that date's own month. If none of the three dates passes, the adjusted queryDate is
        // still returned.
        Date lastMonthDate = DateUtils.getLastDateOfAnyMonth(queryDate, -1);
        if (LiquidityDataCheckHelper.checkCurAssetsDebtRate(orgViewId, orgId, lastMonthDate)) {
            return lastMonthDate;
        }

        Date lastTwoMonthDate = DateUtils.getLastDateOfAnyMonth(queryDate, -2);
        if (LiquidityDataCheckHelper.checkCurAssetsDebtRate(orgViewId, orgId, lastTwoMonthDate)) {
            return lastTwoMonthDate;
        }
        return queryDate;
    }

    /**
     * 判断指标是否为全为空
     */
    public static boolean isEmptyRow(Row row) {
        String[] indicatorFields = resetIndicatorFields(INDICATOR_FIELDS);
        for (String col : indicatorFields) {
            BigDecimal decimal = row.getBigDecimal(col);
            // A single non-null, non-zero indicator makes the row non-empty; null and zero both
            // count as empty.
            if (null != decimal && BigDecimal.ZERO.compareTo(decimal) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据扩展点修改指标字段
     */
    public static String[] resetIndicatorFields(String[] fields) {
        PluginProxy<ILiquidityIndicatorDetailInterface> pluginProxy = PluginProxy.create(ILiquidityIndicatorDetailInterface.class, "kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface");
        List<String[]> lists = pluginProxy.callReplace(plugin -> plugin.resetIndicatorFiles(fields));
        if (EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty((lists.get(0)))) {
            return  lists.get(0);
        } else {
            return fields;
        }
    }

}
