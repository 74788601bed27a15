/*
 * Prepares home-page query parameters from the current user's default settings, and carries them
 * into reports opened from the home page. getParamMap fills orgview, org, currency, querydate and
 * amountunit. It throws KDBizException as soon as a required setting is missing, so callers either
 * get all five keys or none from the failing step onward.
 */
package kd.tmc.tda.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 首页使用
 */
public class HomeOverviewHelper {

	public static Map<String, Object> getParamMap() {
		Map<String, Object> paramMap = new HashMap<>(8);
		// This overload only allocates the map and delegates, so it always returns a map or
		// throws.
		getParamMap(paramMap);
		return paramMap;
	}

	public static void getParamMap(Map<String, Object> paramMap) {
		// A null map is silently ignored rather than rejected.
		if (paramMap == null) {
			return;
		}
		// 获取当前用户默认设置
		DynamicObject userDefaultSet = TdaCommonHelper.getCurrentUserDefaultSet();
		if (userDefaultSet != null) {
			DynamicObject orgView = userDefaultSet.getDynamicObject("orgview");
			String amountUnit = userDefaultSet.getString("amountunit");
			// The view and the amount unit are checked before anything is written, so a missing
			// setting fails before the map is touched.
			if (orgView == null || EmptyUtil.isEmpty(amountUnit)) {
				throw new KDBizException(
						ResManager.loadKDString("未配置默认查询的组织视图或货币单位，请进入资源可视主题设置查询信息，再刷新主页。", "HomeOverviewPlugin_2", "tmc-tda-common"));
			}
			paramMap.put("orgview", orgView);
			// 获取当前用户默认的根据权限过滤的组织,业务组织
			Long orgId = TdaCommonHelper.getRootPermOrgIdByOrgView(orgView.getLong("id"));
			if (orgId == null) {
				throw new KDBizException(ResManager.loadKDString("组织为空。", "HomeOverviewPlugin_1", "tmc-tda-common"));
			}
			DynamicObject org = TmcDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
			paramMap.put("org", org);
			// 获取当前组织的本位币
			DynamicObject currency = TmcBusinessBaseHelper.getBaseCurrency(orgId);
			if (currency == null) {
				throw new KDBizException(
						ResManager.loadKDString("请设置币种本位币。", "HomeOverviewPlugin_3", "tmc-tda-common"));
			}
			paramMap.put("currency", currency);
			// The query date is always the current date; the home page has no date from user
			// settings.
			paramMap.put("querydate", DateUtils.getCurrentDate());
			paramMap.put("amountunit", amountUnit);
		} else {
			throw new KDBizException(ResManager.loadKDString(
					"无任何“组织视图”权限，请到“司库云>基础资料>资金管理>资金管理组织视图”菜单进行权限设置。",
					"FinanceBaseHelper_0", "tmc-tda-common"));
		}
	}

	/**
	 * 从主页打开时，将主页查询参数带入超链接打开的报表。
	 */
	@SdkDeprecated
	public static void hyperLinkClickFromHome(IReportView currentView, ReportShowParameter rsp) {
		Map<String, Object> currentParams = currentView.getFormShowParameter().getCustomParams();
		// Parameters are copied only when the current report was itself opened from the home page,
		// marked by a "home" key. Otherwise rsp is left unchanged.
		if (currentParams.containsKey("home")) {
			Map<String, Object> params = rsp.getCustomParams();
			params.put("home", Boolean.TRUE);
			params.put("homePageQueryParamOrgViewId", currentParams.get("homePageQueryParamOrgViewId"));
			params.put("homePageQueryParamQueryDate", currentParams.get("homePageQueryParamQueryDate"));
		}
	}

}
