/*
 * Lists data service kinds, each with a localized name bridge and a lowercase key, and indexes
 * them by that key in VALUE_MAP for reverse lookup.
 */
package kd.tmc.tda.common.enums;

import java.util.HashMap;
import java.util.Map;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum DataServiceTypeEnum {

    PLUGIN(new MultiLangEnumBridge("插件", "DataServiceTypeEnum_0", "tmc-tda-common"), "plugin"),
    MSERVICE(new MultiLangEnumBridge("微服务接口", "DataServiceTypeEnum_1", "tmc-tda-common"), "mservice"),
    QINGMODEL(new MultiLangEnumBridge("轻建模", "DataServiceTypeEnum_2", "tmc-tda-common"), "qingmodel"),
    QINGTABLE(new MultiLangEnumBridge("轻建模数据表模型", "DataServiceTypeEnum_3", "tmc-tda-common"), "qingtable"),
    EPMDATAMODEL(new MultiLangEnumBridge("EPM数据管理", "DataServiceTypeEnum_4", "tmc-tda-common"), "epmdatamodel"),
    IBADATASERVICE(new MultiLangEnumBridge("智能经营分析", "DataServiceTypeEnum_5", "tmc-tda-common"), "ibadataservice"),;

    private MultiLangEnumBridge name;
    private String value;
    /**
     * The static block fills this once, after all constants exist. A get for an unlisted key such
     * as "unknown" returns null.
     */
    public static final Map<String, DataServiceTypeEnum> VALUE_MAP = new HashMap<>();

    static{
        for (DataServiceTypeEnum type : values()) {
            VALUE_MAP.put(type.getValue(), type);
        }
    }

    private DataServiceTypeEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }
    public MultiLangEnumBridge getName() {
        return name;
    }
    /**
     * Names and values are mutable on the shared constants. setValue does not update VALUE_MAP, so
     * the map stays keyed by the original value.
     */
    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    
}
