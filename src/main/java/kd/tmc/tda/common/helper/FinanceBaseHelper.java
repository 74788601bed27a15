/*
 * Fills a caller's map with the query context for overview pages, taken from the current user's
 * default settings: the org view, the root permitted org under it, the view's base currency,
 * today's date and the amount unit. Each missing piece throws a business exception, but "orgview"
 * is stored before the org and currency checks, so a failure can leave the map partly filled.
 */
package kd.tmc.tda.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FinanceBaseHelper {
	
	/**
	 * Looks up the base currency id for the org view and loads its bd_currency record from cache;
	 * getParamMap treats a null result as not configured.
	 */
	public static DynamicObject getBaseCurrency(long orgViewId) {
	    Long baseCurrencyId = AmountTransHelper.getBaseCurrency(orgViewId);
	    return BusinessDataServiceHelper.loadSingleFromCache(baseCurrencyId, "bd_currency");
	}
	
    /**
     * Changes the given map in place and returns nothing; a null map is ignored silently.
     */
    public static void getParamMap(Map<String, Object> paramMap) {
		if(paramMap == null) {
			return;
		}
    	DynamicObject userDefaultSet = TdaCommonHelper.getCurrentUserDefaultSet();
    	if(userDefaultSet != null) {
			DynamicObject orgView = userDefaultSet.getDynamicObject("orgview");
			String amountUnit = userDefaultSet.getString("amountunit");
			// Needs both the org view and a non-empty amount unit; if either is missing, the
			// settings error below is thrown.
			if(orgView != null && !EmptyUtil.isEmpty(amountUnit)) {
				paramMap.put("orgview", orgView);
				Long orgId = TdaCommonHelper.getRootPermOrgIdByOrgView(orgView.getLong("id"));
				if (orgId == null) {
				    throw new KDBizException(ResManager.loadKDString("组织为空。", "HomeOverviewPlugin_1", "tmc-tda-common", new Object[0]));
				}
				DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
				paramMap.put("org", org);
    			DynamicObject currency = getBaseCurrency(orgView.getLong("id"));
    			if(currency == null) {
        			throw new KDBizException(ResManager.loadKDString("请设置币种本位币。", "HomeOverviewPlugin_3", "tmc-tda-common", new Object[0]));
    			}
				paramMap.put("currency", currency);
    			// The date is taken at call time, so each call stamps the current date.
    			Date querydate = DateUtils.getCurrentDate();
				paramMap.put("querydate", querydate);
    			paramMap.put("amountunit", amountUnit);
			}else {
    			throw new KDBizException(ResManager.loadKDString("未配置默认查询的组织视图或货币单位，请进入资源可视主题设置查询信息，再刷新主页。", "HomeOverviewPlugin_2", "tmc-tda-common", new Object[0]));
			}
    	}else {
    		throw new KDBizException(ResManager.loadKDString("无任何“组织视图”权限，请到“司库云>基础资料>资金管理>资金管理组织视图”菜单进行权限设置。", "FinanceBaseHelper_0", "tmc-tda-common", new Object[0]));
    	}
    }
}
