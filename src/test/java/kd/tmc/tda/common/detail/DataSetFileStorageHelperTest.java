/*
 * Tests DataSetFileStorageHelper, which stores a DataSet as a tda_detailsnap record tagged with
 * the run's org view and batch from the thread cache, and reads it back by view, name and snapshot
 * date. The funds helper builds small data sets covering every field type, including a null
 * string, negative amounts and a boolean, so stored and read rows can be compared as value
 * strings. The tests cover the record fields, the exact date and batch match on reading, storing
 * once per batch, and how toDataSet decodes a gzip-compressed Base64 row list.
 */
package kd.tmc.tda.common.detail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.TestData;

class DataSetFileStorageHelperTest {
    /**
     * The snapshot date passed to both storing and reading.
     */
    private static final Date SNAP = DateUtils.stringToDate("2024-06-30", "yyyy-MM-dd");

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.sql("INSERT INTO bd_currency (id, number, name) VALUES (1, 'CNY', 'CNY')",
                "INSERT INTO fbd_companysysviewsch (id, number, name, currency) VALUES (10, 'V', 'view', 1)");
        // what a snapshot run puts on its thread
        ThreadCache.put("orgViewId", "10");
        // The batch becomes the record's version, and reading also matches on it.
        ThreadCache.put("bathno", "DS-B1");
    }

    private static DataSet funds(int rows) {
        RowMeta meta = new RowMeta(new String[]{"org", "name", "amount", "bizdate", "isoffset"}, new DataType[]{
                DataType.LongType, DataType.StringType, DataType.BigDecimalType, DataType.DateType, DataType.BooleanType});
        Algo.DataSetBuilder b = Algo.create("funds").createDataSetBuilder(meta);
        for (int i = 0; i < rows; i++) {
            // Row i has org 101+i and amount 12.5 − 10·i: row 0 has 12.5, row 1 has −2.5 and a
            // null name, and row 2 has −7.5. Only row 0 is marked offset.
            b.append(new Object[]{101L + i, i == 1 ? null : "org" + i, new BigDecimal("12.5").subtract(BigDecimal.TEN.multiply(BigDecimal.valueOf(i))), SNAP, i == 0});
        }
        return b.build();
    }

    private static List<String> rows(DataSet ds) {
        List<String> out = new ArrayList<>();
        for (Row r : ds) {
            // Compares rows by content, so a null or a sign lost in storage shows up as a
            // different string.
            out.add(Arrays.toString(((AbstractRow) r).values()));
        }
        return out;
    }

    private static DynamicObjectCollection records() {
        return QueryServiceHelper.query("tda_detailsnap", "number, orgview.id as orgview, version, snapdate, rowsize", null);
    }

    @Test
    void aSnapshotStoredInARunIsReadBackRowForRow() {
        DataSet ds = funds(2);
        DataSetFileStorageHelper.dataSetToBD(ds, "DS-file", SNAP, "algo");
        // Storing leaves the caller's data set readable, still with two rows.
        assertEquals(2, rows(ds).size());
        DynamicObject rec = records().get(0);
        // The record keeps the name as number, view 10 from the thread cache, batch DS-B1 as
        // version, and the row count.
        assertEquals("DS-file|10|DS-B1|2", rec.getString("number") + "|" + rec.getLong("orgview") + "|"
                + rec.getString("version") + "|" + rec.getInt("rowsize"));
        DataSet back = DataSetFileStorageHelper.dataSetFromBD(10L, "DS-file", SNAP);
        // Field names and their order survive the round trip, even for an empty source.
        assertArrayEquals(funds(0).getRowMeta().getFieldNames(), back.getRowMeta().getFieldNames());
        assertEquals(rows(funds(2)), rows(back));
        // the snapshot date and the batch must match exactly
        assertNull(DataSetFileStorageHelper.dataSetFromBD(10L, "DS-file", DateUtils.getNextDay(SNAP, 1)));
        ThreadCache.put("bathno", "DS-B0");
        // Reading with a different batch finds nothing.
        assertNull(DataSetFileStorageHelper.dataSetFromBD(10L, "DS-file", SNAP));
    }

    @Test
    void aFileIsStoredOncePerBatchAndOnlyInARun() {
        DataSetFileStorageHelper.dataSetToBD(funds(2), "DS-batch", SNAP, "algo");
        DataSetFileStorageHelper.dataSetToBD(funds(3), "DS-batch", SNAP, "algo");
        // A second store with the same name, date and batch is skipped, even though it has three
        // rows.
        assertEquals(1, records().size());
        ThreadCache.put("bathno", "DS-B2");
        DataSetFileStorageHelper.dataSetToBD(funds(3), "DS-batch", SNAP, "algo");
        assertEquals(2, records().size());
        // Reading picks the record of the current batch: DS-B2 gives the 3-row set and DS-B1 gives
        // the 2-row set.
        assertEquals(3, rows(DataSetFileStorageHelper.dataSetFromBD(10L, "DS-batch", SNAP)).size());
        ThreadCache.put("bathno", "DS-B1");
        assertEquals(2, rows(DataSetFileStorageHelper.dataSetFromBD(10L, "DS-batch", SNAP)).size());
        // a blank name is stored every time
        DataSetFileStorageHelper.dataSetToBD(funds(1), "", SNAP, "algo");
        DataSetFileStorageHelper.dataSetToBD(funds(1), "", SNAP, "algo");
        // Two blank-named stores add two records, bringing the count from 2 to 4.
        assertEquals(4, records().size());
        // without the run's org view nothing is stored
        ThreadCache.remove("orgViewId");
        ThreadCache.put("bathno", "DS-B3");
        DataSetFileStorageHelper.dataSetToBD(funds(1), "DS-batch", SNAP, "algo");
        assertEquals(4, records().size());
    }

    @Test
    void toDataSetSkipsEmptyEntries() throws Exception {
        List<Row> list = new ArrayList<>();
        funds(2).forEach(list::add);
        // Puts a null row between the two real rows.
        list.add(1, null);
        // Encodes the list the way toDataSet expects: Base64 serialization, then gzip with UTF-8.
        String data = GzipUtils.compress(SerializationUtils.serializeToBase64(list), "UTF-8");
        // The null entry is dropped, leaving exactly the two original rows.
        assertEquals(rows(funds(2)), rows(DataSetFileStorageHelper.toDataSet(data, funds(0).getRowMeta().getFields(), "DS-key")));
    }
}
