/*
 * Checks TdaCommonHelper on several fronts: it creates and repairs the current user's
 * tda_userdefaultset, finds the root permitted org of a view and the default currency of an org,
 * calls methods of snapshot plugins by reflection, and carries filter values from a dialog into a
 * parameter map or a page cache and reads them back. setUp gives user 1 orgs 101 and 102 in view 8
 * and org 102 in view 9, and gives user 2 org 100 in view 8 only. BaseSnap and ChildSnap provide
 * methods that the helper finds by name up the class hierarchy.
 */
package kd.tmc.tda.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.gbs.plugin.largeboard.api.IDataSnapExecute;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryView;
import kd.tmc.tda.common.TestData;

/** TdaCommonHelper: user default set, root org, default currency, reflection and page values. */
class TdaCommonHelperTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
        // user 1 may use views 8 and 9, user 2 only view 8
        TestData.sql("INSERT INTO bos_user (id, name) VALUES (1, 'u1'), (2, 'u2')",
                "INSERT INTO bd_currency (id, number, name) VALUES (1, 'CNY', 'yuan'), (2, 'USD', 'dollar')",
                "INSERT INTO bos_org (id, name, parent, currency) VALUES (100, 'group', NULL, 1), (101, 'a', 100, 2), (102, 'b', 101, 1)",
                "INSERT INTO fbd_companysysviewsch (id, name, currency) VALUES (8, 'default view', 1), (9, 'view 9', 2)",
                "INSERT INTO fbd_orgstructure (id, orgview, org, parent) VALUES (1, 8, 100, NULL), (2, 8, 101, 100),"
                        + " (3, 8, 102, 101), (4, 9, 101, NULL), (5, 9, 102, 101)",
                "INSERT INTO fbd_userorgperm (id, \"user\", orgview, org) VALUES (1, 1, 8, 101), (2, 1, 8, 102), (3, 1, 9, 102),"
                        + " (4, 2, 8, 100)");
    }

    /**
     * Loads every settings record, so a test can check that only one was ever created.
     */
    private static DynamicObject[] records() {
        return BusinessDataServiceHelper.load("tda_userdefaultset", "id", null);
    }

    @Test
    void userSettingsAreCreatedOnceWithTheDefaultViewAndItsRootOrgAndCurrency() {
        // The first call creates the record for user 1, the request's user until a test switches
        // it.
        TdaCommonHelper.getCurrentUserDefaultSet();
        DynamicObject saved = records()[0];
        assertEquals(1L, saved.getLong("user.id"));
        assertEquals(8L, saved.getLong("orgview.id"));
        assertEquals("100000000", saved.getString("amountunit"));
        assertEquals("white", saved.getString("theme"));
        // A second call returns the same record and saves no new one.
        assertEquals(saved.getPkValue(), TdaCommonHelper.getCurrentUserDefaultSet().getPkValue());
        assertEquals(1, records().length);

        // In view 8 user 1 holds 101 and its child 102, so the root is 101; in view 9 only 102 is
        // held. A null view gives null.
        assertEquals(101L, TdaCommonHelper.getRootPermOrgIdByOrgView(8L));
        assertEquals(102L, TdaCommonHelper.getRootPermOrgIdByOrgView(9L));
        assertNull(TdaCommonHelper.getRootPermOrgIdByOrgView(null));
        // Org 101 is in USD (id 2); a null org gives 0 rather than null.
        assertEquals(2L, TdaCommonHelper.getDefaultCurrencyByOrg(101L));
        assertEquals(0L, TdaCommonHelper.getDefaultCurrencyByOrg(null));
    }

    @Test
    void aLostViewIsRepairedAndTheDefaultViewCanBeSwitchedOff() {
        DynamicObject set = TdaCommonHelper.getCurrentUserDefaultSet();
        // Changing the amount unit first shows that the repair below keeps the user's other
        // settings.
        set.set("amountunit", "10000");
        SaveServiceHelper.save(new DynamicObject[]{set});
        // With no view-8 permission left, the next call moves the record to view 9, the only view
        // still held, and saves it.
        TestData.sql("DELETE FROM fbd_userorgperm WHERE orgview = 8");
        assertEquals(9L, TdaCommonHelper.getCurrentUserDefaultSet().getLong("orgview.id"));
        DynamicObject saved = records()[0];
        assertEquals(9L, saved.getLong("orgview.id"));
        assertEquals("10000", saved.getString("amountunit"));

        // with the default view disabled, user 2 (view 8 only) has no usable view: no settings
        TestData.sql("UPDATE tda_sysparam SET isenabledefaultorgview = FALSE");
        // The switch makes the next call act for user 2, whose only view is view 8.
        RequestContext.get().setCurrUserId(2L);
        assertNull(TdaCommonHelper.getCurrentUserDefaultSet());
        // No record is saved for user 2; only user 1's remains.
        assertEquals(1, records().length);
    }

    /**
     * getAmountFields is private in the superclass, so the helper must find it from ChildSnap by
     * walking up the hierarchy.
     */
    static class BaseSnap implements IDataSnapExecute {
        @Override
        public DataSet data(String entity, String fields, QFilter[] filters) {
            return null;
        }

        private Set<String> getAmountFields() {
            return Set.of("amount", "balance");
        }
    }

    static class ChildSnap extends BaseSnap {
        /**
         * Takes an Integer, so the int 8 passed to invokeMethod is boxed and matched.
         */
        String label(String prefix, Integer n) {
            return prefix + n;
        }

        /**
         * Its exception reaches the caller wrapped in a KDException that keeps the message.
         */
        void fail() {
            throw new IllegalStateException("no rows for view 8");
        }
    }

    @Test
    void snapshotPluginMethodsAreFoundUpTheHierarchyAndCalledByName() {
        ChildSnap plugin = new ChildSnap();
        assertEquals(Set.of("amount", "balance"), TdaCommonHelper.getAmountFields(plugin));
        assertEquals("v8", TdaCommonHelper.invokeMethod(plugin, "label", "v", 8));
    }

    @Test
    void snapshotPluginCallFailuresAndMissingMethods() {
        ChildSnap plugin = new ChildSnap();
        // An unknown method name and an empty name both give null rather than throwing.
        assertNull(TdaCommonHelper.invokeMethod(plugin, "nosuch"));
        assertNull(TdaCommonHelper.getMethod(ChildSnap.class, ""));
        KDException e = assertThrows(KDException.class, () -> TdaCommonHelper.invokeMethod(plugin, "fail"));
        assertTrue(e.getMessage().contains("no rows for view 8"), e.getMessage());
        // A null target and a call with too few arguments both throw KDException.
        assertThrows(KDException.class, () -> TdaCommonHelper.invokeMethod(null, "label"));
        assertThrows(KDException.class, () -> TdaCommonHelper.invokeMethod(plugin, "label", "v"));
    }

    @Test
    void filterValuesTravelFromDialogToPageAndAreReadBackCacheFirst() {
        MemoryView dialog = new MemoryView("tch-dialog");
        dialog.setValue("ensuretype", "credit");
        dialog.setValue("customtype", "month");
        dialog.setValue("date", "2025-03");
        Map<String, Object> params = new HashMap<>();
        // putSelectValue copies one field into the map; putTypeLinkValue copies a type field
        // together with its linked field.
        TdaCommonHelper.putSelectValue(dialog, params, "ensuretype");
        TdaCommonHelper.putTypeLinkValue(dialog, params, "customtype", "date");
        assertEquals(Map.of("ensuretype", "credit", "customtype", "month", "date", "2025-03"), params);

        MemoryView page = new MemoryView("tch-page");
        // Caching into the page wins over the map: "guarantee" is put afterwards, yet the cached
        // "credit" is read.
        TdaCommonHelper.cacheSelectValue(dialog, page, "ensuretype");
        TdaCommonHelper.cacheTypeLinkValue(dialog, page, "customtype", "date");
        params.put("ensuretype", "guarantee");
        assertEquals("credit", TdaCommonHelper.getSelectValue(page, params, "ensuretype"));
        assertEquals(Pair.of("month", "2025-03"), TdaCommonHelper.getTypeLinkValue(page, null, "customtype", "date"));
        // With no page, or a page without cached values, the map is read instead.
        assertEquals("guarantee", TdaCommonHelper.getSelectValue(null, params, "ensuretype"));
        assertEquals(Pair.of("month", "2025-03"), TdaCommonHelper.getTypeLinkValue(new MemoryView("x"), params, "customtype", "date"));
    }

    @Test
    void absentEmptyOrHalfFilledValuesAreNotCarried() {
        MemoryView dialog = new MemoryView("tch-dialog2");
        // An empty paymentday and a null term are neither put nor cached, so the map keeps its
        // earlier "30"; tags the dialog never set are also skipped.
        dialog.setValue("paymentday", "");
        dialog.setValue("termtype", "year");
        dialog.setValue("term", null);
        Map<String, Object> params = new HashMap<>(Map.of("paymentday", "30"));
        MemoryView page = new MemoryView("tch-page2");
        for (String tag : new String[]{"paymentday", "ccrareatype"}) {
            TdaCommonHelper.putSelectValue(dialog, params, tag);
            TdaCommonHelper.cacheSelectValue(dialog, page, tag);
        }
        TdaCommonHelper.putTypeLinkValue(dialog, params, "termtype", "term");
        TdaCommonHelper.putTypeLinkValue(dialog, params, "ccrtermtype", "ccrdate");
        TdaCommonHelper.cacheTypeLinkValue(dialog, page, "termtype", "term");
        assertEquals(Map.of("paymentday", "30"), params);
        assertNull(page.get("paymentday"));
        assertNull(page.get("termtype"));
        assertEquals("30", TdaCommonHelper.getSelectValue(page, params, "paymentday"));

        // a cached type without its link is taken as it is, the map is not read
        page.put("termtype", "day");
        // Although the map now holds a term, the cached type is returned with a null link.
        params.put("term", "7");
        assertEquals(Pair.of("day", null), TdaCommonHelper.getTypeLinkValue(page, params, "termtype", "term"));
    }

    @Test
    void chartClickGivesTheKeyOfTheFirstMatchingColumn() {
        // Two entries share the currency column; the first, USD, is taken.
        JSONObject click = JSON.parseObject("{\"selectFilter\":[{\"col\":\"bank\",\"key\":\"b1\"},"
                + "{\"col\":\"currency\",\"key\":\"USD\"},{\"col\":\"currency\",\"key\":\"HKD\"}]}");
        assertEquals("USD", TdaCommonHelper.getSelectKey(click, "currency", "all"));
        // No matching column, or no selectFilter at all, returns the default passed in.
        assertEquals("all", TdaCommonHelper.getSelectKey(click, "org", "all"));
        assertEquals("all", TdaCommonHelper.getSelectKey(new JSONObject(), "currency", "all"));
    }
}
