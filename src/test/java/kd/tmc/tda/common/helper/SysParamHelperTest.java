/*
 * Checks SysParamHelper over the single tda_sysparam record: with none stored, the first read
 * saves a default record and later reads reuse it, while a record saved beforehand is read with
 * its own values, converted to the requested type.
 */
package kd.tmc.tda.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.tda.common.TestData;

class SysParamHelperTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * Counts stored records, so each test can check that reads never add a second one.
     */
    private static int records() {
        return QueryServiceHelper.query("tda_sysparam", "id", null).size();
    }

    @Test
    void firstUseSavesTheDefaultRecordAndReadsItTyped() {
        assertEquals(0, records());
        // The first read creates the record, moving the count from 0 to 1.
        assertEquals(Integer.valueOf(1000000), SysParamHelper.getThresholdFlag());
        assertEquals(1, records());
        assertTrue(SysParamHelper.getQueryCacheFlag());
        assertFalse(SysParamHelper.isOpenSettle());
        // getSysParamValue returns the stored field converted to the requested class.
        assertEquals(Integer.valueOf(60), SysParamHelper.getSysParamValue("querydatacachetime", Integer.class));
        assertEquals("fileservice", SysParamHelper.getSysParamValue("detailstoretype", String.class));
        // not among the defaults: the schema's false, so CacheManager can unbox it
        assertFalse(SysParamHelper.getSysParamValue("isdetaildatastore", Boolean.class));
        // None of the later reads saved another record.
        assertEquals(1, records());
    }

    @Test
    void anExistingRecordIsReadAsSaved() {
        // Saved before any helper call, with values that differ from the defaults read in the
        // other test.
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("tda_sysparam");
        p.set("isquerydatacache", false);
        p.set("isopensettle", true);
        p.set("transdetailthreshold", 5000);
        SaveServiceHelper.save(new DynamicObject[]{p});
        assertFalse(SysParamHelper.getQueryCacheFlag());
        assertTrue(SysParamHelper.isOpenSettle());
        assertEquals(Integer.valueOf(5000), SysParamHelper.getThresholdFlag());
        // An existing record stops the helper from saving a default one.
        assertEquals(1, records());
    }
}
