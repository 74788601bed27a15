// Stand-in for the treasury base module's TmcAppEnum: application numbers and ids.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    TMC("tmc", "tmc_app"),
    TDA("tda", "tda_app");

    private final String value;
    private final String id;

    TmcAppEnum(String value, String id) {
        this.value = value;
        this.id = id;
    }

    /** The application number. */
    public String getValue() {
        return value;
    }

    /** The application id, the key of the application's parameters. */
    public String getId() {
        return id;
    }
}
