/*
 * Builds the fund datasets that cash analysis uses for an org view and query date. The fetching
 * methods get rows through CashFundsCommonHelper and then apply the same settings-driven steps
 * from BasicParamHelper. Those steps optionally drop position accounts, drop finorgtype '1' rows
 * unless the settlement-centre parameter is on, flag overseas cash and mark offset rows in
 * isoffset. Only the six-argument getFundDataSet consults the view's cache and hands its result to
 * extension plugins. The other methods work on orgIds directly.
 */
package kd.tmc.tda.common.helper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.sdk.tmc.tda.extpoint.cash.ICashCommonSourceReBuildInterface;
import kd.tmc.fbp.common.helper.CashFundsCommonHelper;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.model.cash.CashFundsRequest;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.cache.CacheManager;

import org.apache.commons.lang.StringUtils;

/**
 *
 * 资金公共维度取数公共方法
 *
 */
public class CashFundsDataHelper {

    private static final Log logger = LogFactory.getLog(CashFundsDataHelper.class);

    /**
     * 获取资金数据集
     *
     * @param algoKey             例：WorkingMargin.query
     * @param orgIds              过滤的组织ids
     * @param queryDate           查询日期
     * @param paramMap            参数
     * @param includeLastYear     是否包含上年
     * @param usePositionAccSet   是否使用头寸配置账户
     * @return
     */
    public static DataSet getFundDataSet(String algoKey, List<Long> orgIds, Date queryDate, Map<String, Object> paramMap, boolean includeLastYear, boolean usePositionAccSet) {
        long start = System.currentTimeMillis();
        // paramMap must hold a DynamicObject under orgview and a Long under basecurrency;
        // otherwise the cast or the getLong call fails.
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        String orgRootId = TmcOrgDataHelper.getOrgRootId(orgViewId);
        // When the view has no root org, 0 is used as the root id for the subordinate lookup.
        Long rootId = orgRootId == null ? 0L : Long.parseLong(orgRootId);
        List<Long> allOrgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgViewId, Collections.singletonList(rootId), true, true);
        // 获取并判断缓存开关
        boolean isQueryCache = SysParamHelper.getQueryCacheFlag();
        // 获取currentKey以此判断缓存是否生成
        String cachekey = getCacheKey(orgViewId, queryDate, includeLastYear);
        boolean isNoCache = DataSetCacheManagerHelper.isNoCache(cachekey);
        // 查询全量数据
        List<Long> allIds = isQueryCache && !isNoCache ? allOrgIds : orgIds;
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // 打当前视角到线程，给其他模块使用
        ThreadCache.put("orgViewId", orgViewId.toString());
        // 获取全量数据
        DataSet allDs = CacheManager.getCacheOrElseGet(orgViewId, algoKey, cachekey, () -> CashFundsCommonHelper.getFundDatas(new CashFundsRequest(algoKey, allIds, includeLastYear, queryDate, baseCurrency, orgViewId)));
        // 判断缓存开关
        if(isQueryCache && !isNoCache){
            // View-wide data is narrowed back to the requested companies here. This condition must
            // match the allIds choice above, or rows of other orgs would leak through.
            allDs = allDs.filter("company in ids", Collections.singletonMap("ids", orgIds));
        }
        // 是否排除头寸账户数据
        if(usePositionAccSet) {
            allDs = BasicParamHelper.excludePositionFilter(allDs, orgIds);
        }
        boolean isSettlementCenter = BasicParamHelper.getAppBooleamParameter("tda_acct_queryparamset", "issettlementcenter");
        // This filter runs before the offset marking. When the parameter is off, the finorgtype
        // '1' branch of isoffset therefore never meets any rows.
        if(!isSettlementCenter) {
            allDs = allDs.filter("finorgtype != '1'");
        }
        // Overseas cash is flagged using configured accounts restricted to the same orgIds.
        allDs = BasicParamHelper.includeOverseasFunds(allDs, orgIds);
        // A row gets isoffset '1' when its finorgtype is '3' (or '1' with the settlement-centre
        // parameter) and its business unit is one of the requested orgs. For orgIds 101 and 102
        // the expression is: case when finorgtype = '3' and businessunit in (101,102) then '1'
        // else '0' end. With no orgIds the field is left untouched.
        if (usePositionAccSet && CollectionUtils.isNotEmpty(orgIds)) {
            StringBuilder offSetSb = new StringBuilder("case when finorgtype = '3' and businessunit in (");
            if (isSettlementCenter) {
                offSetSb = new StringBuilder("case when (finorgtype = '3' or finorgtype = '1')  and businessunit in (");
            }
            offSetSb.append(StringUtils.join(orgIds, ",")).append(") then '1' else '0' end ");
            allDs = allDs.updateField("isoffset", offSetSb.toString());
        }
        logger.info("CashFundsDataHelper.getFundDataSet取数耗时" + algoKey + "cost : " + (System.currentTimeMillis() - start));
        // Extension plugins may replace the whole result, and the two timing logs bracket this
        // step.
        allDs = rebuildDataSet(allDs);
        logger.info("CashFundsDataHelper.getFundDataSetExt取数耗时" + algoKey + "cost : " + (System.currentTimeMillis() - start));
        return allDs;
    }

    /**
     * 获取资金数据集
     *
     * @param algoKey             例：WorkingMargin.query
     * @param orgIds              过滤的组织ids
     * @param queryDate           查询日期
     * @param paramMap            参数
     * @param includeLastYear     是否包含上年
     * @param usePositionAccSet   是否使用头寸配置账户
     * @param useSysCache         是否走缓存取数
     * @return
     */
    public static DataSet getFundDataSet(String algoKey, List<Long> orgIds, Date queryDate, Map<String, Object> paramMap, boolean includeLastYear, boolean usePositionAccSet, boolean useSysCache) {
        long start = System.currentTimeMillis();
        logger.info("getFundDataSet(useCache) called, algoKey={}, orgIds size={}, queryDate={}, includeLastYear={}, usePositionAccSet={}, useSysCache={}", algoKey, orgIds == null ? 0 : orgIds.size(), queryDate, includeLastYear, usePositionAccSet, useSysCache);
        // 兼容原逻辑
        if(useSysCache) {
            logger.info("getFundDataSet(useSysCache) useSysCache=true, delegate to original method");
            return getFundDataSet(algoKey, orgIds, queryDate, paramMap, includeLastYear, usePositionAccSet);
        }
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        // Only the requested orgs are fetched, so no company filter is needed afterwards.
        List<Long> allIds = orgIds;
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // 获取资金数据
        DataSet allDs = CashFundsCommonHelper.getFundDatas(new CashFundsRequest(algoKey, allIds, includeLastYear, queryDate, baseCurrency, orgViewId));
        // 是否排除头寸账户数据
        if(usePositionAccSet) {
            allDs = BasicParamHelper.excludePositionFilter(allDs, orgIds);
        }
        boolean isSettlementCenter = BasicParamHelper.getAppBooleamParameter("tda_acct_queryparamset", "issettlementcenter");
        if(!isSettlementCenter) {
            allDs = allDs.filter("finorgtype != '1'");
        }
        allDs = BasicParamHelper.includeOverseasFunds(allDs, orgIds);
        if (usePositionAccSet && CollectionUtils.isNotEmpty(orgIds)) {
            StringBuilder offSetSb = new StringBuilder("case when finorgtype = '3' and businessunit in (");
            if (isSettlementCenter) {
                offSetSb = new StringBuilder("case when (finorgtype = '3' or finorgtype = '1')  and businessunit in (");
            }
            offSetSb.append(StringUtils.join(orgIds, ",")).append(") then '1' else '0' end ");
            allDs = allDs.updateField("isoffset", offSetSb.toString());
        }
        logger.info("getFundDataSet(useCache) done, algoKey={}, cost={}ms", algoKey, System.currentTimeMillis() - start);
        return allDs;
    }

    /**
     * 获取趋势资金数据集
     *
     * @param algoKey             例：WorkingMargin.query
     * @param orgIds              过滤的组织ids
     * @param queryDate           查询日期
     * @param paramMap            参数
     * @param includeLastYear     是否包含上年
     * @param usePositionAccSet   是否使用头寸配置账户
     * @return
     */
    public static DataSet getTrendFundDataSet(String algoKey, List<Long> orgIds, Date queryDate, Map<String, Object> paramMap, boolean includeLastYear, boolean usePositionAccSet) {
        long start = System.currentTimeMillis();
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // 获取趋势资金数据
        DataSet allDs = CashFundsCommonHelper.getTrendFundDatas(new CashFundsRequest(algoKey, orgIds, includeLastYear, queryDate, baseCurrency, orgViewId));
        // 是否排除头寸账户数据
        if(usePositionAccSet) {
            allDs = BasicParamHelper.excludePositionFilter(allDs, orgIds);
        }
        boolean isSettlementCenter = BasicParamHelper.getAppBooleamParameter("tda_acct_queryparamset", "issettlementcenter");
        if(!isSettlementCenter) {
            allDs = allDs.filter("finorgtype != '1'");
        }
        allDs = BasicParamHelper.includeOverseasFunds(allDs, orgIds);
        if (usePositionAccSet && CollectionUtils.isNotEmpty(orgIds)) {
            StringBuilder offSetSb = new StringBuilder("case when finorgtype = '3' and businessunit in (");
            if (isSettlementCenter) {
                offSetSb = new StringBuilder("case when (finorgtype = '3' or finorgtype = '1')  and businessunit in (");
            }
            offSetSb.append(StringUtils.join(orgIds, ",")).append(") then '1' else '0' end ");
            allDs = allDs.updateField("isoffset", offSetSb.toString());
        }
        logger.info("CashFundsDataHelper.getFundDataSet取数耗时" + algoKey + "cost : " + (System.currentTimeMillis() - start));
        return allDs;
    }

    /**
     * 排除头寸账户并标记抵销数据后的资金数据集
     * @param allDs 资金数据
     * @param orgIds 组织Id
     * @return kd.bos.algo.DataSet
     */
    public static DataSet getFundConcentrateDs(DataSet allDs, List<Long> orgIds) {
        // 排除头寸账户数据
        allDs = BasicParamHelper.excludePositionFilter(allDs, orgIds);
        boolean isSettlementCenter = BasicParamHelper.getAppBooleamParameter("tda_acct_queryparamset", "issettlementcenter");
        // This method works on an already fetched dataset. Position accounts are always excluded,
        // finorgtype '1' rows are never removed, and isoffset is marked as in the fetch methods
        // when orgIds is non-empty.
        if (CollectionUtils.isNotEmpty(orgIds)) {
            StringBuilder offSetSb = new StringBuilder("case when finorgtype = '3' and businessunit in (");
            if (isSettlementCenter) {
                offSetSb = new StringBuilder("case when (finorgtype = '3' or finorgtype = '1')  and businessunit in (");
            }
            offSetSb.append(StringUtils.join(orgIds, ",")).append(") then '1' else '0' end ");
            allDs = allDs.updateField("isoffset", offSetSb.toString());
        }
        return allDs;
    }

    /**
     * 缓存key规则，视角，是否上年，查询日期
     * @param orgviewId
     * @param queryDate
     * @param includeLastYear
     * @return
     */
    public static String getCacheKey(Long orgviewId, Date queryDate, boolean includeLastYear){
        // The date is cut to the day, so any two query times on the same day share a key. For
        // example, view 5 with last year gives CashFundsDataHelper-cachekey-5- followed by the
        // yyyy-MM-dd text and -true.
        return "CashFundsDataHelper-cachekey-" + orgviewId + "-" + DateUtils.formatString(queryDate, "yyyy-MM-dd") + "-" + includeLastYear;
    }

    /**
     * 根据方案扩展重构dataSet
     */
    private static DataSet rebuildDataSet(DataSet dataSet) {
        // Plugins are looked up by the fully qualified name of the extension interface.
        PluginProxy<ICashCommonSourceReBuildInterface> pluginProxy = PluginProxy.create(ICashCommonSourceReBuildInterface.class,"kd.sdk.tmc.tda.extpoint.cash.ICashCommonSourceReBuildInterface");
        // callReplace collects the datasets the plugins return, and only the first one is used.
        List<DataSet> result = pluginProxy.callReplace(plugin -> plugin.rebuildDataSet(dataSet));
        // If no plugin answers, or the first answer is null or counted empty by EmptyUtil, the
        // input dataset is returned unchanged.
        if(EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get(0))){
            logger.info("决策分析头寸公共取数扩展接口返回数据不为空");
            return result.get(0);
        }
        logger.info("决策分析头寸公共取数扩展接口返回数据为空");
        return dataSet;
    }
}
