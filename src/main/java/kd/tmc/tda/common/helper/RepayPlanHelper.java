/*
 * Spreads each financing row's outstanding principal (repayamount) over the repayment-plan entries
 * of its bill that fall due after the query date: one row per entry, with the entry's share of the
 * amount and the entry's date as expiredate. A row whose bill has no such entry stays whole. Shares
 * follow the planned principals, so the amount keeps its (base) currency and the pieces add up to
 * the row's repayamount. The columns stay those of the given set.
 */
package kd.tmc.tda.common.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 还款计划处理
 */
public class RepayPlanHelper {

    /**
     * 按贷款单据的还款计划拆分
     */
    public static DataSet handleRepayPlan(String algoKey, Date queryDate, Long baseCurrency, Long orgViewId, DataSet ds) {
        return handleRepayPlan(algoKey, queryDate, baseCurrency, orgViewId, ds, FinanceDataHelper.LOAN_FORM_ID);
    }

    /**
     * 按 formId 单据的还款计划（分录 repayplan_entry，单据id即数据行id）拆分；
     * 金额按计划本金占比拆分，已是本位币，baseCurrency、orgViewId 无需再折算
     */
    public static DataSet handleRepayPlan(String algoKey, Date queryDate, Long baseCurrency, Long orgViewId, DataSet ds, String formId) {
        String[] fields = ds.getRowMeta().getFieldNames();
        Set<Long> ids = new HashSet<>(16);
        for (Row row : ds.copy().select("id")) {
            ids.add(row.getLong("id"));
        }
        QFilter filter = new QFilter("id", "in", ids).and("repayplan_entry.e_plandate", ">", queryDate)
                .and("repayplan_entry.e_planamount", ">", 0);
        DataSet plan = QueryServiceHelper.queryDataSet(algoKey, formId,
                "id as planbillid,repayplan_entry.e_plandate as plandate,repayplan_entry.e_planamount as planamount",
                filter.toArray(), null);
        DataSet planSum = plan.copy().groupBy(new String[]{"planbillid"}).sum("planamount", "plansum").finish();
        plan = plan.join(planSum).on("planbillid", "planbillid")
                .select(new String[]{"planbillid", "plandate", "planamount"}, new String[]{"plansum"}).finish();
        ds = ds.leftJoin(plan).on("id", "planbillid").select(fields, new String[]{"plandate", "planamount", "plansum"}).finish();
        ds = ds.updateField("repayamount", "case when plandate is null then repayamount else round(repayamount * planamount / plansum, 10) end")
                .updateField("expiredate", "case when plandate is null then expiredate else plandate end");
        return ds.select(fields);
    }
}
