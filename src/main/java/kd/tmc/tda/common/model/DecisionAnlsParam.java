/*
 * Builds the parameter map for decision-analysis pages. The org view, org, query date, currency
 * and amount unit come either from the main page's model or from the user's default settings. The
 * map then receives subordinate org ids, the base currency, the snapshot version number and, for
 * the home page, further finance parameters. mapToQfilter turns such a map into equality filters.
 */
package kd.tmc.tda.common.model;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.FinanceBaseHelper;
import kd.tmc.tda.common.helper.TdaCommonHelper;

public class DecisionAnlsParam {
    public static Map<String, Object> getParamMap(Map<String, Object> paramMap){
        // The same map instance is filled in and returned.
        paramMap = getMainQueryFilters(paramMap);
        return paramMap;
    }

    public static QFilter[] mapToQfilter(Map<String, Object> paramMap){
        List<QFilter> qFilters = new LinkedList<>();
        // The six main keys always get a filter, even when their value is missing; the other keys
        // get one only when non-empty.
        qFilters.add(new QFilter("orgview", "=", paramMap.get("orgview")));
        qFilters.add(new QFilter("org", "=", paramMap.get("org")));
        qFilters.add(new QFilter("querydate", "=", paramMap.get("querydate")));
        qFilters.add(new QFilter("amountunit", "=", paramMap.get("amountunit")));
        qFilters.add(new QFilter("currency", "=", paramMap.get("currency")));
        qFilters.add(new QFilter("basecurrency", "=", paramMap.get("basecurrency")));

        // These keys mirror those written by putOtherSelectedValue, plus mainpageid; computed
        // entries such as allorgids, suborgids and snapItem never become filters.
        addOtherFilterFromMap(qFilters, paramMap, "custsupptype", "paymentday",
                "comloanrange", "customtype", "date", "termtype", "term",
                "ccrtermtype", "ccrdate", "ensuretype", "ccrareatype", "mainpageid");
        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * 主要查询条件
     */
    public static Map<String, Object> getMainQueryFilters(Map<String, Object> paramMap){
        //获取主界面的分析视图或者主页的分析视图
        String mainPageId = (String) paramMap.get("mainpageid");
        // "mainpageid" is the entry TdaReportParamHelper.setMainPageViewId writes.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(mainPageId);
        //查询条件集合为空
        if (EmptyUtil.isEmpty(paramMap)) {
            String message = ResManager.loadKDString("查询条件不能为空，请填写完整。", "DecisionAnlsVisualResHomePlugin_4", "tmc-tda-formplugin", new Object[0]);
            throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{message});
        }
        //内容标签
        String configtag = (String)paramMap.get("configtag");
        //是否来自home
        boolean fromHome = Boolean.parseBoolean((String)paramMap.get("fromhome"));
        DynamicObject orgView = null;
        DynamicObject org = null;
        Object currency = null;
        Object amountUnit = null;
        Date queryDate = null;
        //根据主界面的查询条件获取
        if (!fromHome && view != null) {
            IDataModel model = view.getModel();
            orgView = (DynamicObject)model.getValue("orgview");
            org = (DynamicObject)model.getValue("org");
            queryDate = DateUtils.truncateDate((Date)model.getValue("querydate"));
            currency = model.getValue("currency");
            amountUnit = model.getValue("amountunit");

            //填充其它筛选
            putOtherSelectedValue(view, paramMap);
        } else {
            //加载用户设置
            DynamicObject set = TdaCommonHelper.getCurrentUserDefaultSet();
            // A null settings record means the user has no authorized org view, so fixed ids and
            // the root org are used instead.
            if (null == set) {
                //赋值默认值
                orgView = BusinessDataServiceHelper.loadSingleFromCache(TdaCommonHelper.DEFAULT_FUN_ORG_VIEW_ID, "fbd_companysysviewsch");
                org = BusinessDataServiceHelper.loadSingleFromCache(OrgUnitServiceHelper.getRootOrgId(), "bos_org");
                currency = BusinessDataServiceHelper.loadSingleFromCache(1L, "bd_currency");
                //默认金额单位
                amountUnit = TdaCommonHelper.DEFAULT_AMOUNT_UNIT;
            } else {
                //获取权限组织默认值
                orgView = set.getDynamicObject("orgview");
                // The org becomes the root permitted org of the saved org view, and the currency
                // becomes that org's base currency.
                Long defaultOrgId = TdaCommonHelper.getRootPermOrgIdByOrgView(orgView.getLong("id"));
                org = BusinessDataServiceHelper.loadSingleFromCache(defaultOrgId, "bos_org");
                currency = BusinessDataServiceHelper.loadSingleFromCache(TdaCommonHelper.getDefaultCurrencyByOrg(defaultOrgId), "bd_currency");
                amountUnit = set.get("amountunit");
            }
            // On the default path the query date is today, truncated to the day like the main-page
            // date.
            queryDate = DateUtils.truncateDate(new Date());
        }

        if (EmptyUtil.isAnyoneEmpty(new Object[]{orgView, org, queryDate, currency, amountUnit})
                || EmptyUtil.isEmpty(paramMap)) {
            String message = ResManager.loadKDString("查询条件不能为空，请填写完整。", "DecisionAnlsVisualResHomePlugin_4", "tmc-tda-formplugin", new Object[0]);
            throw new TmcBizException(TmcErrorCode.COMMON, new Object[]{message});
        }
        paramMap.put("orgview", orgView);
        paramMap.put("org", org);
        paramMap.put("querydate", queryDate);
        paramMap.put("currency", currency);
        paramMap.put("amountunit", amountUnit);

        //集团节点取所有下级组织
        long orgViewId = orgView.getLong("id");
        long orgId = org.getLong("id");
        // Stores the org ids found under the chosen org within this org view, read through the
        // cached org structure.
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId), true);
        paramMap.put("allorgids", allorgids);
        //查询组织下包含的二级组织
        List<Long> secondOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, orgId, true);
        paramMap.put("suborgids", secondOrgIds);
        if(orgView != null){
            paramMap.put("basecurrency", AmountTransHelper.getBaseCurrency(orgView.getLong("id")));
            // The lookup matches on the truncated query date, so only a version for that exact day
            // is found; without one, no snapItem entry is added.
            DynamicObject set = getSnapVersion(orgView.getLong("id"), queryDate);
            if(EmptyUtil.isNoEmpty(set)){
                //快照版本号
                String snapItem = set.getString("number");
                paramMap.put("snapItem", snapItem);
            }
        }
        //只有查询条件中包含内容标签，或者页面是来自于分析视图主页才会进行其它筛选条件初始化
        if((EmptyUtil.isNoEmpty(configtag) && "tda_anls_home".equals(configtag)) || fromHome){
            FinanceBaseHelper.getParamMap(paramMap);
        }
        return paramMap;
    }

    /**
     * Selects an enabled, active version that is not flagged as updating, for one org view and
     * date; only its number field is loaded.
     */
    public static DynamicObject getSnapVersion(long orgViewId, Date queryDate){
        QFilter filter = new QFilter("orgview.id", "=", orgViewId);
        filter.and("querydate", "=", queryDate);
        filter.and("enable", "=", true);
        filter.and("versionstate", "=", "active");
        filter.and("isupdate", "=", false);
        return BusinessDataServiceHelper.loadSingleFromCache("tda_decisanlsversion", "number", filter.toArray());
    }

    private static void putOtherSelectedValue(IFormView view, Map<String, Object> paramMap){
        TdaCommonHelper.putSelectValue(view, paramMap, "custsupptype");
        TdaCommonHelper.putSelectValue(view, paramMap, "paymentday");
        TdaCommonHelper.putSelectValue(view, paramMap, "comloanrange");

        // Each call copies a type filter together with its linked value, e.g. customtype with
        // date.
        TdaCommonHelper.putTypeLinkValue(view, paramMap, "customtype", "date");
        TdaCommonHelper.putTypeLinkValue(view, paramMap, "termtype", "term");
        TdaCommonHelper.putTypeLinkValue(view, paramMap, "ccrtermtype", "ccrdate");

        TdaCommonHelper.putSelectValue(view, paramMap, "ensuretype");
        TdaCommonHelper.putSelectValue(view, paramMap, "ccrareatype");
    }

    /**
     * 其它筛选
     */
    private static void addOtherFilterFromMap(List<QFilter> qFilters, Map<String, Object> paramMap, String... keys){
        if(paramMap == null || keys == null) {
            return;
        }
        for (String key : keys) {
            Object value = paramMap.get(key);
            // Null or empty values add no filter.
            if(EmptyUtil.isNoEmpty(value)){
                qFilters.add(new QFilter(key, "=", value));
            }
        }
    }
}
