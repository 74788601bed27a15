/*
 * Builds the interest-bearing liability change data for a set of organisations under an
 * organisation view. The computed result is cached per view and per day, and a disabled or flagged
 * cache triggers a recalculation. Internally financed rows are then passed through
 * MergeOffsetHandler, while external rows are returned as they are.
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

/**
 * 用于计息负债变动
 *  考虑了缓存
 */
public class FinanceInterestBearLiaDisDatahelper {

    /**
     * 获取对应的DataSet  可能走缓存 可能进行重新 计算
     * @param allorgids  需要计算的组织们
     */
    public static DataSet getInterstBearLiaDisDataSet(String algoKey, List<Long> allorgids, Date queryDate,
                Long baseCurrency, Long orgViewId, Long orgId, DataSet orgDateSet) {

        DataSet result;
        //计算当前组织视图下的cache的key
        String cacheKey = getCacheKey(orgViewId, queryDate);
        //是否启用查询缓存
        boolean isQueryDataCache = SysParamHelper.getQueryCacheFlag();
        //该key是否被标记为不走缓存
        boolean isNoCache = DataSetCacheManagerHelper.isNoCache(cacheKey);
        // When caching applies, the data for every organisation in the view is computed and
        // cached, then filtered down to allorgids. Otherwise only allorgids is computed, and the
        // cache entry for the key is rebuilt from that narrower result.
        if (isQueryDataCache && !isNoCache) {
            //当前视图对应的须计算的组织
            List<Long> allViewOrgs = TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId);
            //取当前组织视图对应的全量（包含非勾选）组织的cache，若cache不存在，则计算后再返回
            result = CacheManager.getCacheOrElseGet(orgViewId, algoKey, cacheKey, () -> getAllViewData(algoKey, queryDate, baseCurrency, orgViewId, allViewOrgs));
            //对当前组织视图对应的cache进行过滤，得到须计算的组织对应的datset
            result = result.filter("org in allorgids", Collections.singletonMap("allorgids", allorgids));
        } else {
            //计算对应的所有组织的计息负债变动表 放入缓存后后返回
            result = getAllViewData(algoKey, queryDate, baseCurrency, orgViewId, allorgids);
            result = CacheManager.rebuildCacheDataSet(cacheKey, result);
        }
        // Callers may pass the organisation relations in; when they pass null, the relations are
        // loaded from the view.
        if(orgDateSet == null){
            // 组织关系
            orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        }

        // 区分内部融资
        DataSet[] splitMergeDataSet= result.splitByFilter(new String[]{"creditorinnerorg = 0"}, true);
        // 外部融资不用处理
        result = splitMergeDataSet[0];
        // Only rows with a non-zero creditorinnerorg are processed against the organisation
        // relations, using repayamount and orgId.
        DataSet mergeDataSet= MergeOffsetHandler.addMergeOffsetField(splitMergeDataSet[1], orgDateSet,"repayamount", orgId);
        // The merged rows are reselected to the external rows' column order so that union lines up
        // fields that MergeOffsetHandler may have added or reordered.
        result = result.union(mergeDataSet.select(result.getRowMeta().getFieldNames()));
        return result;
    }

    /**
     * 获取组织视图下的全量融资数据
     */
    private static DataSet getAllViewData(String algoKey, Date queryDate, Long baseCurrency, Long orgViewId, List<Long> allViewOrgs) {
        DataSet ds = FinanceDataHelper.getAllViewData(algoKey, queryDate, baseCurrency, orgViewId, allViewOrgs);
        // Rows with sourcetype 3 go through the repay-plan path together with the lease form id,
        // and all other rows go through the plain path. The two results are then unioned.
        DataSet[] dataSets = ds.splitByFilter(new String[]{"sourcetype=3"}, true);
        DataSet leaseDs = RepayPlanHelper.handleRepayPlan(algoKey, queryDate, baseCurrency, orgViewId, dataSets[0],
                FinanceDataHelper.getLeaseFormId());
        DataSet loanDs = RepayPlanHelper.handleRepayPlan(algoKey, queryDate, baseCurrency, orgViewId, dataSets[1]);
        return leaseDs.union(loanDs);
    }

    /**
     * 获取融资的cache的key 精确到天
     * @return
     */
    public static String getCacheKey(Long orgviewId, Date queryDate) {
        // The key is precise to the day. For example, view 100 produces
        // "financeInterestBearLiaDisDatahelper-cachekey-100-" followed by the yyyy-MM-dd date, so
        // every query on the same day shares one entry.
        return "financeInterestBearLiaDisDatahelper-cachekey-" + orgviewId + "-" + DateUtils.formatString(queryDate, "yyyy-MM-dd");
    }

}
