/*
 * Loads the settlement analysis data sets and converts their amounts to the view's base currency:
 * one day of bank transaction details, a twelve-month-onward window of monthly transaction
 * summaries, and about six months of large-amount bills. Each query goes through CacheManager
 * under a key built from the org view, the query day and a business key. When query caching is on,
 * the loader reads every org of the view so that one cached set can serve any subset, and the
 * caller's orgs are filtered out afterwards. Every result then passes through an extension-point
 * plugin that may replace it. The date helpers build range filter strings and their parameter
 * maps.
 */
package kd.tmc.tda.common.helper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.tda.extpoint.settle.IBigAmountCommonSourceReBuildInterface;
import kd.sdk.tmc.tda.extpoint.transdetail.ITransDetailCommonSourceReBuildInterface;
import kd.sdk.tmc.tda.extpoint.transdetail.ITransDetailGetDataInterface;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.cache.CacheManager;

public class SettleDataHelper {
	private static final String BIZ_DATE = "bizdate";
	private static final String ENTITY_TRANSDETAILSUMMARY = "tda_transdetailsummary";
	/**
	 * Number of months the summary query reaches back; it is passed negated to
	 * DateUtils.getFirstDateOfAnyMonth to open the window.
	 */
	private static int dateOffset = 12;
	private static String MONTH_DATE = "monthdate";
	public static final String COMPANY = "company";
	/**
	 * Filter expressions over bizdate for 7-day, one-month, two-month and six-month windows ending
	 * at queryDate; the caller must bind the names used in them (last7Day, lastMonth, last2Month,
	 * last6Month, queryDate) as parameters.
	 */
	public static final String[] FILTER_EXPRS = {
			BIZ_DATE + " >= last7Day and " + BIZ_DATE + " <= queryDate",
			BIZ_DATE + " >= lastMonth and " + BIZ_DATE + " <= queryDate",
			BIZ_DATE + " >= last2Month and " + BIZ_DATE + " <= queryDate",
			BIZ_DATE + " >= last6Month and " + BIZ_DATE + " <= queryDate" };

	/**
	 * Returns the query day's transaction details for allOrgIds, with credit and debit amounts in
	 * baseCurrency and an areaRange column; businessKey keeps cache entries of different callers
	 * apart for the same view and day.
	 */
	public static DataSet queryTransDetail(String algoKey, Long orgViewId, Long baseCurrency, Date queryDate,
			List<Long> allOrgIds, String businessKey) {

		String cacheKey = getCacheKey(orgViewId, queryDate, businessKey);
		// Both flags are read before the loader runs because the loader and the later filter must
		// agree on whether the cached set covers the whole view or only allOrgIds.
		boolean isQueryCache = SysParamHelper.getQueryCacheFlag();
		boolean noCache = DataSetCacheManagerHelper.isNoCache(cacheKey);
		
		DataSet cacheOrElseGet = CacheManager.getCacheOrElseGet(orgViewId,
				algoKey, cacheKey, () -> {
					List<Long> quaryOrgIds = allOrgIds;
					if (!isQueryCache || noCache) {// 配置为不查询缓存（或缓存中没数据，重新查库）

					} else {
						// Cached sets hold every org of the view, so later calls on the same day
						// with other org lists can reuse them.
						quaryOrgIds = TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId);
					}
					// A detail counts as domestic when its bank's two-letter code is CN, its
					// three-letter code is CHN, or its country is 0 or has both codes blank; every
					// other row is overseas.
					String currDaySic = "company, currency, creditamount, debitamount, case when bank.country.twocountrycode = 'CN' then 'domestic'"
							+ " else case when bank.country.threecountrycode = 'CHN' then 'domestic'"
							+ " else case when bank.country = 0 or (bank.country.twocountrycode = ' ' and bank.country.threecountrycode = ' ')"
							+ " then 'domestic' else 'overseas' end end end as areaRange";
					QFilter transDetailsFilter = getTransDetailsFilter(quaryOrgIds, queryDate);
					DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
							"bei_transdetail", currDaySic,
							transDetailsFilter.toArray(), null);
					// Converts creditamount and debitamount from each row's currency into
					// baseCurrency at the rates for queryDate.
					dataSet = AmountTransHelper.tranDataSetRate(dataSet,
							orgViewId, baseCurrency, "currency", new HashSet<>(
									Arrays.asList("creditamount", "debitamount")),
							queryDate);
					return dataSet;
				});
		// Narrows the view-wide cached set back to the requested orgs; this is skipped when the
		// set was built from allOrgIds alone.
		if (isQueryCache && !noCache) {
			cacheOrElseGet = cacheOrElseGet.filter("company in ids",
					Collections.singletonMap("ids", allOrgIds));
		}

		// The plugin rebuild runs after the org filter, so it sees only the requested orgs.
		cacheOrElseGet = rebuildDayDataSet(cacheOrElseGet);

		return cacheOrElseGet;
	}

	/**
	 * Matches details of the given orgs whose bizdate lies in the half-open range from date up to
	 * DateUtils.getNextDay(date, 1), excludes banks of the clearing-house institution type, and
	 * appends any extension filter.
	 */
	private static QFilter getTransDetailsFilter(List<Long> allOrgIds,
			Date date) {

		QFilter filter = new QFilter("company", "in", allOrgIds)
				.and("bizdate", ">=", date);
		Date nextDay = DateUtils.getNextDay(date, 1);
		filter.and("bizdate", "<", nextDay).and("bank.finorgtype.type", "!=",
				FinOrgTypeEnum.CLEARINGHOUSE.getValue());

		// 其他业务筛选，默认 1=1
		return filter.and(getExtendFilter());
	}

	/**
	 * Asks ITransDetailGetDataInterface plugins for an extra filter and uses only the first value
	 * returned; when no plugin answers or the value is empty, the always-true 1=1 leaves the query
	 * unchanged.
	 */
	public static QFilter getExtendFilter() {
		PluginProxy<ITransDetailGetDataInterface> pluginProxy = PluginProxy
				.create(ITransDetailGetDataInterface.class,
						"kd.sdk.tmc.tda.extpoint.transdetail.ITransDetailGetDataInterface");

		List<Object> lists = pluginProxy
				.callReplace(transDetailInterface -> transDetailInterface.getExtendFilter());

		if (EmptyUtil.isNoEmpty(lists)
				&& EmptyUtil.isNoEmpty(lists.get(0))) {
			return (QFilter) lists.get(0);
		} else {
			return QFilter.of("1=1");
		}
	}

	// 从摘要表取数
	public static DataSet queryTransDetailsSummary(String algoKey,
			Long orgViewId, Long baseCurrency, List<Long> allOrgIds,
			Date queryDate) {

		// Uses the same caching scheme as queryTransDetail, under the fixed business key
		// transDetailsSummary.
		String cacheKey = getCacheKey(orgViewId, queryDate, "transDetailsSummary");
		boolean isQueryCache = SysParamHelper.getQueryCacheFlag();
		boolean noCache = DataSetCacheManagerHelper.isNoCache(cacheKey);
		DataSet cacheOrElseGet = CacheManager.getCacheOrElseGet(orgViewId,
				algoKey, cacheKey, () -> {
					List<Long> quaryOrgIds = allOrgIds;
					if (!isQueryCache || noCache) {// 配置为不查询缓存（或缓存中没数据，重新查库）

					} else {
						quaryOrgIds = TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId);
					}
					
					QFilter transDetailFilter = getTransDetailsSummaryFilter(
							quaryOrgIds, queryDate);
					// Joins each summary header to its entry rows, giving one row per entry with
					// org, month, currency, amounts, counts and the stored area as areaRange.
					String selectTransDetailsSummary = "org, org.name org_name, monthdate, " +
							"entry.currency currency, entry.creditamount creditamount, entry.debitamount debitamount,"+
							"entry.creditcount creditcount, entry.debitcount debitcount, entry.area as areaRange";
					DataSet transDetailDataSet = QueryServiceHelper
							.queryDataSet("SettleDataHelper",
									ENTITY_TRANSDETAILSUMMARY,
									selectTransDetailsSummary,
									transDetailFilter.toArray(), null);

					DataSet dataSet = AmountTransHelper.tranDataSetRate(
							transDetailDataSet, orgViewId, baseCurrency,
							"currency", new HashSet<>(Arrays.asList(
									"creditamount", "debitamount")), queryDate);
					return dataSet;
				});
		// Summary rows carry their org in the org field, so the cached set is narrowed on org
		// instead of company.
		if (isQueryCache && !noCache) {
			cacheOrElseGet = cacheOrElseGet.filter("org in ids",
					Collections.singletonMap("ids", allOrgIds));
		}
		// Summary sets go to the plugin's summary-level rebuild, while day sets go to the
		// day-level one.
		cacheOrElseGet = rebuildSumaryDataSet(cacheOrElseGet);
		return cacheOrElseGet;
	}

	private static QFilter getTransDetailsSummaryFilter(List<Long> allOrgIds,
			Date date) {
		// The window opens dateOffset months back via getFirstDateOfAnyMonth and has no upper
		// bound on monthdate.
		Date starDate = DateUtils.getFirstDateOfAnyMonth(date,-dateOffset);
		QFilter qFilter  = new QFilter("org.id", "in", allOrgIds);
		qFilter.and(MONTH_DATE, ">=", starDate);
		return qFilter;
	}
	
	/**
	 * Returns large-amount bills of allOrgIds with bill, bank, account, counterparty and flow
	 * fields plus a rowid column; unlike the transaction queries, amounts stay in their own
	 * currencies.
	 */
	public static DataSet queryBigAmtSet(String algoKey, Long orgViewId, List<Long> allOrgIds, Date queryDate) {
		String cacheKey = getCacheKey(orgViewId, queryDate, "queryBigAmt");
		boolean isQueryCache = SysParamHelper.getQueryCacheFlag();
		boolean noCache = DataSetCacheManagerHelper.isNoCache(cacheKey);
		DataSet cacheOrElseGetSet = CacheManager.getCacheOrElseGet(orgViewId, algoKey, cacheKey, () -> {
			List<Long> quaryOrgIds = allOrgIds;
			if (!isQueryCache || noCache){// 配置为不查询缓存（或缓存中没数据，重新查库）
				
			} else {
				// 按照组织视图下的所有组织查询
				quaryOrgIds = TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId);
	        }
			QFilter filter = getBigAmtFilter(quaryOrgIds, queryDate);
			String selectFields = "billno, bizdate, creditamount, debitamount, org.id as orgid,"
					+ " org.name as orgname, currency, currency.id, currency.name as currencyname,"
					+ " accountbank.bankaccountnumber as accountbank, bank.name as bankname, entityname,"
					+ " moneyflow, oppname, region, usage";
			DataSet dataSet = QueryServiceHelper.queryDataSet("SettleDataHelper", "tda_bigamountbill", selectFields,
					filter.toArray(), null);
			// rowid is added as a copy of orgid.
			dataSet = dataSet.addFields(new String[] { "orgid" }, new String[] { "rowid" });
			return dataSet;
		});

		if (isQueryCache && !noCache) {
			// The selection renames org.id to orgid, so the org filter must use that alias.
			cacheOrElseGetSet = cacheOrElseGetSet.filter("orgid in ids", Collections.singletonMap("ids", allOrgIds));
		}
		
		
		cacheOrElseGetSet = rebuildBigAmountDataSet(cacheOrElseGetSet);
		return cacheOrElseGetSet;
	}

	/**
	 * Keeps bills dated up to queryDate and from the first day of the month five months before the
	 * normalized query date, so the window spans the current month and the five before it.
	 */
	protected static QFilter getBigAmtFilter(List<Long> allOrgIds, Date queryDate) {
		QFilter filter = new QFilter("org.id", "in", allOrgIds);
		filter.and(new QFilter("bizdate", "<=", queryDate));
		Date startDate = DateUtils.getDataFormat(queryDate, true);
		filter.and(new QFilter("bizdate", ">=", DateUtils.getFirstDateOfAnyMonth(startDate, -5)));
		return filter;
	}

	/**
	 * Builds a bizdate lower-bound expression whose parameter name equals the chosen range, and
	 * puts the bound into dateParamsMap under the same name. A null range means six_month, and
	 * unknown names fall through to seven_day. For six_month the offset is -5, so a query in month
	 * seven gets the first of month two and the current month is the sixth; one_month starts at
	 * the first of the current month.
	 */
	public static String getFilterDateStr(Date queryDate, String dateRange, Map<String, Object> dateParamsMap) {
		Date last1Month;
		Date last2Month;
		Date last6Month;
		String filterDateStr = BIZ_DATE + ">=";
		if (dateRange == null) {
			dateRange = "six_month";
		}
		switch (dateRange) {
		case "one_month":
			last1Month = getFirstDayTimeOfAnyMonth(queryDate, 0);
			filterDateStr += "one_month";
			dateParamsMap.put("one_month", last1Month);
			break;
		case "two_month":
			last2Month = getFirstDayTimeOfAnyMonth(queryDate, -(2 - 1));
			filterDateStr += "two_month";
			dateParamsMap.put("two_month", last2Month);
			break;
		case "six_month":
			last6Month = getFirstDayTimeOfAnyMonth(queryDate, -(6 - 1));
			filterDateStr += "six_month";
			dateParamsMap.put("six_month", last6Month);
			break;
		case "seven_day":
		default:
			// The seven-day bound comes from DateUtils.getLastDay(queryDate, 7) and is not aligned
			// to a month start.
			Date last7Day = DateUtils.getLastDay(queryDate, 7);
			filterDateStr += "seven_day";
			dateParamsMap.put("seven_day", last7Day);
			break;
		}
		return filterDateStr;
	}

	/**
	 * The date is formatted to the day, so all queries for one view and business key on the same
	 * day share a cache entry whatever their time.
	 */
	public static String getCacheKey(Long orgviewId, Date queryDate, String businessKey) {
		return "settleDataHelper-"+businessKey+"-cachekey-" + orgviewId + "-" + DateUtils.formatString(queryDate, "yyyy-MM-dd");
	}

	/**
	 * Shifts date by offset months through Calendar, which wraps years: offset -1 from the first
	 * month gives the twelfth month of the prior year. It then sets the day, hour, minute,
	 * second and millisecond to their minimums, giving the first of that month at 00:00:00.000.
	 */
	public static Date getFirstDayTimeOfAnyMonth(Date date, int offset) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MONTH, offset);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Lets IBigAmountCommonSourceReBuildInterface plugins replace the bill set; the first
	 * non-empty result wins, otherwise the input set is returned unchanged.
	 */
	private static DataSet rebuildBigAmountDataSet(DataSet dataSet) {
		// 大额单据-重新计算数据集
		PluginProxy<IBigAmountCommonSourceReBuildInterface> pluginProxy = PluginProxy.create(
				IBigAmountCommonSourceReBuildInterface.class, 
		        "kd.sdk.tmc.tda.extpoint.settle.IBigAmountCommonSourceReBuildInterface");
        List<DataSet> result = pluginProxy.callReplace(t -> t.rebuildDataSet(dataSet));
        if(EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get(0))) {
            return result.get(0);
        }
        return dataSet;
	}

	//交易明细-重新计算数据集 按天维度
	private static DataSet rebuildDayDataSet(DataSet dataSet) {
		
		// Applies the same replace-or-keep rule as the big-amount rebuild, through the day-level
		// hook.
		PluginProxy<ITransDetailCommonSourceReBuildInterface> pluginProxy = PluginProxy
				.create(ITransDetailCommonSourceReBuildInterface.class,
						"kd.sdk.tmc.tda.extpoint.transdetail.ITransDetailCommonSourceReBuildInterface");

		List<DataSet> result = pluginProxy
				.callReplace(t -> t.rebuildDayDataSet(dataSet));

		if (EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get(0))) {
			return result.get(0);
		}
		return dataSet;
	}
	
	//交易明细-重新计算数据集 汇总维度
	private static DataSet rebuildSumaryDataSet(DataSet dataSet) {
		
		// Uses the summary-level hook of the same plugin interface, with the same first-non-empty
		// rule.
		PluginProxy<ITransDetailCommonSourceReBuildInterface> pluginProxy = PluginProxy
				.create(ITransDetailCommonSourceReBuildInterface.class,
						"kd.sdk.tmc.tda.extpoint.transdetail.ITransDetailCommonSourceReBuildInterface");

		List<DataSet> result = pluginProxy
				.callReplace(t -> t.rebuildSumaryDataSet(dataSet));

		if (EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get(0))) {
			return result.get(0);
		}
		return dataSet;
	}

}
