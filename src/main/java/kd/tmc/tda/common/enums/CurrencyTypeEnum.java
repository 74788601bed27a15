/*
 * Maps currency codes and type codes "0" to "4" to localized names. OTHER is the catch-all for
 * codes the enum does not list, and ALL is a separate option. Both lookups scan values() linearly.
 */
package kd.tmc.tda.common.enums;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum CurrencyTypeEnum {

    CNY(new MultiLangEnumBridge("人民币", "CurrencyTypeEnum_0", "tmc-tda-common"), "CNY", "0"),
    USD(new MultiLangEnumBridge("美元", "CurrencyTypeEnum_2", "tmc-tda-common"), "USD", "1"),
    HKD(new MultiLangEnumBridge("港币", "CurrencyTypeEnum_1", "tmc-tda-common"), "HKD", "2"),
    OTHER(new MultiLangEnumBridge("其他", "CurrencyTypeEnum_3", "tmc-tda-common"), "OTH", "3"),
    ALL(new MultiLangEnumBridge("全部", "CurrencyTypeEnum_4", "tmc-tda-common"), "ALL", "4");

    private MultiLangEnumBridge name;
    private String number;
    private String type;

    CurrencyTypeEnum(MultiLangEnumBridge name, String number, String type) {
        this.name = name;
        this.number = number;
        this.type = type;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }


    /**
     * Leaves out only OTHER, so ALL is still in the result, giving four entries in declaration
     * order.
     */
    public static List<CurrencyTypeEnum> nonOtherValues() {
        return Stream.of(values()).filter(e -> e != OTHER).collect(Collectors.toList());
    }

    /**
     * Matching is exact and case-sensitive, and anything unmatched, including null, gives OTHER.
     * For example, "EUR" and "cny" both return OTHER through the fallback, while "OTH" returns
     * OTHER by a direct match.
     */
    public static CurrencyTypeEnum getByNumber(String number) {
        CurrencyTypeEnum result = null;
        for (CurrencyTypeEnum typeEnum : CurrencyTypeEnum.values()) {
            if (typeEnum.getNumber().equals(number)) {
                result = typeEnum;
                break;
            }
        }
        if (result == null) {
            return OTHER;
        }
        return result;
    }

    /**
     * Unlike getByNumber, no fallback applies: "5" or null yields null, so callers must handle a
     * null result.
     */
    public static CurrencyTypeEnum getByType(String type) {
        CurrencyTypeEnum result = null;
        for (CurrencyTypeEnum typeEnum : CurrencyTypeEnum.values()) {
            if (typeEnum.getType().equals(type)) {
                result = typeEnum;
                break;
            }
        }
        return result;
    }

}
