/*
 * Checks how DecisionAnlsParam builds its query parameter map from a main page view, from the home
 * page or from fixed defaults, how it picks a snapshot version, and which QFilters it makes from
 * such a map. setUp builds one org view with four orgs and one user permission, and version()
 * saves the snapshot version records that getParamMap and getSnapVersion look up by view and date.
 * MobileCashOrgDistData is only sent through serialization and back.
 */
package kd.tmc.tda.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryView;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.tda.common.TestData;

/** DecisionAnlsParam and MobileCashOrgDistData (the latter is a plain record: only its trip through serialization is tested). */
class DecisionAnlsParamTest {

    @BeforeEach
    void setUp() {
        // Reset first, so that version records saved by one test are not seen by the next.
        TestData.reset();
        // view 8 (CNY): 100 -> 101 -> 102, 100 -> 103; the user may use org 101 in it
        TestData.sql("INSERT INTO bos_user (id, name) VALUES (1, 'u1')",
                "INSERT INTO bd_currency (id, number, name) VALUES (1, 'CNY', 'yuan'), (2, 'USD', 'dollar')",
                "INSERT INTO bos_org (id, name, parent, currency) VALUES (100, 'group', NULL, 1), (101, 'a', 100, 2),"
                        + " (102, 'b', 101, 2), (103, 'c', 100, 1)",
                "INSERT INTO fbd_companysysviewsch (id, name, currency) VALUES (8, 'view', 1)",
                "INSERT INTO fbd_orgstructure (id, orgview, org, parent) VALUES (1, 8, 100, NULL), (2, 8, 101, 100),"
                        + " (3, 8, 102, 101), (4, 8, 103, 100)",
                "INSERT INTO fbd_userorgperm (id, \"user\", orgview, org) VALUES (1, 1, 8, 101)");
    }

    /**
     * Gives midnight of the day in the default time zone; querydate values are compared with
     * equals, so both sides must be built this way.
     */
    private static Date day(LocalDate d) {
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Saves one version on view 8; enable, versionstate and isupdate are the three conditions that
     * the version tests vary.
     */
    private static void version(String number, Date date, boolean enable, String state, boolean updating) {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("tda_decisanlsversion");
        v.set("number", number);
        v.set("orgview", 8L);
        v.set("querydate", date);
        v.set("enable", enable);
        v.set("versionstate", state);
        v.set("isupdate", updating);
        SaveServiceHelper.save(new DynamicObject[]{v});
    }

    /**
     * Only for map values that are DynamicObjects; basecurrency is a plain Long and is compared
     * directly at 167.
     */
    private static long id(Map<String, Object> map, String key) {
        return ((DynamicObject) map.get(key)).getLong("id");
    }

    /**
     * Makes id collections comparable regardless of order and collection type.
     */
    private static Set<Object> set(Object ids) {
        return new HashSet<>((Collection<?>) ids);
    }

    @Test
    void mainPageModelSuppliesTheQueryAndTheFiltersFollowIt() {
        Date queryDay = day(LocalDate.of(2025, 3, 31));
        version("V0331", queryDay, true, "active", false);
        MemoryView main = new MemoryView("dap-main");
        main.setValue("orgview", BusinessDataServiceHelper.loadSingle(8L, "fbd_companysysviewsch"));
        main.setValue("org", BusinessDataServiceHelper.loadSingle(100L, "bos_org"));
        // 15:00 on the query day; the map is expected to hold midnight (164), so the time part is
        // dropped, and V0331, stored at midnight, is still found (168).
        main.setValue("querydate", new Date(queryDay.getTime() + 15 * 3600_000L));
        main.setValue("currency", BusinessDataServiceHelper.loadSingle(2L, "bd_currency"));
        main.setValue("amountunit", "10000");
        main.setValue("ensuretype", "credit");
        main.setValue("customtype", "month");
        main.setValue("date", "2025-03");
        SessionManager.getCurrent().put(main);

        // Only mainpageid is given, so every other value must come from the "dap-main" view.
        Map<String, Object> map = DecisionAnlsParam.getParamMap(new HashMap<>(Map.of("mainpageid", "dap-main")));
        assertEquals(100L, id(map, "org"));
        assertEquals(2L, id(map, "currency"));
        assertEquals(queryDay, map.get("querydate"));
        // allorgids is the whole subtree of org 100 in view 8, while suborgids holds 100 and its
        // direct children 101 and 103 only, because 102 sits under 101.
        assertEquals(Set.of(100L, 101L, 102L, 103L), set(map.get("allorgids")));
        assertEquals(Set.of(100L, 101L, 103L), set(map.get("suborgids")));
        // The base currency is the view's currency (1), not the currency chosen on the page (2).
        assertEquals(1L, map.get("basecurrency"));
        assertEquals("V0331", map.get("snapItem"));

        QFilter[] filters = DecisionAnlsParam.mapToQfilter(map);
        // The six main fields come first, in a fixed order, followed by the other keys that have
        // values, so amountunit lands at index 3 and date at index 7; snapItem, allorgids and
        // suborgids have values in the map but get no filter.
        assertEquals(List.of("orgview", "org", "querydate", "amountunit", "currency", "basecurrency",
                "customtype", "date", "ensuretype", "mainpageid"), Arrays.stream(filters).map(QFilter::getProperty).toList());
        assertEquals("10000", filters[3].getValue());
        assertEquals("2025-03", filters[7].getValue());

        // With org cleared, a required value is missing, so getParamMap must throw; the message is
        // checked verbatim.
        main.setValue("org", null);
        TmcBizException missing = assertThrows(TmcBizException.class,
                () -> DecisionAnlsParam.getParamMap(new HashMap<>(Map.of("mainpageid", "dap-main"))));
        assertEquals("查询条件不能为空，请填写完整。", missing.getMessage());
    }

    @Test
    void withoutAPageTheUsersSettingsOrFixedDefaultsSupplyIt() {
        Date today = day(LocalDate.now());
        // The version is dated today, so the lookup finds it on any day the test runs.
        version("VTODAY", today, true, "active", false);
        // User 1's only permission is view 8 and org 101, so the org tree is 101 and its child
        // 102, with the default amount unit.
        Map<String, Object> home = DecisionAnlsParam.getParamMap(new HashMap<>(Map.of("fromhome", "true")));
        assertEquals(8L, id(home, "orgview"));
        assertEquals(101L, id(home, "org"));
        assertEquals(Set.of(101L, 102L), set(home.get("allorgids")));
        assertEquals("100000000", home.get("amountunit"));
        assertEquals("VTODAY", home.get("snapItem"));
        assertEquals(1L, id(home, "currency")); // the home finance parameters give the view's currency

        // no usable org view: the fixed view 8, the root org and currency 1
        TestData.sql("DELETE FROM fbd_userorgperm");
        Map<String, Object> defaults = DecisionAnlsParam.getParamMap(new HashMap<>(Map.of("configtag", "tda_cash")));
        assertEquals(100L, id(defaults, "org"));
        assertEquals(1L, id(defaults, "currency"));
        assertEquals("100000000", defaults.get("amountunit"));
        assertEquals(today, defaults.get("querydate"));
        assertEquals(Set.of(100L, 101L, 102L, 103L), set(defaults.get("allorgids")));
        // Without a permission the home page path throws instead of falling back, and so does a
        // map with neither fromhome nor configtag.
        assertThrows(KDBizException.class, () -> DecisionAnlsParam.getParamMap(new HashMap<>(Map.of("fromhome", "true"))));
        assertThrows(KDBizException.class, () -> DecisionAnlsParam.getParamMap(new HashMap<>()));
    }

    @Test
    void onlyAnEnabledActiveSettledVersionOfThatDayIsTaken() {
        LocalDate d = LocalDate.of(2025, 3, 31);
        // Each later day holds a version that fails exactly one condition: V2 is still being
        // updated, V3 is disabled and V4 is in the history state.
        version("V1", day(d), true, "active", false);
        version("V2", day(d.plusDays(1)), true, "active", true);
        version("V3", day(d.plusDays(2)), false, "active", false);
        version("V4", day(d.plusDays(3)), true, "history", false);
        assertEquals("V1", DecisionAnlsParam.getSnapVersion(8L, day(d)).getString("number"));
        // Days +1 to +3 hold the failing versions and day +4 holds none, so every one of them must
        // give null.
        for (int i = 1; i <= 4; i++) {
            assertNull(DecisionAnlsParam.getSnapVersion(8L, day(d.plusDays(i))), "day +" + i);
        }
        // View 9 has no versions at all.
        assertNull(DecisionAnlsParam.getSnapVersion(9L, day(d)));
    }

    @Test
    void mainFiltersAreAlwaysMadeOtherFiltersOnlyForValues() {
        // None of the main keys is present, yet all six are still expected as filters with a null
        // value (225); "term" is dropped because its value is empty, and snapItem is dropped as
        // always.
        QFilter[] filters = DecisionAnlsParam.mapToQfilter(new HashMap<>(Map.of("paymentday", "30", "term", "", "snapItem", "V1")));
        assertEquals(List.of("orgview", "org", "querydate", "amountunit", "currency", "basecurrency", "paymentday"),
                Arrays.stream(filters).map(QFilter::getProperty).toList());
        assertNull(filters[0].getValue());
        assertEquals("30", filters[6].getValue());
    }

    @Test
    void mobileCashRecordSurvivesSerialization() throws Exception {
        MobileCashOrgDistData data = new MobileCashOrgDistData();
        data.setOrgid(101L);
        data.setGroupNode(true);
        data.setTotalcash(new java.math.BigDecimal("12.5"));
        // Compared through toString, so only the fields that toString shows are checked.
        Object copy = SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(data));
        assertEquals(data.toString(), copy.toString());
    }
}
