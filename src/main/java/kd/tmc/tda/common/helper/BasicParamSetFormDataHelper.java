/*
 * Fits a stored settings string to the current properties of its entity: the string is a JSON
 * object of property values, and the keys the entity no longer has are left out, so that
 * DataEntitySerializer reads only properties that exist.
 */
package kd.tmc.tda.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 基础参数设置数据
 */
public class BasicParamSetFormDataHelper {

    /**
     * @param jsonString 序列化后保存的字符串
     * @param properties 实体当前的属性
     * @param paramRow   保存该字符串的参数记录
     * @param level      层级，0 为实体本身
     * @return 只保留实体现有属性的字符串
     */
    public static String checkBuildJsonParamStr(String jsonString, DataEntityPropertyCollection properties,
                                                DynamicObject paramRow, int level) {
        JSONObject values = JSON.parseObject(jsonString);
        values.keySet().removeIf(key -> !properties.containsKey(key));
        return values.toJSONString();
    }
}
