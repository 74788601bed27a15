/*
 * Holds tags for where data was loaded from, or for a cache being closed. Each carries a string
 * equal to its constant name, read through getdescType.
 */
package kd.tmc.tda.common.enums;

/**
 * @Description 日志描述
 */
public enum TdaLogDescTypeEnum {

    CACHE_CLOSE("CACHE_CLOSE"),

    LOADFROM_DB("LOADFROM_DB"),

    LOADFROM_DB_WITHOUTLOCK("LOADFROM_DB_WITHOUTLOCK"),

    LOADFROM_CACHE("LOADFROM_CACHE"),

    LOADFROM_DETAISNAP("LOADFROM_DETAISNAP");

    private String  descType;

    TdaLogDescTypeEnum(String descType) {
        this.descType = descType;
    }

    public String getdescType() {
        return descType;
    }

}
