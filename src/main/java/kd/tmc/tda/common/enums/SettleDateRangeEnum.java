/*
 * Names the three settlement date units, each with a key, a localized label and an index that
 * rises with unit size, from DAY 1 to YEAR 3; this is the reverse of declaration order.
 */
package kd.tmc.tda.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum SettleDateRangeEnum {
    YEAR("year", new MultiLangEnumBridge("年", "SettleDateRangeEnum_3", "tmc-tda-common"), 3),
    MONTH("month", new MultiLangEnumBridge("月", "SettleDateRangeEnum_2", "tmc-tda-common"), 2),
    DAY("day", new MultiLangEnumBridge("日", "SettleDateRangeEnum_1", "tmc-tda-common"), 1);

    private String number;
    private MultiLangEnumBridge text;
    private Integer index;


    SettleDateRangeEnum(String number, MultiLangEnumBridge text, Integer index) {
        this.number = number;
        this.text = text;
        this.index = index;

    }

    public String getNumber() {
        return number;
    }

    /**
     * The setters change the single shared constant, so a new value is seen by every user of the
     * enum in the JVM.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public MultiLangEnumBridge getText() {
        return text;
    }

    public void setText(MultiLangEnumBridge text) {
        this.text = text;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }
}
