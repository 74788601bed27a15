/*
 * Builds the inter-company loan dataset used for term analysis, for either the debit (borrowing)
 * side or the credit (lending) side. getInterLoanTermData gets whole-view data from the cache.
 * When caching is off or disabled for the key, it queries only the given organizations instead.
 * getAllViewData does the actual query and the repayment-plan step, and getCacheKey ties cached
 * data to view, date and side. The result is then narrowed by the loan range: outgroup rewrites
 * in-group rows with merge-offset fields, and ingroup keeps only in-group rows.
 */
package kd.tmc.tda.common.helper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.cache.CacheManager;

public class InterCompanyLoansTermHelper {

    public static DataSet getInterLoanTermData(String algoKey, List<Long> allOrgIds, Date queryDate, Long baseCurrency,
                                               Long orgViewId, Long orgId, DataSet orgDateSet, boolean isDebit) {
        // Defaults the loan range to outgroup, so callers that give no range get in-group amounts
        // offset.
        return getInterLoanTermData(algoKey, allOrgIds, queryDate, baseCurrency, orgViewId, orgId, orgDateSet, isDebit, "outgroup");
    }

    public static DataSet getInterLoanTermData(String algoKey, List<Long> allOrgIds, Date queryDate, Long baseCurrency,
                                               Long orgViewId, Long orgId, DataSet orgDateSet, boolean isDebit, String comLoanRange) {
        // The key leaves out algoKey, orgId, allOrgIds and comLoanRange, so one cached dataset per
        // view, date and side serves every organization subset and every range.
        String cacheKey = getCacheKey(orgViewId, queryDate, isDebit);
        boolean isQueryDataCache = SysParamHelper.getQueryCacheFlag();
        boolean isNoCache = DataSetCacheManagerHelper.isNoCache(cacheKey);
        DataSet result;
        if (isQueryDataCache && !isNoCache) {
            List<Long> allViewOrgs = TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId);
            // Cached data covers every org of the view, so it must be narrowed to allOrgIds
            // afterwards: debit rows by org, credit rows by creditor.
            result = CacheManager.getCacheOrElseGet(orgViewId, algoKey, cacheKey, () -> getAllViewData(algoKey, allViewOrgs, queryDate, baseCurrency, orgViewId, isDebit));
            if (isDebit) {//借款还需要根据借款主组织汇总
                result = result.filter("org in allorgids", Collections.singletonMap("allorgids", allOrgIds));
            } else {
                result = result.filter("creditor in allorgids", Collections.singletonMap("allorgids", allOrgIds));
            }
        } else {
            result = getAllViewData(algoKey, allOrgIds, queryDate, baseCurrency, orgViewId, isDebit);
            result = CacheManager.rebuildCacheDataSet(cacheKey, result);
        }
        if (orgDateSet == null) {
            orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        }
        // Rows with creditorinnerorg = 0 stay as they are. The other rows get merge-offset fields
        // for repayamount relative to orgId (the credit side is keyed on creditor). They are then
        // reprojected to the first part's columns so the union lines up field by field.
        if ("outgroup".equals(comLoanRange)) {
            //需剔除集团内借款额及融资额-集团内利息
            DataSet[] splitMergeDataSet = result.splitByFilter(new String[]{"creditorinnerorg = 0"}, true);
            result = splitMergeDataSet[0];
            DataSet mergeDataSet = isDebit ? MergeOffsetHandler.addMergeOffsetField(splitMergeDataSet[1], orgDateSet, "repayamount", orgId)
                    : MergeOffsetHandler.addMergeOffsetField(splitMergeDataSet[1], orgDateSet, "repayamount", orgId, "creditor");
            result = result.union(mergeDataSet.select(result.getRowMeta().getFieldNames()));
        } else if ("ingroup".equals(comLoanRange)) {
            result = result.filter("isoutgroup = 0");
        }

        return result;
    }

    private static DataSet getAllViewData(String algoKey, List<Long> allOrgIds, Date queryDate, Long baseCurrency, Long orgViewId, boolean isDebit) {
        DataSet ds;
        if (isDebit) {
            ds = InterCompanyLoansDataHelper.getDebitAllViewData(algoKey, queryDate, baseCurrency, orgViewId, allOrgIds);
        } else {
            ds = InterCompanyLoansDataHelper.getCreditAllViewData(algoKey, queryDate, baseCurrency, orgViewId, allOrgIds);
        }
        //处理还款计划
        ds = ds.addField("repayamount", "repayamountsum");
        ds = RepayPlanHelper.handleRepayPlan(algoKey, queryDate, baseCurrency, orgViewId, ds);
        return ds;
    }

    private static String getCacheKey(Long orgviewId, Date queryDate, boolean loan) {
        return InterCompanyLoansTermHelper.class.getSimpleName() + "-cachekey-" + orgviewId
                + "-" + DateUtils.formatString(queryDate, "yyyy-MM-dd") + "-" + loan;
    }
}
