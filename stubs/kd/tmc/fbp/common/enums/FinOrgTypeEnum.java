// Stand-in for the treasury base module's FinOrgTypeEnum: financial institution type codes ('1' = clearing house / settlement centre).
package kd.tmc.fbp.common.enums;

public enum FinOrgTypeEnum {
    CLEARINGHOUSE("1");

    private final String value;

    FinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
