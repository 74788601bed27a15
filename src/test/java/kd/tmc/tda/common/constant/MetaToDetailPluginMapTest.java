/*
 * Tests MetaToDetailPluginMap's two tables. One maps a report entity to an info map whose PLUGIN
 * entry pairs a detail plugin class with a caption. The other maps an alias entity to the entity
 * whose plugin it uses. A services-registered extension, switched by a static flag, shows that a
 * non-null result replaces a table wholesale, that a null result keeps the built-in table, and
 * that getPluginInfoSetCaption never consults the extension.
 */
package kd.tmc.tda.common.constant;

import static kd.tmc.tda.common.constant.MetaToDetailPluginMap.PLUGIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.sdk.tmc.tda.extpoint.common.IDetailPluginMapExtInterface;
import kd.tmc.tda.common.TestData;

class MetaToDetailPluginMapTest {

    /** Registered in META-INF/services; while ACTIVE it replaces both tables, otherwise it returns null. */
    public static class DetailMapTestExtension implements IDetailPluginMapExtInterface {
        /**
         * Static because the service loader creates its own instance; tests switch it on and
         * tearDown switches it off.
         */
        static volatile boolean active;
        /**
         * Set when the table handed to the extension refuses a change.
         */
        static volatile boolean givenReadOnly;

        @Override
        public Map<String, Map<String, Object>> extendPluginMap(Map<String, Map<String, Object>> given) {
            if (!active) {
                return null;
            }
            try {
                // Tries to change the table the extension receives; the test expects this to fail.
                given.put("tda_testrpt", new HashMap<>());
            } catch (UnsupportedOperationException e) {
                givenReadOnly = true;
            }
            return Map.of("tda_testrpt", Map.<String, Object>of(PLUGIN, Pair.of("test.TestDetailPlugin", "test detail")));
        }

        @Override
        public Map<String, String> extendSamePluginMap(Map<String, String> given) {
            return active ? Map.of("tda_testalias", "tda_testrpt") : null;
        }
    }

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @AfterEach
    void tearDown() {
        // The flag is static, so it must be reset or the replaced tables would carry over into
        // later tests.
        DetailMapTestExtension.active = false;
    }

    private static String plugin(String entity) {
        Map<String, Object> info = MetaToDetailPluginMap.getPluginInfo(entity);
        // Returns the plugin class name, or null when the entity has no direct entry.
        return info == null ? null : ((Pair<?, ?>) info.get(PLUGIN)).getLeft().toString();
    }

    @Test
    void reportEntityResolvesToItsDetailPluginDirectlyOrThroughAnAlias() {
        assertEquals(Pair.of("kd.tmc.tda.report.cash.data.CashDetailDataListPlugin", "资金头寸余额明细表"),
                MetaToDetailPluginMap.getPluginInfo("tda_cashbanksumrpt").get(PLUGIN));
        String target = MetaToDetailPluginMap.getSamePluginMap().get("tda_bortermrpt_credit");
        assertEquals("tda_loanbalancerpt", target);
        assertEquals("kd.tmc.tda.report.interloan.data.InterLoanCreditDetailDataListPlugin", plugin(target));
        // The alias has no entry of its own, so callers must resolve it through the alias table
        // first.
        assertNull(plugin("tda_bortermrpt_credit"));
    }

    @Test
    void everyAliasReachesABuiltInEntryAndBothTablesAgree() {
        Map<String, Map<String, Object>> table = MetaToDetailPluginMap.getPluginMap();
        MetaToDetailPluginMap.getSamePluginMap().forEach((alias, target) ->
                assertTrue(table.containsKey(target), alias + " -> " + target));
        table.forEach((entity, info) ->
                assertEquals(info, MetaToDetailPluginMap.getPluginInfoSetCaption(entity), entity));
    }

    @Test
    void anExtensionResultReplacesBothTablesWholesaleAndNullKeepsThem() {
        DetailMapTestExtension.active = true;
        assertEquals("test.TestDetailPlugin", plugin("tda_testrpt"));
        // The extension's table replaces the built-in table instead of adding to it, so built-in
        // entities vanish.
        assertNull(plugin("tda_cashbanksumrpt"));
        assertTrue(DetailMapTestExtension.givenReadOnly);
        assertEquals(Map.of("tda_testalias", "tda_testrpt"), MetaToDetailPluginMap.getSamePluginMap());
        // the caption variant never asks the extension
        assertNotNull(MetaToDetailPluginMap.getPluginInfoSetCaption("tda_cashbanksumrpt"));

        DetailMapTestExtension.active = false;
        // With the flag off the extension returns null and both built-in tables come back.
        assertNull(plugin("tda_testrpt"));
        assertEquals("kd.tmc.tda.report.cash.data.CashDetailDataListPlugin", plugin("tda_cashbanksumrpt"));
        assertEquals("tda_receivablebillsumrpt", MetaToDetailPluginMap.getSamePluginMap().get("tda_receivebillrpt"));
    }
}
