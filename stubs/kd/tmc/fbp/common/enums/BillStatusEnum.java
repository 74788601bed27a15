// Stand-in for the treasury base module's BillStatusEnum: a bill's billstatus codes.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
