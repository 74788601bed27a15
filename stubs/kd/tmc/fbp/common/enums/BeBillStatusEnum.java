// Stand-in for the treasury base module's BeBillStatusEnum: bank-side (bebankstatus) codes; TS = transaction succeeded.
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    TS("TS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
