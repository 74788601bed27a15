/*
 * Names the four date ranges of the analysis pages, each with a localized label and the value that
 * FinanceCostDateHelper reads and the investment cache keys carry.
 */
package kd.tmc.tda.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum DateRangeEnum {
    YEAR(new MultiLangEnumBridge("本年", "DateRangeEnum_0", "tmc-tda-common"), "year"),
    HALF_YEAR(new MultiLangEnumBridge("本半年", "DateRangeEnum_1", "tmc-tda-common"), "halfyear"),
    SEASON(new MultiLangEnumBridge("本季", "DateRangeEnum_2", "tmc-tda-common"), "season"),
    MONTH(new MultiLangEnumBridge("本月", "DateRangeEnum_3", "tmc-tda-common"), "month");

    private final MultiLangEnumBridge text;
    private final String value;

    DateRangeEnum(MultiLangEnumBridge text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
