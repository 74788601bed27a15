/*
 * Checks BasicParamHelper, which reads JSON settings stored by name in tda_param_basic and applies
 * them to data sets. Scenario settings hold account conditions under tags. Position accounts are
 * dropped from fund rows, overseas accounts clear isdomestic_fund, and dormant conditions drop
 * accounts, in each case only for accounts of the orgs passed in. When a setting row or tag is
 * missing or empty, the data passes through unchanged; the generic lookup then returns null and
 * the boolean lookup false.
 */
package kd.tmc.tda.common.helper;

import static kd.tmc.tda.common.helper.SettleDataHelperTest.ORGS;
import static kd.tmc.tda.common.helper.SettleDataHelperTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.tda.common.TestData;

class BasicParamHelperTest {
    /**
     * Each entry joins id, accountbank, fundtype and isdomestic with bars; the text "null" in the
     * fund type slot becomes a null fund type in funds().
     */
    static final List<String> ALL_FUNDS = Arrays.asList("1|301|0|1", "2|301|1|1", "3|303|0|1", "4|306|0|1", "5|302|0|1", "6|302|1|1", "7|302|null|1");

    /** Fund rows: id, accountbank, fundtype, isdomestic. */
    static DataSet funds() {
        RowMeta meta = new RowMeta(new String[]{"id", "accountbank", "fundtype", "isdomestic"},
                new DataType[]{DataType.LongType, DataType.LongType, DataType.IntegerType, DataType.StringType});
        Algo.DataSetBuilder b = Algo.create("t").createDataSetBuilder(meta);
        for (String r : ALL_FUNDS) {
            String[] v = r.split("\\|");
            // The bar is escaped because split takes a regular expression.
            b.append(new Object[]{Long.valueOf(v[0]), Long.valueOf(v[1]), "null".equals(v[2]) ? null : Integer.valueOf(v[2]), v[3]});
        }
        return b.build();
    }

    static DataSet accounts() {
        // Returns the ids of every account in bd_accountbanks, six once setUp has run.
        return QueryServiceHelper.queryDataSet("t", "bd_accountbanks", "id", null, "id");
    }

    static void settings(String name, String json) {
        // The row id is the name's length plus 10, so settings inserted in one test need names of
        // different lengths to get distinct ids.
        TestData.sql("INSERT INTO tda_param_basic (id, name, nodeid, params_tag) VALUES (" + (name.length() + 10) + ", '" + name + "', 'n', '" + json + "')");
    }

    @BeforeEach
    void setUp() {
        // Loads the org view and accounts of SettleDataHelperTest first, so that the banks,
        // accounts and balances of CashFundsDataHelperTest can refer to them.
        new SettleDataHelperTest().setUp();
        CashFundsDataHelperTest.funds();
    }

    @Test
    void scenarioSettingsExcludeAndFlagTheConfiguredAccountsOfTheOrgs() {
        // The stored value is JSON whose tags hold further JSON as escaped strings; "dropped" is
        // an extra key outside the three tags the assertions use.
        settings("tda_application_scenarios", "{\"positionapplyconditiontag\":\"{\\\"id\\\":[301,303,306]}\", \"abroadapplyconditiontag\":"
                + "\"{\\\"bank\\\":202}\", \"dormantapplyconditiontag\":\"{\\\"bank.finorgtype.type\\\":[\\\"3\\\"]}\", \"dropped\":1}");
        // position accounts of the orgs only: 306 belongs to org 100; other fund types stay
        assertEquals(Arrays.asList("2|301|1|1", "4|306|0|1", "5|302|0|1", "6|302|1|1"),
                rows(BasicParamHelper.excludePositionFilter(funds().filter("fundtype is not null"), ORGS), "id", "accountbank", "fundtype", "isdomestic"));
        // cash in the overseas account is flagged, its other fund types and a row without one are not
        assertEquals(Arrays.asList("1|1", "2|1", "3|1", "4|1", "5|0", "6|1", "7|1"),
                rows(BasicParamHelper.includeOverseasFunds(funds(), ORGS), "id", "isdomestic_fund"));
        // The dormant condition matches banks of institution type "3", which are 207 and 209.
        // Accounts 303 and 305 of org 102 are therefore dropped and four accounts remain.
        assertEquals(Arrays.asList("301", "302", "304", "306"), rows(BasicParamHelper.excludeDormantFilter(accounts(), ORGS), "id"));
        // the application config has no company restriction
        assertEquals(Arrays.asList("302", "304", "305"),
                rows(BasicParamHelper.getBasicParamApplicationConfigs(accounts(), "positionapplyconditiontag"), "id"));
        // With no org list, all three configured ids 301, 303 and 306 come back.
        assertEquals(3, BasicParamHelper.accountConfig("positionapplyconditiontag", null).size());
    }

    @Test
    void missingSettingsAndEmptyTagsLeaveTheDataAlone() {
        // No tda_param_basic row exists yet, so every fund row stays, including the one with a
        // null fund type.
        assertEquals(ALL_FUNDS, rows(BasicParamHelper.excludePositionFilter(funds(), ORGS), "id", "accountbank", "fundtype", "isdomestic"));
        assertEquals(Arrays.asList("1|1", "2|1", "3|1", "4|1", "5|1", "6|1", "7|1"),
                rows(BasicParamHelper.includeOverseasFunds(funds(), ORGS), "id", "isdomestic_fund"));
        // No setting holds the dormant tag yet, so all six accounts stay.
        assertEquals(6, rows(BasicParamHelper.getBasicParamApplicationConfigs(accounts(), "dormantapplyconditiontag"), "id").size());
        assertFalse(BasicParamHelper.getAppBooleamParameter("tda_acct_queryparamset", "issettlementcenter"));
        assertNull(BasicParamHelper.getBasicParamGenericConfigs("tda_finance_param", "financebiz"));

        // An empty tag string and an empty JSON object both count as no setting, as the next three
        // assertions show.
        settings("tda_application_scenarios", "{\"positionapplyconditiontag\":\"\"}");
        settings("tda_finance_param", "{}");
        assertEquals(6, rows(BasicParamHelper.excludeDormantFilter(accounts(), ORGS), "id").size());
        assertEquals(6, rows(BasicParamHelper.getBasicParamApplicationConfigs(accounts(), "positionapplyconditiontag"), "id").size());
        assertNull(BasicParamHelper.getBasicParamGenericConfigs("tda_finance_param", "financebiz"));

        // Changing the stored JSON changes the next lookup, so the helper reads the setting again
        // on each call.
        TestData.sql("UPDATE tda_param_basic SET params_tag = '{\"financebiz\":\"company,zerorate\"}' WHERE name = 'tda_finance_param'");
        settings("tda_acct_queryparamset", "{\"issettlementcenter\":true}");
        assertEquals("company,zerorate", BasicParamHelper.getBasicParamGenericConfigs("tda_finance_param", "financebiz"));
        assertTrue(BasicParamHelper.getAppBooleamParameter("tda_acct_queryparamset", "issettlementcenter"));
    }
}
