/*
 * Classifies a term string such as "6m", "1y6m" or "15d" into a guarantee term bucket. It tests
 * each constant's pattern against the whole string in declaration order, so the first match wins
 * and anything else falls back to UNKNOWN. Index lookup maps an integer back to a bucket, also
 * falling back to UNKNOWN.
 */
package kd.tmc.tda.common.enums;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;
import kd.tmc.fbp.common.util.EmptyUtil;

public enum GuaranteeTermEnum {

    /**
     * Declaration order settles overlaps. "1y" matches both this pattern and the next one but
     * resolves here because this comes first; likewise "3y" resolves to ONEYEAR_TO_THREEEYEAR and
     * "5y" to THREEEYEAR_TO_FIVEYEAR.
     */
    IN_ONEYEAR(1, "inoneyear",
            Pattern.compile("(^((1[0-1]|[1-9])m)?([0-9]{1,2}d))|(^(1[0-1]|[1-9])m$|1y$)"),
            new MultiLangEnumBridge("1年以内", "GuaranteeTermEnum_1", "tmc-tda-common")),
    ONEYEAR_TO_THREEEYEAR(2, "onetothreeyear",
            Pattern.compile("(^([1-2]y)((1[0-2]|[1-9])m)?([0-9]{1,2}d)?)|3y$"),
            new MultiLangEnumBridge("1年-3年", "GuaranteeTermEnum_2", "tmc-tda-common")),
    THREEEYEAR_TO_FIVEYEAR(3, "threetofiveyear",
            Pattern.compile("(^([3-4]y)((1[0-2]|[1-9])m)?([0-9]{1,2}d)?)|5y$"),
            new MultiLangEnumBridge("3年-5年", "GuaranteeTermEnum_3", "tmc-tda-common")),
    MORE_THEN_FIVEYEAR(4, "overfiveyear",
            Pattern.compile("^([5-9]|[1-9][0-9]+)y((1[0-2]|[1-9])m)?([0-9]{1,2}d)?"),
            new MultiLangEnumBridge("5年以上", "GuaranteeTermEnum_4", "tmc-tda-common")),
    /**
     * Under matches(), "^" and the empty pattern below match only an empty string, which matchExp
     * returns early for. So matchExp never yields OVERDUE and reaches UNKNOWN only through the
     * fallback.
     */
    UNKNOWN(5, "unknow",
            Pattern.compile("^"),
            new MultiLangEnumBridge("未知", "GuaranteeTermEnum_0", "tmc-tda-common")),
    OVERDUE(0, "overdue",
            Pattern.compile(""),
            new MultiLangEnumBridge("逾期", "GuaranteeTermEnum_5", "tmc-tda-common"));


    private Integer index;
    private String number;
    private Pattern rangeExp;
    private MultiLangEnumBridge text;

    public Integer getIndex() {
        return index;
    }

    public MultiLangEnumBridge getText() {
        return text;
    }

    public String getNumber() {
        return number;
    }

    GuaranteeTermEnum(Integer index, String number, Pattern rangeExp, MultiLangEnumBridge text) {
        this.index = index;
        this.number = number;
        this.rangeExp = rangeExp;
        this.text = text;
    }

    /**
     * Index 0 gives OVERDUE even though it is declared last; an unlisted index or null falls back
     * to UNKNOWN.
     */
    public static GuaranteeTermEnum getEnumByIndex(Integer index) {
        return Arrays.stream(GuaranteeTermEnum.values())
                .filter(guaranteeTermEnum -> guaranteeTermEnum.getIndex().equals(index))
                .findFirst()
                .orElse(UNKNOWN);
    }

    /**
     * True whenever the string lands in one of the four ranged buckets.
     */
    public static boolean isMatch(String termStr) {
        return UNKNOWN != GuaranteeTermEnum.matchExp(termStr);
    }

    public static GuaranteeTermEnum matchExp(String termStr) {
        if (EmptyUtil.isEmpty(termStr)){
            return UNKNOWN;
        }
        return Arrays.stream(GuaranteeTermEnum.values())
                .filter(guaranteeTermEnum -> {
                    Pattern compile = guaranteeTermEnum.rangeExp;
                    Matcher matcher = compile.matcher(termStr);
                    return matcher.matches();
                }).findFirst()
                .orElse(UNKNOWN);


    }

}
