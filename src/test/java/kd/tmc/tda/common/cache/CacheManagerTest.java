/*
 * Tests CacheManager's choice between cached and live data against an H2 org table seeded in
 * setUp. Each test calls getCacheOrElseGet with a supplier that counts its queries. It then checks
 * the rows returned, the query count, what DataSetCacheManagerHelper holds under the key, and the
 * description kept in the thread cache under "tdalogdesc". System parameters are changed by saving
 * the tda_sysparam record, and a snapshot run is simulated by putting "isSnapExcute", "bathno" and
 * "orgViewId" on the thread cache. Locks held from a second thread drive the waiting and timeout
 * paths, and a registered plugin drives result rebuilding.
 */
package kd.tmc.tda.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.tmc.tda.extpoint.common.ICommonCacheSourceReBuildInterface;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.TestData;
import kd.tmc.tda.common.enums.TdaLogDescTypeEnum;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.common.helper.FinanceCostDataHelper;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.SysParamHelper;

class CacheManagerTest {
    /**
     * Algorithm name used both for the supplier's query and for reading the cache back in cached.
     */
    static final String ALGO = "CacheManagerTest";
    static final String REBUILD_KEY = "CacheRebuildTestPlugin-key";

    /** Registered in META-INF/services; acts only for REBUILD_KEY (keeps orgs over 100) and its "-empty" twin (keeps none). */
    public static class CacheRebuildTestPlugin implements ICommonCacheSourceReBuildInterface {
        /**
         * Returns a filtered copy for the two test keys and null for every other key; the tests
         * show that null keeps the original and that an empty result is ignored.
         */
        @Override
        public DataSet rebuildDataSet(String cacheKey, DataSet ds) {
            if (REBUILD_KEY.equals(cacheKey)) {
                return ds.filter("id > 100");
            }
            return (REBUILD_KEY + "-empty").equals(cacheKey) ? ds.filter("id > 999") : null;
        }
    }

    /**
     * Counts supplier queries; a fresh test instance per method starts it at zero.
     */
    private final AtomicInteger calls = new AtomicInteger();

    @BeforeEach
    void setUp() {
        // Empties all tables and caches and sets user 1 and org 100, so no key cached by an
        // earlier test can answer a call here.
        TestData.reset();
        // Seeds currency 1, org view 10 and two orgs, 100 and its child 101, so a live query
        // returns ids [100, 101].
        TestData.sql("INSERT INTO bd_currency (id, number, name) VALUES (1, 'CNY', 'CNY')",
                "INSERT INTO fbd_companysysviewsch (id, number, name, currency) VALUES (10, 'V', 'view', 1)",
                "INSERT INTO bos_org (id, number, name, currency) VALUES (100, 'G', 'group', 1)",
                "INSERT INTO bos_org (id, number, name, parent, currency) VALUES (101, 'A', 'a', 100, 1)");
    }

    /** The supplier a report helper passes: the saved orgs, counting the queries. */
    private DataSet orgs() {
        // The count is what proves whether a call queried live or was served from the cache or
        // snapshot.
        calls.incrementAndGet();
        // Ordered by id so that ids() can be compared against a fixed list.
        return QueryServiceHelper.queryDataSet(ALGO, "bos_org", "id, name", null, "id");
    }

    private static List<Long> ids(DataSet ds) {
        List<Long> ids = new ArrayList<>();
        for (Row r : ds) {
            ids.add(r.getLong("id"));
        }
        return ids;
    }

    private static String desc() {
        return ThreadCache.get("tdalogdesc");
    }

    private static DataSet cached(String key) {
        return DataSetCacheManagerHelper.getDataSetFromCache(ALGO, key);
    }

    /** Sets a field of the tda_sysparam record (created with its defaults first). */
    static void sysParam(String field, Object value) {
        // Reading the flag first makes sure the record exists, because loadSingle below needs a
        // row to update.
        SysParamHelper.getQueryCacheFlag();
        DynamicObject p = BusinessDataServiceHelper.loadSingle("tda_sysparam", "id", new QFilter[0]);
        p.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{p});
    }

    @Test
    void cacheOnQueriesOnceThenServesTheCachedRows() {
        // With the cache flag at its default, the first call has nothing cached, so it runs the
        // supplier and stores the result.
        assertEquals(List.of(100L, 101L), ids(CacheManager.getCacheOrElseGet(10L, ALGO, "k-on", this::orgs)));
        assertEquals("统一接口取数实时取数; k-on", desc());
        // Org 102 is added after caching, so a second answer without 102 can only come from the
        // cache.
        TestData.sql("INSERT INTO bos_org (id, number, name) VALUES (102, 'B', 'b')");
        assertEquals(List.of(100L, 101L), ids(CacheManager.getCacheOrElseGet(10L, ALGO, "k-on", this::orgs)));
        assertEquals(1, calls.get());
        // The newer entry is placed in front of the older one, so the description reads from
        // newest to oldest.
        assertEquals("统一接口取数缓存取数; k-on; 统一接口取数实时取数; k-on", desc());
        assertEquals(List.of(100L, 101L), ids(CacheManager.getFromCacheData(ALGO, "k-on").getRight()));
        // A key that was never cached reports false on the left of the pair.
        assertFalse(CacheManager.getFromCacheData(ALGO, "k-none").getLeft());
    }

    @Test
    void cacheOffQueriesEveryTimeAndUsesTheDetailStoreOnlyInSnapshotRuns() {
        // Turns caching off and turns the detail store on. The first half shows the detail store
        // is still unused outside a snapshot run.
        sysParam("isquerydatacache", false);
        sysParam("isdetaildatastore", true);
        CacheManager.getCacheOrElseGet(10L, ALGO, "k-off", this::orgs);
        assertEquals(2, ids(CacheManager.getCacheOrElseGet(10L, ALGO, "k-off", this::orgs)).size());
        assertEquals(2, calls.get());
        // With caching off, nothing is put under the key even though the supplier ran twice.
        assertNull(cached("k-off"));
        assertEquals("统一接口取数实时取数（参数未开启）; k-off; 统一接口取数实时取数（参数未开启）; k-off", desc());
        assertEquals(0, QueryServiceHelper.query("tda_detailsnap", "id", null).size());

        // Clears the earlier entries, then marks the thread as snapshot run CM-B1 for view 10.
        ThreadCache.remove("tdalogdesc");
        ThreadCache.put("isSnapExcute", "true");
        ThreadCache.put("bathno", "CM-B1");
        ThreadCache.put("orgViewId", 10L);
        CacheManager.getCacheOrElseGet(10L, ALGO, "k-snap", this::orgs);
        // In a snapshot run the phrase gets a run prefix, and storing the detail snapshot adds a
        // final segment.
        assertEquals("快照调度：统一接口取数实时取数（参数未开启）：100; k-snap; 存储明细快照", desc());
        TestData.sql("INSERT INTO bos_org (id, number, name) VALUES (102, 'B', 'b')");
        // Org 102 was added after the snapshot, so getting [100, 101] with the count still at 3
        // shows the rows came from the stored detail snapshot and not from a query.
        assertEquals(List.of(100L, 101L), ids(CacheManager.getCacheOrElseGet(10L, ALGO, "k-snap", this::orgs)));
        assertEquals(3, calls.get());
        assertTrue(desc().startsWith("快照调度：统一接口明细快照取数; k-snap; CM-B1; 快照调度"), desc());
    }

    @Test
    void aLockedKeyWaitsForTheHolderAndQueriesWithoutTheLockAfterTheTimeout() throws Exception {
        CountDownLatch locked = new CountDownLatch(1);
        // Holds the lock named after the cache key for 300 ms, then fills the cache and releases
        // the lock. The call under test must wait on that lock.
        CompletableFuture<Void> holder = CompletableFuture.runAsync(() -> {
            DLock lock = DLock.create("k-lock");
            lock.tryLock(0);
            locked.countDown();
            try {
                Thread.sleep(300);
                DataSetCacheManagerHelper.putDataSetToCache("k-lock", orgs(), 60);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                lock.unlock();
            }
        });
        // Waits until the holder owns the lock, so the call below really meets a held lock.
        locked.await();
        assertEquals(2, ids(CacheManager.getCacheOrElseGet(10L, ALGO, "k-lock", this::orgs)).size());
        holder.get();
        // Only the holder's own query counted, so after the lock was released the waiting call
        // read the entry the holder had just cached.
        assertEquals(1, calls.get());
        assertEquals("统一接口取数缓存取数; k-lock", desc());

        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Keeps the lock until release is counted down, which happens only after the call under
        // test returns. That forces the call past its lock timeout.
        CompletableFuture<Void> keeper = CompletableFuture.runAsync(() -> {
            DLock lock = DLock.create("k-timeout");
            lock.tryLock(0);
            held.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                lock.unlock();
            }
        });
        held.await();
        ThreadCache.remove("tdalogdesc");
        assertEquals(2, ids(CacheManager.getCacheOrElseGet(10L, ALGO, "k-timeout", this::orgs)).size());
        release.countDown();
        keeper.get();
        // After the timeout the call queried live, raising the count from 1 to 2.
        assertEquals(2, calls.get());
        assertEquals("统一接口取数实时取数（未获取分布式锁）; k-timeout", desc());
        // The result from the timed-out call is still written to the cache.
        assertNotNull(cached("k-timeout"));
    }

    @Test
    void logDescriptionPutsThePhraseFirstAndTimingsOnlyWithThePerformanceSwitch() {
        ThreadCache.put("tdalogdesc", "X");
        // The entry goes in front of the existing "X". The true flag adds the snapshot prefix, the
        // empty fourth argument adds no segment, and the batch B1 follows the key.
        CacheManager.tmcLogInfo(TdaLogDescTypeEnum.LOADFROM_DETAISNAP, true, "k", "", "B1");
        assertEquals("快照调度：统一接口明细快照取数; k; B1; X", desc());

        // Turns on the app parameter that adds the live-query time and the total time as two more
        // segments.
        TestData.sql("INSERT INTO bos_appcustomparam (id, appid, paramkey, paramvalue) VALUES (1, 'tda_app', 'isAddPerformanceMsg', 'true')");
        sysParam("isquerydatacache", false);
        ThreadCache.remove("tdalogdesc");
        CacheManager.getCacheOrElseGet(10L, ALGO, "k-perf", this::orgs);
        assertTrue(desc().matches("统一接口取数实时取数（参数未开启）; k-perf; 实时取数耗时：\\d+; 整体取数耗时： \\d+"), desc());
    }

    @Test
    void anExtensionPluginReplacesANonEmptyResultOfItsKey() {
        // The plugin filters the caller's result to org 101, while the cache keeps both rows, so
        // the rebuild runs after storing.
        assertEquals(List.of(101L), ids(CacheManager.getCacheOrElseGet(10L, ALGO, REBUILD_KEY, this::orgs)));
        assertEquals(2, ids(cached(REBUILD_KEY)).size());
        // For the "-empty" key the plugin's filter leaves no rows, and the unfiltered two rows are
        // returned.
        assertEquals(2, ids(CacheManager.getCacheOrElseGet(10L, ALGO, REBUILD_KEY + "-empty", this::orgs)).size());
        DataSet ds = orgs();
        // For a key the plugin returns null on, the same instance comes back.
        assertSame(ds, CacheManager.rebuildCacheDataSet("k-other", ds));
    }

    @Test
    void clearingEvictsTheRecordedKeysOfEachKind() throws Exception {
        // Sets up one key of each kind: k-normal cached through the manager, k-read pre-filled and
        // then only read, k-foreign filled directly and never passed to the manager, k-snapshot
        // cached during a snapshot run, and k-put registered explicitly as a snapshot key.
        CacheManager.getCacheOrElseGet(10L, ALGO, "k-normal", this::orgs);
        DataSetCacheManagerHelper.putDataSetToCache("k-read", orgs(), 60);
        DataSetCacheManagerHelper.putDataSetToCache("k-foreign", orgs(), 60);
        CacheManager.getCacheOrElseGet(10L, ALGO, "k-read", this::orgs);
        ThreadCache.put("isSnapExcute", "true");
        CacheManager.getCacheOrElseGet(10L, ALGO, "k-snapshot", this::orgs);
        DataSetCacheManagerHelper.putDataSetToCache("k-put", orgs(), 60);
        CacheManager.putCacheDataSetKey("k-put", true);

        // The argument does not limit what is cleared here: both snapshot-kind keys go, and normal
        // keys stay.
        CacheManager.clearSnapDataSetCache("any");
        assertNull(cached("k-snapshot"));
        assertNull(cached("k-put"));
        assertNotNull(cached("k-normal"));
        CacheManager.clearDataSetCache();
        assertNull(cached("k-normal"));
        assertNull(cached("k-read"));
        // Only keys the manager recorded are evicted, so k-foreign survives.
        assertNotNull(cached("k-foreign"));

        IAppCache app = AppCache.get(TmcAppEnum.TMC.getValue());
        app.put("orgview-10", "a");
        app.put("orgview-11", "b");
        // Only org-view keys registered here are removed; orgview-11 was never registered and
        // keeps its value.
        CacheManager.putCacheOrgViewKey("orgview-10");
        CacheManager.clearOrgViewCache();
        assertNull(app.get("orgview-10"));
        assertEquals("b", app.get("orgview-11"));
    }

    @Test
    void preHeatingCachesTheViewsDataForTheDateAndTheElevenMonthEndsBefore() {
        // Builds view 10 with org 100 as root and 101 as its child. It adds a 500 fund balance for
        // 101's account on 2024-06-01, a 20 finance cost for 100 on 2024-06-10, and a 1000 loan to
        // 101 running from 2024-01-01 to 2026-01-01.
        TestData.sql("INSERT INTO fbd_orgstructure (id, orgview, org, parent) VALUES (1, 10, 100, NULL), (2, 10, 101, 100)",
                "INSERT INTO bd_accountbanks (id, bankaccountnumber, name, company) VALUES (50, '001', 'acct', 101)",
                "INSERT INTO fbp_fundbalance (id, company, accountbank, currency, bizdate, amount) VALUES (1, 101, 50, 1, '2024-06-01', 500)",
                "INSERT INTO fbp_financecost (id, org, currency, bizdate, amount) VALUES (1, 100, 1, '2024-06-10', 20)",
                "INSERT INTO cfm_loanbill (id, billstatus, org, currency, creditortype, textcreditor, drawamount, loanrate, startintdate,"
                        + " expiredate) VALUES (1, 'C', 101, 1, 'other', 'X', 1000, 4, '2024-01-01', '2026-01-01')");
        Date date = DateUtils.stringToDate("2024-06-30", "yyyy-MM-dd");
        String fundKey = CashFundsDataHelper.getCacheKey(10L, date, false);
        sysParam("isquerydatacache", false);
        // With caching off, pre-heating stores nothing.
        CacheManager.cachePreHeating(10L, date);
        assertNull(cached(fundKey));

        sysParam("isquerydatacache", true);
        CacheManager.cachePreHeating(10L, date);
        List<BigDecimal> funds = new ArrayList<>();
        cached(fundKey).forEach(r -> funds.add(r.getBigDecimal("amount")));
        // The fund key holds one row: the 500 balance of the child org.
        assertEquals(0, new BigDecimal(500).compareTo(funds.get(0)), funds.toString());
        assertEquals(1, funds.size());
        List<BigDecimal> costs = new ArrayList<>();
        cached(FinanceCostDataHelper.getCacheKey(10L, date)).forEach(r -> costs.add(r.getBigDecimal("amount")));
        assertFalse(costs.isEmpty());
        costs.forEach(c -> assertEquals(0, new BigDecimal(20).compareTo(c), costs.toString()));
        List<BigDecimal> loans = new ArrayList<>();
        cached(FinanceDataHelper.getCacheKey(10L, date)).forEach(r -> loans.add(r.getBigDecimal("repayamount")));
        // The loan's 1000 draw shows as its repayment amount.
        assertEquals(0, new BigDecimal(1000).compareTo(loans.get(0)), loans.toString());
        // each month end is warmed with its own date: the loan starts in 2024
        for (int i = 1; i < 12; i++) {
            DataSet month = cached(FinanceDataHelper.getCacheKey(10L, DateUtils.getLastDateOfAnyMonth(date, -i)));
            // Worked example: i=5 gives 2024-01-31, after the loan's 2024-01-01 start, so it has
            // rows; i=6 gives 2023-12-31, before the start, so it is empty.
            assertEquals(i < 6, !month.isEmpty(), "month " + i);
        }
        // Keys written by pre-heating are cleared as snapshot keys, and a null argument clears
        // them too.
        CacheManager.clearSnapDataSetCache(null);
        assertNull(cached(fundKey));
    }
}
