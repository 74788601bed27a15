/*
 * Loads financial investment data, both wealth-product subscriptions and investment deposits, for
 * a set of organizations. It returns either balances on the query date or principal over the date
 * ranges of a DateRangeEnum. The public entry points build a cache key and an optional date list.
 * doGetInvestDataSet then fetches the data through the cache or directly, using filters from
 * getFinsubScribeFilter and getDepositFilter. It then drops settlement-center rows or marks
 * interbank rows through isoffset. Extension plugins of IInvestCommonSourceReBuildInterface may
 * replace both filters and the final dataset.
 */
package kd.tmc.tda.common.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.sdk.tmc.tda.extpoint.invest.IInvestCommonSourceReBuildInterface;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.InvestCommonHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.model.tda.invest.InvestRequest;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.cache.CacheManager;
import kd.tmc.tda.common.enums.DateRangeEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 金融投资获取方法
 */
public class InvestDataHelper {

    /**
     * Investment types a deposit must have to be included by getDepositFilter.
     */
    private final static List<String> INVEST_TYPE_LIST = Arrays.asList(InvestTypeEnum.notice.getValue(), InvestTypeEnum.fixed.getValue(),
            InvestTypeEnum.structure.getValue(), InvestTypeEnum.huge.getValue());

    public static DataSet getInvestBalanceDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId) {
        return getInvestDataSet(algoKey, orgIds, queryDate, baseCurrency, orgViewId, null);
    }

    public static DataSet getInvestDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId, DateRangeEnum dateRange) {
        // A null dateRange means balance mode: there is no date list, the cache suffix is amount,
        // and offset rows are kept.
        boolean isBalanceOnly = dateRange == null;
        String cacheKey = getCacheKey(orgViewId, queryDate, isBalanceOnly ? "amount" : dateRange.getValue() + "principle");
        List<Object[]> dateList = isBalanceOnly ? null : getDateList(dateRange, queryDate);
        DataSet result = doGetInvestDataSet(algoKey, cacheKey, orgIds, queryDate, baseCurrency, orgViewId, dateList);
        // 仅获取金融投资余额时，不过滤抵消数据
        if(isBalanceOnly){
            return result;
        }
        // With a date range, rows marked isoffset = '1' in doGetInvestDataSet are removed.
        return result.filter("isoffset='0'");
    }

    /**
     * 获取金融投资的数据集，根据查询日期之前的日期区间
     * @param algoKey       算法key
     * @param orgIds        权限内的组织（包含子组织）
     * @param queryDate     查询日期
     * @param baseCurrency  本位币
     * @param orgViewId     财务组织视图ID
     * @param dateRange     日期范围
     */
    public static DataSet getInvestDetailDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency,
                                                 Long orgViewId, DateRangeEnum dateRange) {
        // 使用本金字段来区分余额
        String cacheKey = getCacheKey(orgViewId, queryDate, dateRange.getValue() + "principle");
        // Unlike getInvestDataSet, this returns offset rows too, leaving isoffset for the caller
        // to act on.
        List<Object[]> dateList = getDateList(dateRange, queryDate);
        return doGetInvestDataSet(algoKey, cacheKey, orgIds, queryDate, baseCurrency, orgViewId, dateList);
    }

    /**
     * 获取金融投资的数据集
     * @param orgIds            权限内的组织（包含子组织）
     */
    private static DataSet doGetInvestDataSet(String algoKey, String cacheKey, List<Long> orgIds, Date queryDate,
                                              Long baseCurrency, Long orgViewId, List<Object[]> dateList) {
        DataSet result;
        boolean isQueryDataCache = SysParamHelper.getQueryCacheFlag();
        boolean isNoCache = DataSetCacheManagerHelper.isNoCache(cacheKey);
        // Cached data is built for every org of the view and for the widest window of the date
        // list. It is then narrowed to the caller's orgIds by company.
        if (isQueryDataCache && !isNoCache) {
            List<Long> allOrgIds = TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId);
            boolean isBalanceOnly = dateList == null;
            // The window runs from the start of the first range to the end of the last one. In
            // balance mode both ends are queryDate, so only records live on that day match.
            Date queryStartDate = isBalanceOnly ? queryDate : (Date) dateList.get(0)[0];
            Date queryEndDate = isBalanceOnly ? queryDate : (Date) dateList.get(dateList.size() - 1)[1];
            result = CacheManager.getCacheOrElseGet(orgViewId, algoKey, cacheKey, () -> InvestCommonHelper.getAllViewData(
                    new InvestRequest(algoKey, queryDate, baseCurrency, orgViewId, dateList,
                            getFinsubScribeFilter(allOrgIds, queryStartDate, queryEndDate),
                            getDepositFilter(allOrgIds, queryStartDate, queryEndDate))));
            result = result.filter("company in orgIds", Collections.singletonMap("orgIds", orgIds));
        } else {
            // Without the cache, the filters use the caller's orgIds directly, and the result is
            // passed through rebuildCacheDataSet under the same key.
            boolean isBalanceOnly = dateList == null;
            Date queryStartDate = isBalanceOnly ? queryDate : (Date) dateList.get(0)[0];
            Date queryEndDate = isBalanceOnly ? queryDate : (Date) dateList.get(dateList.size() - 1)[1];
            QFilter filter = getFinsubScribeFilter(orgIds, queryStartDate, queryEndDate);
            QFilter depositFilter = getDepositFilter(orgIds, queryStartDate, queryEndDate);
            InvestRequest request = new InvestRequest(algoKey, queryDate, baseCurrency, orgViewId, dateList, filter, depositFilter);
            result = InvestCommonHelper.getAllViewData(request);
            result = CacheManager.rebuildCacheDataSet(cacheKey, result);
        }
        //过滤下出票行是结算中心的数据，如果设置了按照结算中心统计，就不过滤
        boolean isSettlementCenter = BasicParamHelper.getAppBooleamParameter("tda_acct_queryparamset", "issettlementcenter");
        // Unless statistics by settlement center are switched on, rows with finorgtype '1' are
        // removed entirely.
        if(!isSettlementCenter)
            result = result.filter("finorgtype != '1'");
        
        // Marks rows as offset when their businessunit is one of the requested orgs and their
        // finorgtype is '3', or also '1' when settlement-center statistics are on. For orgIds 10
        // and 20 the expression ends with businessunit in (10,20) then '1' else '0' end. With
        // empty orgIds, isoffset is left as loaded.
        if (CollectionUtils.isNotEmpty(orgIds)) {
            StringBuilder offSetSb = new StringBuilder("case when finorgtype = '3' and businessunit in (");
            
            /**
             * 存放同业，出票行都是结算中心时，标记为抵消单据
             */
            if(isSettlementCenter){
                offSetSb = new StringBuilder("case when (finorgtype = '3' or finorgtype = '1')  and businessunit in (");
            }
            offSetSb.append(StringUtils.join(orgIds, ",")).append(") then '1' else '0' end ");
            result = result.updateField("isoffset", offSetSb.toString());
        }
        // The balance flag decides which extension hook may replace the dataset:
        // rebuildBalanceDataSet or rebuildDataSet.
        result = rebuildDataSet(result, dateList == null);
        return result;
    }

    /**
     * 理财申购过滤条件：已审核、非申购中，按交易渠道及起息日、清算日过滤
     */
    private static QFilter getFinsubScribeFilter(List<Long> orgIds, Date beginDate, Date endDate) {
        // Requires an audited bill that is not still subscribing. It must come through the online
        // channel with bank status TS, through the offline channel, or be a renewal.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and("finservicestatus", "!=", "subscribe_ing");
        QFilter channelFilter = QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ? OR isrenewal='1')", "online", BeBillStatusEnum.TS.getValue(), "offline");
        filter.and(channelFilter);
        filter.and(getDateFilter(beginDate, endDate, "valuedate", "cleardate"));
        filter.and("org.id", "in", orgIds);
        return getFinsubScribeFilterExt(filter);
    }

    /**
     * Same shape as the subscription filter but for deposits: audited, of a type in
     * INVEST_TYPE_LIST, not subscribing, passing the channel or redeposit check, and dated by
     * intdate.
     */
    private static QFilter getDepositFilter(List<Long> orgIds, Date beginDate, Date endDate) {
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and("investvarieties.investtype", "in", INVEST_TYPE_LIST);
        filter.and("bizstatus", "!=", "subscribe_ing");
        QFilter channelFilter = QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ? OR isredepositgenerate='1')", "online", BeBillStatusEnum.TS.getValue(), "offline");
        filter.and(channelFilter);
        filter.and(getDateFilter(beginDate, endDate, "intdate", "cleardate"));
        filter.and("org", "in", orgIds);
        return getDepositFilterExt(filter);
    }

    /**
     * Selects records that overlap the window: started on or before queryEndDate, and either not
     * cleared or cleared after queryStartDate. A record cleared exactly on queryStartDate is
     * excluded.
     */
    private static QFilter getDateFilter(Date queryStartDate, Date queryEndDate, String intdateName, String cleardateName) {
        QFilter dateFilter = new QFilter(intdateName, "<=", queryEndDate);
        QFilter clearDateFilter = QFilter.isNull(cleardateName).or(new QFilter(cleardateName, ">", queryStartDate));
        return dateFilter.and(clearDateFilter);
    }

    /**
     * 根据日期范围获取日期列表
     */
    private static List<Object[]> getDateList(DateRangeEnum dateRange, Date queryDate) {
        // A missing range yields an empty list. Any range other than the four named ones uses the
        // full list from getAllInvestQueryDateList.
        if (EmptyUtil.isEmpty(dateRange)) {
            return Collections.emptyList();
        }
        List<Object[]> dateList;
        switch (dateRange) {
            case YEAR:
                dateList = FinanceCostDateHelper.getInvestQueryDateList(queryDate, DateRangeEnum.YEAR.getValue());
                break;
            case HALF_YEAR:
                dateList = FinanceCostDateHelper.getInvestQueryDateList(queryDate, DateRangeEnum.HALF_YEAR.getValue());
                break;
            case SEASON:
                dateList = FinanceCostDateHelper.getInvestQueryDateList(queryDate, DateRangeEnum.SEASON.getValue());
                break;
            case MONTH:
                dateList = FinanceCostDateHelper.getInvestQueryDateList(queryDate, DateRangeEnum.MONTH.getValue());
                break;
            default:
                dateList = FinanceCostDateHelper.getAllInvestQueryDateList(queryDate);
                break;
        }
        return dateList;
    }

    /**
     * The suffix is appended without a separator, so a balance key ends in the formatted date
     * followed directly by amount.
     */
    private static String getCacheKey(Long orgViewId, Date queryDate, String amountOrPrinciple) {
        return InvestDataHelper.class.getSimpleName() + "-cachekey-" + orgViewId
                + "-" + DateUtils.formatString(queryDate, "yyyy-MM-dd") + amountOrPrinciple;
    }

    /**
     * The first non-empty result from the registered plugins replaces the filter. With no plugin
     * or an empty answer, the original filter is returned.
     */
    public static QFilter getDepositFilterExt(QFilter qFilter) {
        PluginProxy<IInvestCommonSourceReBuildInterface> pluginProxy = PluginProxy.create(IInvestCommonSourceReBuildInterface.class, "kd.sdk.tmc.tda.extpoint.invest.IInvestCommonSourceReBuildInterface");
        List<QFilter> resultList = pluginProxy.callReplace(plugin -> plugin.getDepositFilterExt(qFilter));
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty((resultList.get(0)))) {
            return  resultList.get(0);
        } else {
            return qFilter;
        }
    }

    /**
     * Same replacement rule as getDepositFilterExt, applied to the subscription filter.
     */
    public static QFilter getFinsubScribeFilterExt(QFilter qFilter) {
        PluginProxy<IInvestCommonSourceReBuildInterface> pluginProxy = PluginProxy.create(IInvestCommonSourceReBuildInterface.class, "kd.sdk.tmc.tda.extpoint.invest.IInvestCommonSourceReBuildInterface");
        List<QFilter> resultList = pluginProxy.callReplace(plugin -> plugin.getFinsubScribeFilterExt(qFilter));
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty((resultList.get(0)))) {
            return  resultList.get(0);
        } else {
            return qFilter;
        }
    }

    private static DataSet rebuildDataSet(DataSet dataSet, boolean isBalance) {
        PluginProxy<IInvestCommonSourceReBuildInterface> pluginProxy = PluginProxy.create(IInvestCommonSourceReBuildInterface.class, "kd.sdk.tmc.tda.extpoint.invest.IInvestCommonSourceReBuildInterface");
        List<DataSet> result;
        if(isBalance){
            result = pluginProxy.callReplace(plugin -> plugin.rebuildBalanceDataSet(dataSet));
        } else {
            result = pluginProxy.callReplace(plugin -> plugin.rebuildDataSet(dataSet));
        }

        if (EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty((result.get(0)))) {
            return  result.get(0);
        } else {
            return dataSet;
        }
    }
}
