/*
 * Checks that FinanceBaseHelper and HomeOverviewHelper build the overview parameter map of org
 * view, org, currency, amount unit and query date from the user's default settings, and that
 * HomeOverviewHelper copies only home-page parameters into a linked report. setUp seeds user 1
 * with permission on org 101 in view 8, and the tests then remove or blank those rows one at a
 * time. The two helpers differ only in where the currency comes from: the finance map takes the
 * view's base currency, the home map the org's. bothFail runs both helpers against the same broken
 * setting and checks the error and the keys already put.
 */
package kd.tmc.tda.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryView;
import kd.tmc.tda.common.TestData;

/** Overview parameters from the user's settings, and home parameters carried into a linked report. */
class OverviewParamTest {

    @BeforeEach
    void setUp() {
        // Resetting first means each test sees only the rows inserted below, so permission and
        // currency lookups cannot pick up rows left by another test.
        TestData.reset();
        // view 8 in CNY; the user may use org 101 (in USD) under group 100
        TestData.sql("INSERT INTO bos_user (id, name) VALUES (1, 'u1')",
                "INSERT INTO bd_currency (id, number, name) VALUES (1, 'CNY', 'yuan'), (2, 'USD', 'dollar')",
                "INSERT INTO bos_org (id, name, parent, currency) VALUES (100, 'group', NULL, 1), (101, 'sub', 100, 2)",
                "INSERT INTO fbd_companysysviewsch (id, name, currency) VALUES (8, 'view', 1)",
                "INSERT INTO fbd_orgstructure (id, orgview, org, parent) VALUES (1, 8, 100, NULL), (2, 8, 101, 100)",
                "INSERT INTO fbd_userorgperm (id, \"user\", orgview, org) VALUES (1, 1, 8, 101)");
    }

    /**
     * Reads the entry as a DynamicObject and returns its id; an absent key gives null, so getLong
     * then throws a NullPointerException instead of returning a value.
     */
    private static long id(Map<String, Object> map, String key) {
        return ((DynamicObject) map.get(key)).getLong("id");
    }

    @Test
    void overviewParametersComeFromTheUsersSettings() {
        // Taken one second early, so the querydate assertion only requires the helper to stamp the
        // current time or later, with no exact match needed.
        Date before = new Date(System.currentTimeMillis() - 1000);
        Map<String, Object> fin = new HashMap<>();
        FinanceBaseHelper.getParamMap(fin);
        assertEquals(8L, id(fin, "orgview"));
        assertEquals(101L, id(fin, "org"));
        assertEquals(1L, id(fin, "currency")); // the view's base currency
        // The amount unit comes from the user settings created on first use, whose default is
        // "100000000".
        assertEquals("100000000", fin.get("amountunit"));
        assertTrue(!((Date) fin.get("querydate")).before(before));
        // getBaseCurrency reads the view's currency, id 1 (CNY), which is the same source the
        // finance map used for its currency.
        assertEquals(1L, FinanceBaseHelper.getBaseCurrency(8L).getLong("id"));

        // The no-argument overload returns its own map rather than filling one passed in.
        Map<String, Object> home = HomeOverviewHelper.getParamMap();
        assertEquals(8L, id(home, "orgview"));
        assertEquals(101L, id(home, "org"));
        assertEquals(2L, id(home, "currency")); // the org's base currency
        assertEquals("100000000", home.get("amountunit"));
    }

    /**
     * Each helper gets a fresh map and must throw KDBizException with the given text; the map must
     * then hold exactly keysLeft, the keys put before the failing check. With no keysLeft the map
     * must stay empty.
     */
    private static void bothFail(String message, String... keysLeft) {
        // Both entries are the one-argument overloads that fill a caller's map, so the same loop
        // can drive both helpers.
        List<Consumer<Map<String, Object>>> calls = List.of(FinanceBaseHelper::getParamMap, HomeOverviewHelper::getParamMap);
        for (Consumer<Map<String, Object>> call : calls) {
            Map<String, Object> map = new HashMap<>();
            KDBizException e = assertThrows(KDBizException.class, () -> call.accept(map));
            assertTrue(e.getMessage().contains(message), e.getMessage());
            assertEquals(Set.of(keysLeft), map.keySet());
        }
    }

    @Test
    void eachMissingSettingStopsBothParameterMaps() {
        // With no permission row, the user has no org view at all, and both helpers fail before
        // any key is put.
        TestData.sql("DELETE FROM fbd_userorgperm");
        bothFail("无任何“组织视图”权限");

        // the view without an org of it: settings are created, the map keeps only the view
        TestData.sql("INSERT INTO fbd_userorgperm (id, \"user\", orgview, org) VALUES (2, 1, 8, NULL)");
        // Only "orgview" remains, so the view is put before the org is checked.
        bothFail("组织为空。", "orgview");

        // Row 3 gives the org back while both currency sources are nulled, so the view and org
        // pass and the currency check fails for both helpers, even though each reads a different
        // source.
        TestData.sql("INSERT INTO fbd_userorgperm (id, \"user\", orgview, org) VALUES (3, 1, 8, 101)",
                "UPDATE fbd_companysysviewsch SET currency = NULL", "UPDATE bos_org SET currency = NULL");
        bothFail("请设置币种本位币。", "orgview", "org");

        // Blanking the saved amount unit fails with an empty map, so this check runs before the
        // view is put.
        DynamicObject set = TdaCommonHelper.getCurrentUserDefaultSet();
        set.set("amountunit", "");
        SaveServiceHelper.save(new DynamicObject[]{set});
        bothFail("未配置默认查询的组织视图或货币单位");
    }

    @Test
    void homeParametersAreCarriedOnlyFromAReportOpenedFromHome() {
        // The source view carries the home flag, the two homePageQueryParam values and an
        // unrelated "other" key.
        MemoryView fromHome = new MemoryView("ovw-home");
        fromHome.getFormShowParameter().setCustomParam("home", true);
        fromHome.getFormShowParameter().setCustomParam("homePageQueryParamOrgViewId", 8L);
        fromHome.getFormShowParameter().setCustomParam("homePageQueryParamQueryDate", "2025-03-31");
        fromHome.getFormShowParameter().setCustomParam("other", "x");
        ReportShowParameter linked = new ReportShowParameter();
        HomeOverviewHelper.hyperLinkClickFromHome(fromHome, linked);
        // Only the home flag and the homePageQueryParam keys reach the linked report; "other" is
        // left behind.
        assertEquals(Map.of("home", true, "homePageQueryParamOrgViewId", 8L, "homePageQueryParamQueryDate", "2025-03-31"),
                linked.getCustomParams());

        ReportShowParameter plain = new ReportShowParameter();
        // A view without the home flag copies nothing, so the linked report's custom params stay
        // empty.
        HomeOverviewHelper.hyperLinkClickFromHome(new MemoryView("ovw-plain"), plain);
        assertTrue(plain.getCustomParams().isEmpty());
    }
}
