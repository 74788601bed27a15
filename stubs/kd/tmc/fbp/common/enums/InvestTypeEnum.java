// Stand-in for the treasury base module's InvestTypeEnum: deposit investment types (investtype codes).
package kd.tmc.fbp.common.enums;

public enum InvestTypeEnum {
    notice, fixed, structure, huge;

    public String getValue() {
        return name();
    }
}
