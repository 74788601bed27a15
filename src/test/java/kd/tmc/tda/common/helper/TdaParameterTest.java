/*
 * Checks that TdaParameterHelper reads integer app parameters per org and finance-business flags
 * from stored settings, and that a child form can find the main page view it was opened from. Each
 * test starts from reset data, stores settings through SQL or a saved record, then checks what the
 * helpers return.
 */
package kd.tmc.tda.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryView;
import kd.tmc.tda.common.TestData;

/** TdaParameterHelper and TdaReportParamHelper. */
class TdaParameterTest {

    @BeforeEach
    void setUp() {
        // Clears data saved by earlier tests; the test at 55 expects false flags when no finance
        // settings record exists at all.
        TestData.reset();
    }

    /**
     * Saves one tda_param_basic record named tda_finance_param whose params_tag is JSON with
     * financebiz set to a comma-separated list; the value is pasted in unescaped, so it must not
     * contain a double quote.
     */
    private static void financeBiz(String value) {
        DynamicObject basic = BusinessDataServiceHelper.newDynamicObject("tda_param_basic");
        basic.set("name", "tda_finance_param");
        basic.set("params_tag", "{\"financebiz\":\"" + value + "\"}");
        SaveServiceHelper.save(new DynamicObject[]{basic});
    }

    @Test
    void appParametersAndFinanceFlagsAreReadFromTheSavedSettings() {
        // Org 101 has its own tda_app row (5), and org 102 has only a tmc_app row (9), so 102 is
        // expected to get the tda_app row with no org (3) and not the 9.
        TestData.sql("INSERT INTO bos_org (id, name) VALUES (101, 'a'), (102, 'b')",
                "INSERT INTO bos_appparam (id, appid, org, paramkey, paramvalue) VALUES (1, 'tda_app', NULL, 'snaplevel', '3'),"
                        + " (2, 'tda_app', 101, 'snaplevel', '5'), (3, 'tmc_app', 102, 'snaplevel', '9')");
        assertEquals(5, TdaParameterHelper.getAppIntParameter(101L, "snaplevel"));
        assertEquals(3, TdaParameterHelper.getAppIntParameter(102L, "snaplevel"));

        // The empty middle entry is skipped: company and settlefin are listed and zerorate is not,
        // so the flags are expected to be true, false and true.
        financeBiz("company,,settlefin");
        assertTrue(TdaParameterHelper.getFinCompanyFlag());
        assertFalse(TdaParameterHelper.getFinZeroRateFlag());
        assertTrue(TdaParameterHelper.getFinSettleFinFlag());
    }

    @Test
    void financeFlagsAreFalseWithoutSettingsAndEntriesAreNotTrimmed() {
        assertFalse(TdaParameterHelper.getFinCompanyFlag());
        assertFalse(TdaParameterHelper.getFinZeroRateFlag());
        // Splitting on commas gives "zerorate" and " settlefin" with a leading space, so only
        // zerorate is expected to match.
        financeBiz("zerorate, settlefin");
        assertTrue(TdaParameterHelper.getFinZeroRateFlag());
        assertFalse(TdaParameterHelper.getFinSettleFinFlag());
    }

    @Test
    void childFormFindsTheMainPageItWasOpenedFrom() {
        MemoryView main = new MemoryView("tpt-main");
        // Registering the view in the session is what lets getMainPageView find it again by its
        // id.
        SessionManager.getCurrent().put(main);
        Map<String, Object> params = new HashMap<>();
        TdaReportParamHelper.setMainPageViewId(params, main);
        FormShowParameter child = new FormShowParameter();
        // Copying every entry into the child's custom params is the only link between the two
        // forms.
        params.forEach(child::setCustomParam);
        assertSame(main, TdaReportParamHelper.getMainPageView(child));
        // A show parameter with no custom params is expected to give null, not an exception.
        assertNull(TdaReportParamHelper.getMainPageView(new FormShowParameter()));
    }
}
