/*
 * Enumerates four date windows, from seven days up to six months, each with a localized label, a
 * fixed string value and an index running from 1 to 4 in declaration order.
 */
package kd.tmc.tda.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum BigAmountBizDateEnum {
    SEVEN_DAY(new MultiLangEnumBridge("七天内", "BigAmountBizDateEnum_0", "tmc-tda-common"), "2145830640455643136", 1),
    ONE_MONTH(new MultiLangEnumBridge("一个月", "BigAmountBizDateEnum_1", "tmc-tda-common"), "2145834383905517568", 2),
    TWO_MONTH(new MultiLangEnumBridge("两个月", "BigAmountBizDateEnum_2", "tmc-tda-common"), "2187788428299786240", 3),
    SIX_MONTH(new MultiLangEnumBridge("六个月", "BigAmountBizDateEnum_3", "tmc-tda-common"), "2187788792373762048", 4);


    private final MultiLangEnumBridge text;
    private final String value;
    private final int index;

    BigAmountBizDateEnum(MultiLangEnumBridge text, String value, int index) {
        this.text = text;
        this.value = value;
        this.index = index;
    }


    /**
     * The label is resolved through loadKDString on every call rather than being stored here as a
     * string.
     */
    public String getText() {
        return text.loadKDString();
    }

    public String getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns a new list of the value strings in declaration order, starting with SEVEN_DAY's.
     */
    public final static List<String> getValues() {
        return Arrays.stream(BigAmountBizDateEnum.values()).map(e -> e.getValue()).collect(Collectors.toList());
    }
}
