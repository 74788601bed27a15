/*
 * Reads settings that are stored as serialized entities and applies them to fund and account
 * datasets. getSrcDataEntities loads a named settings record and deserializes it. accountConfig
 * turns one of its condition tags into the set of matching bank account ids. The dataset helpers
 * use that set to exclude position or dormant accounts or to flag overseas funds.
 */
package kd.tmc.tda.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 基础参数共性工具类
 */
public class BasicParamHelper {
    private static final String ISDOMESTIC = "isdomestic";
    private static final String ISDOMESTIC_FUND = "isdomestic_fund";

    /**
     * @description 按境外账户配置标记境外资金
     * @param ds 资金数据
     * @param orgIds 组织Id
     * @return kd.bos.algo.DataSet
     */
    public static DataSet includeOverseasFunds(DataSet ds, List<Long> orgIds) {
        // The new isdomestic_fund column starts as a copy of isdomestic. It therefore exists even
        // when no overseas accounts are configured and the early return below is taken.
        ds = ds.addField(ISDOMESTIC, ISDOMESTIC_FUND);
        Set<Long> accountIds = accountConfig("abroadapplyconditiontag", orgIds);
        if(EmptyUtil.isEmpty(accountIds)) {
            return ds;
        }
        // The mapped rows keep this exact schema, including the column just added, so every value
        // must be produced in the same field order.
        RowMeta rowMetas = ds.getRowMeta();
        return ds.map(new MapFunction(){

            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }

            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>(64);
                Integer fundType = row.getInteger("fundtype");// 资金类型
                Long accountBank = row.getLong("accountbank");
                for(String fieldName : rowMetas.getFieldNames()){
                    // Only cash rows (fund type 0) held in a configured overseas account get "0".
                    // Every other value, including isdomestic_fund on non-matching rows, is copied
                    // unchanged, and a null fund type is never flagged.
                    if(ISDOMESTIC_FUND.equals(fieldName) && fundType != null
                            && fundType == 0 && accountIds.contains(accountBank)) {
                        rowInfo.add("0");
                    }else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }
        });
    }

    /**
     * @description 排除头寸
     * @param ds 资金数据
     * @param orgIds 组织Id
     * @return kd.bos.algo.DataSet
     */
    public static DataSet excludePositionFilter(DataSet ds, List<Long> orgIds) {
        Set<Long> accountIds = accountConfig("positionapplyconditiontag", orgIds);
        if (EmptyUtil.isNoEmpty(accountIds)) {
            // Rows with another fund type always pass. A fund type 0 row is dropped only when its
            // bank account is in the configured position set, and with no configured accounts the
            // dataset is returned as is.
            ds = ds.filter("fundtype != 0 or (fundtype = 0 and accountbank not in accountIds)",
                    Collections.singletonMap("accountIds", accountIds));
        }
        return ds;
    }

    /**
     * @description 排除账户
     * @param ds 资金数据
     * @param orgIds 组织Id
     * @return kd.bos.algo.DataSet
     */
    public static DataSet excludeDormantFilter(DataSet ds, List<Long> orgIds) {
        Set<Long> accountIds = accountConfig("dormantapplyconditiontag", orgIds);
        if (EmptyUtil.isNoEmpty(accountIds)) {
            // Rows are matched on their own id here, so the dataset is expected to hold account
            // rows rather than fund rows.
            ds = ds.filter("id not in accountIds",
                    Collections.singletonMap("accountIds", accountIds));
        }
        return ds;
    }

    /**
     * @description 账户
     * @param contentKey 应用场景配置标识
     * @param orgIds 组织Id
     * @return 符合配置条件的账户Id
     */
    public static Set<Long> accountConfig(String contentKey, List<Long> orgIds) {
        DynamicObject dynamicObjectTag = getSrcDataEntities("tda_application_scenarios");
        // Missing scenario settings or an empty tag both yield an immutable empty set, which the
        // dataset helpers treat as nothing to exclude or flag.
        if (dynamicObjectTag == null) {
            return Collections.emptySet();
        }
        String filterTag = (String) dynamicObjectTag.get(contentKey);
        if(EmptyUtil.isEmpty(filterTag)){
            return Collections.emptySet();
        }
        QFilter filter = CtrlConditionHelper.getFilterFromTag("bd_accountbanks", filterTag);
        // The company restriction is added only when org ids are given. An empty or null list
        // leaves the tag filter covering accounts of all companies.
        if(filter != null && EmptyUtil.isNoEmpty(orgIds)) {
            filter.and("company", "in", orgIds);
        }
        return CtrlConditionHelper.getBankAcctSet(filter);
    }

    /**
     *
     * @param bankAcctSet 需要按应用场景配置排除账户的集合
     * @return
     */
    public static DataSet getBasicParamApplicationConfigs(DataSet bankAcctSet, String contentKey){
        DynamicObject dynamicObjectTag = getSrcDataEntities("tda_application_scenarios");
        if (dynamicObjectTag == null) {
            return bankAcctSet;
        }
        String filterTag = (String) dynamicObjectTag.get(contentKey);
        if(EmptyUtil.isEmpty(filterTag)){
            return bankAcctSet;
        }
        QFilter acctFilter = CtrlConditionHelper.getFilterFromTag("bd_accountbanks", filterTag);
        if (acctFilter != null) {
            // Unlike accountConfig, this lookup has no company restriction. The matching ids are
            // joined into a literal list, so ids 11 and 12 give the filter id not in (11,12).
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{acctFilter});
            if(EmptyUtil.isNoEmpty(dynamicObjects)){
                String idSet = dynamicObjects.stream().map(s -> s.get("id").toString()).collect(Collectors.joining(","));
                return bankAcctSet.filter("id not in (" + idSet + ")");
            }
        }
        return bankAcctSet;
    }

    public static String getBasicParamGenericConfigs(String entityKey, String contentKey){
        DynamicObject dynamicObjectContent = getSrcDataEntities(entityKey);
        // Returns null when the settings record or the key is absent, otherwise the string form of
        // the stored value.
        if (dynamicObjectContent == null || dynamicObjectContent.get(contentKey) == null) {
            return null;
        }
        return dynamicObjectContent.get(contentKey).toString();
    }

    public static boolean getAppBooleamParameter(String entityKey, String contentKey){
        DynamicObject dynamicObjectContent = getSrcDataEntities(entityKey);
        if (dynamicObjectContent == null || dynamicObjectContent.get(contentKey) == null) {
            return false;
        }
        // The stored value must be a Boolean, as the cast requires. A missing record or key reads
        // as false.
        return (Boolean) dynamicObjectContent.get(contentKey);
    }

    /**
     * @description 获取基础数据中实体数据内容
     * @param entityKey 实体标识
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private static DynamicObject getSrcDataEntities(String entityKey){
        QFilter qFilter = new QFilter("name", "=", entityKey);
        // Settings are kept as one tda_param_basic row per entity, found by name, with the
        // entity's data serialized as a string in params_tag.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tda_param_basic", "id,nodeid,params_tag", qFilter.toArray());
        if(EmptyUtil.isNoEmpty(dynamicObject)){
            String jsonString = (String) dynamicObject.get("params_tag");// 序列化后保存的字符串
            MainEntityType subMainType = EntityMetadataCache.getDataEntityType(entityKey);
            DataEntityPropertyCollection dataEntityProperties = subMainType.getProperties();
            if (jsonString != null) {
                // Before deserialization, the stored string is passed through
                // checkBuildJsonParamStr together with the target entity's properties and the
                // loaded row.
                jsonString = BasicParamSetFormDataHelper.checkBuildJsonParamStr(jsonString, dataEntityProperties,
                        dynamicObject, 0);
            }
            // The string is deserialized as an instance of the entity type named by entityKey.
            // Null is returned only when no settings row exists.
            return (DynamicObject) DataEntitySerializer.deSerializerFromString(jsonString, subMainType);
        }
        return null;
    }
}
