/*
 * The projects of the synthesis summary: the balances this module computes, each with the value stored
 * in tda_synthesissumdata.project, a localized label and the sort that orders the stored records.
 */
package kd.tmc.tda.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum SynthesisProjectEnum {
    FUND_BALANCE(new MultiLangEnumBridge("资金余额", "SynthesisProjectEnum_0", "tmc-tda-common"), "fundbalance", 1),
    FINANCE_BALANCE(new MultiLangEnumBridge("融资余额", "SynthesisProjectEnum_1", "tmc-tda-common"), "financebalance", 2),
    INVEST_BALANCE(new MultiLangEnumBridge("投资余额", "SynthesisProjectEnum_2", "tmc-tda-common"), "investbalance", 3);

    private final MultiLangEnumBridge text;
    private final String value;
    private final int sort;

    SynthesisProjectEnum(MultiLangEnumBridge text, String value, int sort) {
        this.text = text;
        this.value = value;
        this.sort = sort;
    }

    public String getText() {
        return text.loadKDString();
    }

    public String getValue() {
        return value;
    }

    public int getSort() {
        return sort;
    }

    /** The project with this value, null when none has it. */
    public static SynthesisProjectEnum getEnumByValue(String value) {
        for (SynthesisProjectEnum project : values()) {
            if (project.value.equals(value)) {
                return project;
            }
        }
        return null;
    }
}
