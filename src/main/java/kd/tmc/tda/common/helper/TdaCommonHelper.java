/*
 * Resolves the current user's saved analysis settings record ("tda_userdefaultset"), creating it
 * or repairing its org view so that it always points at an org view the user is authorized for. It
 * also provides reflection helpers that find a method by name anywhere up a class hierarchy and
 * invoke it on an IDataSnapExecute plugin. A set of filter helpers copies values from a form
 * view's model into a parameter map or page cache. Their readers look in the page cache first and
 * fall back to the map. getSelectKey reads a chosen key out of chart click arguments.
 */
package kd.tmc.tda.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.gbs.plugin.largeboard.api.IDataSnapExecute;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class TdaCommonHelper {
    /**
     * Amount unit written into a newly created settings record; an existing record keeps whatever
     * unit it already has.
     */
    public static final String DEFAULT_AMOUNT_UNIT = "100000000";
    /**
     * Org view id that is preferred whenever the user is authorized for it; it is dropped from the
     * candidates when the system parameter disables the default org view.
     */
    public static final Long DEFAULT_FUN_ORG_VIEW_ID = 8L;

    public static final String BTN_REFRESH = "btnrefresh";

    /**
     * 获取当前用户设置
     *
     * @return 返回当前用户设置
     */
    public static DynamicObject getCurrentUserDefaultSet(){
        //是否启用默认权限体系
        boolean isEnableDefaultOrgView = SysParamHelper.getSysParamValue("isenabledefaultorgview", Boolean.class);
        //当前用户Id
        long userId = RequestContext.get().getCurrUserId();
        // Settings are stored one record per user, so the record is looked up by the current user
        // id.
        QFilter filter = new QFilter("user.id", "=", userId);
        //查询权限体系
        DataSet havePermOrgView = TmcOrgDataHelper.getAuthorizedBankOrgViewDataSet(userId);
        //组织视图Id
        Set<Long> havePermOrgViewIds = new HashSet<>(16);
        // A null dataset leaves the candidate set empty, which leads to the null return below.
        if (havePermOrgView != null) {
            while (havePermOrgView.hasNext()) {
                Row row = havePermOrgView.next();
                havePermOrgViewIds.add(row.getLong("id"));
            }
            havePermOrgView.close();
        }
        if (!isEnableDefaultOrgView) {
            havePermOrgViewIds.remove(DEFAULT_FUN_ORG_VIEW_ID);
        }
        //权限体系为空则返回null
        if (EmptyUtil.isEmpty(havePermOrgViewIds)) {
            // Callers such as DecisionAnlsParam treat null as "no authorized org view" and fall
            // back to fixed defaults.
            return null;
        }
        //加载当前用户设置，若无则创建并赋默认值。若已设置的权限体系无权限则重新赋值有权限的权限体系
        DynamicObject defaultSet = TmcDataServiceHelper.loadSingle("tda_userdefaultset", filter.toArray());
        if (EmptyUtil.isEmpty(defaultSet)) {
            defaultSet = TmcDataServiceHelper.newDynamicObject("tda_userdefaultset");
            defaultSet.set("user", userId);
            //权限体系
            Long orgViewId = havePermOrgViewIds.contains(DEFAULT_FUN_ORG_VIEW_ID) ? DEFAULT_FUN_ORG_VIEW_ID : havePermOrgViewIds.iterator().next();
            DynamicObject orgView = TmcDataServiceHelper.loadSingleFromCache(orgViewId, "fbd_companysysviewsch");
            defaultSet.set("orgview", orgView);
            //金额单位
            defaultSet.set("amountunit", DEFAULT_AMOUNT_UNIT);
            defaultSet.set("creator", userId);
            defaultSet.set("modifier", userId);
            defaultSet.set("createdate", new Date());
            defaultSet.set("modifydate", new Date());
            defaultSet.set("theme", "white");
            // Saving here means the next call loads this record instead of creating another.
            TmcDataServiceHelper.save(new DynamicObject[]{defaultSet});
        } else {
            Long orgViewId = defaultSet.getLong("orgview.id");
            // A stored org view the user has lost permission for is replaced by the same rule used
            // on creation and saved at once; the amount unit and other fields are left as they
            // are.
            if (!havePermOrgViewIds.contains(orgViewId)) {
                orgViewId = havePermOrgViewIds.contains(DEFAULT_FUN_ORG_VIEW_ID) ? DEFAULT_FUN_ORG_VIEW_ID : havePermOrgViewIds.iterator().next();
                DynamicObject orgView = TmcDataServiceHelper.loadSingleFromCache(orgViewId, "fbd_companysysviewsch");
                defaultSet.set("orgview", orgView);
                TmcDataServiceHelper.save(new DynamicObject[]{defaultSet});
            }
        }
        return defaultSet;
    }

    /**
     * 获取权限组织
     *
     * @param orgViewId 权限体系 ID
     * @return 返回结果
     */
    public static Long getRootPermOrgIdByOrgView(Long orgViewId) {
        if(EmptyUtil.isNoEmpty(orgViewId)){
            // Returns the current user's root permitted org in the TDA app for the given org view;
            // a null or empty id returns null without querying.
            return TmcOrgDataHelper.getPermRootOrgId(RequestContext.get().getCurrUserId(), TmcAppEnum.TDA.getValue(), "tda_resvisual_new", "47150e89000000ac", orgViewId);
        }else{
            return null;
        }
    }

    /**
     * 根据选中的权限组织获取它的本位币
     *
     * @param orgId 权限组织ID
     * @return 返回结果
     */
    public static Long getDefaultCurrencyByOrg(Long orgId) {
        // Returns 0L rather than null when no org is given, so callers always receive a non-null
        // id.
        Long currency = 0L;
        if (orgId != null) {
            currency = AmountTransHelper.getOrgBaseCurrency(orgId);
        }
        return currency;
    }

    public static Set<String> getAmountFields(IDataSnapExecute pluginInstance) {
        // Returns null when the plugin class and its superclasses declare no method of that name.
        return invokeMethod(pluginInstance ,"getAmountFields");
    }

    public static <T> T invokeMethod(IDataSnapExecute pluginInstance, String methodName, Object... args) {
        T result = null;
        try {
            // A null plugin instance fails here, and the catch block rethrows the failure as a
            // KDException.
            Class<? extends IDataSnapExecute> pluginClass = pluginInstance.getClass();
            // Matching is by name only, so with overloads the first declared match is invoked
            // whatever the argument types.
            Method method = getMethod(pluginClass, methodName);
            //反射调用指定方法
            if (method != null) {
                // Needed because getDeclaredMethods also returns private and protected methods.
                ReflectionUtils.makeAccessible(method);
                // The cast is unchecked, so a wrong return type only fails where the caller
                // assigns the result.
                result = (T) method.invoke(pluginInstance, args);
            }
        } catch (Exception e) {
            // Every reflective failure, including exceptions thrown by the target method itself,
            // surfaces as a KDException that carries the stack trace text.
            throw new KDException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    public static Method getMethod(Class<?> clazz, String methodName) {
        Method method = null;
        // Also the end of the recursion: the superclass of Object is null, so a name found nowhere
        // yields null.
        if (null == clazz || EmptyUtil.isEmpty(methodName)) {
            return method;
        }
        //根据方法名获取方法
        Method[] declaredMethods = clazz.getDeclaredMethods();
        // getDeclaredMethods returns methods in no particular order, and only methods declared by
        // this class; inherited ones are reached by the recursion below.
        for (Method declaredMethod : declaredMethods) {
            if (methodName.equals(declaredMethod.getName())) {
                method = declaredMethod;
                break;
            }
        }
        //递归从父类获取方法
        if (method == null) {
            method = getMethod(clazz.getSuperclass(), methodName);
        }
        return method;
    }

    /**
     * 弹窗上查询条件填写的内容会传递到弹窗所依附在的页面（虚拟资金分析时）
     * <li/>利用paramMap存放除组合筛选类查询条件外其它的查询条件值
     */
    public static void putSelectValue(IFormView parentView, Map<String, Object> paramMap, String selectTag) {
        // Filters whose control is not on the view are skipped silently.
        if (null == parentView.getControl(selectTag)) {
            return;
        }
        String type = (String)parentView.getModel().getValue(selectTag);
        // Empty values are not written, so an existing entry for that tag is kept.
        if (StringUtil.isNotEmpty(type)) {
            paramMap.put(selectTag, type);
        }
    }

    /**
     * 弹窗上查询条件填写的内容会传递到弹窗所依附在的页面（虚拟资金分析时）
     * <li/>利用paramMap存放组合筛选类查询条件的值
     */
    public static void putTypeLinkValue(IFormView view, Map<String, Object> paramMap, String typeTag, String linkTag) {
        if (null == view.getControl(typeTag)) {
            return;
        }
        String type = (String) view.getModel().getValue(typeTag);
        String typeLinkValue = (String) view.getModel().getValue(linkTag);
        // The type and its linked value are stored only as a pair; if either is empty, nothing is
        // written.
        if (paramMap != null && StringUtil.isNotEmpty(type) && StringUtil.isNotEmpty(typeLinkValue)) {
            paramMap.put(typeTag, type);
            paramMap.put(linkTag, typeLinkValue);
        }
    }

    /**
     * 弹窗上查询条件填写的内容会传递到弹窗所依附在的页面（虚拟资金分析时）
     * <li/>利用pageCache除组合筛选类查询条件外其它的查询条件值获取
     */
    public static String getSelectValue(IPageCache pageCache, Map<String, Object> paramMap, String selectTag) {
        String selectValue = null;
        if(pageCache != null){
            selectValue = pageCache.get(selectTag);
        }
        // A value in the page cache wins; the map is consulted only when the cache is missing or
        // has an empty value.
        if(EmptyUtil.isEmpty(selectValue) && paramMap != null){
            selectValue = (String)paramMap.get(selectTag);
        }
        return selectValue;
    }

    /**
     * 弹窗上查询条件填写的内容会传递到弹窗所依附在的页面（虚拟资金分析时）
     * <li/>利用pageCache获取组合筛选类字段的值
     */
    public static Pair<String, String> getTypeLinkValue(IPageCache pageCache, Map<String, Object> paramMap, String typeTag, String linkTag) {
        String typeValue = null;
        String linkValue = null;
        if(pageCache != null){
            typeValue = pageCache.get(typeTag);
            linkValue = pageCache.get(linkTag);
        }
        // The fallback depends only on the type value, so a cached type with no cached link
        // yields, for example, Pair("a", null) without consulting the map.
        if(EmptyUtil.isEmpty(typeValue) && paramMap != null){
            typeValue = (String)paramMap.get(typeTag);
            linkValue = (String)paramMap.get(linkTag);
        }
        return Pair.of(typeValue, linkValue);
    }

    /**
     * 弹窗上查询条件填写的内容会传递到弹窗所依附在的页面（虚拟资金分析时）
     * <li/>利用pageCache除组合筛选类查询条件外其它的查询条件值上传
     */
    public static void cacheSelectValue(IFormView parentView, IPageCache pageCache, String selectTag) {
        if (null == parentView.getControl(selectTag)) {
            return;
        }
        String type = (String)parentView.getModel().getValue(selectTag);
        if (StringUtil.isNotEmpty(type)) {
            pageCache.put(selectTag, type);
        }
    }

    /**
     * 弹窗上查询条件填写的内容会传递到弹窗所依附在的页面（虚拟资金分析时）
     * <li/>利用pageCache存放组合筛选类查询条件的值上传
     */
    public static void cacheTypeLinkValue(IFormView parentView, IPageCache pageCache, String typeTag, String linkTag) {
        if (null == parentView.getControl(typeTag)) {
            return;
        }
        String type = (String) parentView.getModel().getValue(typeTag);
        String typeLinkValue = (String) parentView.getModel().getValue(linkTag);
        // Both values must be present, so this method never caches half a pair.
        if (StringUtil.isNotEmpty(type) && StringUtil.isNotEmpty(typeLinkValue)) {
            pageCache.put(typeTag, type);
            pageCache.put(linkTag, typeLinkValue);
        }
    }

    public static String getSelectKey(JSONObject clickArgs, String key, String defaultKey){
        // selectFilter is expected to hold objects with "col" and "key" entries; key must not be
        // null because it is compared with equals.
        JSONArray jsonArray = (JSONArray)clickArgs.get("selectFilter");
        if(jsonArray != null){
            for (Object o : jsonArray) {
                JSONObject jsonObject = (JSONObject)o;
                String col = jsonObject.getString("col");
                if(key.equals(col)){
                    // First match wins, e.g. [{col:"x",key:"k1"}] with key "x" returns "k1"; no
                    // match or a missing array returns defaultKey.
                    return jsonObject.getString("key");
                }
            }
        }
        return defaultKey;
    }

}
