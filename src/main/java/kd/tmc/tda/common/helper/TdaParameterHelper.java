/*
 * Reads TDA application parameters. It gets integer parameters for an org through the inherited
 * TmcParameterHelper using the TDA app id, and it derives three finance business flags from a
 * single comma-separated basic-parameter value.
 */
package kd.tmc.tda.common.helper;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TdaParameterHelper extends TmcParameterHelper {

    public static int getAppIntParameter(long orgId, String key){
        return getAppIntParameter(TmcAppEnum.TDA.getId(), orgId, key);
    }

    public static Boolean getFinCompanyFlag() {
        return getFinanceBizFlag("company");
    }

    public static Boolean getFinZeroRateFlag() {
        return getFinanceBizFlag("zerorate");
    }

    public static Boolean getFinSettleFinFlag() {
        return getFinanceBizFlag("settlefin");
    }

    /**
     * For the value "company,,settlefin", the set is {company, settlefin}, so the company and
     * settlefin flags are true and zerorate is false; a missing value makes every flag false.
     */
    private static Boolean getFinanceBizFlag(String key) {
        String financebizStr = BasicParamHelper.getBasicParamGenericConfigs("tda_finance_param", "financebiz");
        if (EmptyUtil.isEmpty(financebizStr)) {
            return false;
        }
        // Blank entries are dropped but not trimmed, so " zerorate" with a leading space does not
        // match "zerorate".
        Set<String> financeBizSet = Stream.of(financebizStr.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        return financeBizSet.contains(key);
    }
}
