/*
 * Wraps data fetching in a read-through cache. getCacheOrElseGet looks up a DataSet by cache key;
 * on a miss it takes a per-key distributed lock, checks the cache again, and then gets fresh data
 * from a stored detail snapshot or the caller's supplier, writing a copy back with a timeout taken
 * from a system parameter. Every result, cached or fresh, then passes through extension plugins
 * that may replace it. Keys written or hit are recorded in static concurrent sets, split by
 * whether the thread is a snapshot run, so the clear methods can evict them later. Progress and
 * timing text builds up per thread under the ThreadCache entry "tdalogdesc", and cachePreHeating
 * fills the cache in advance by running the same lookups on a two-thread pool.
 */
package kd.tmc.tda.common.cache;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.sdk.tmc.tda.extpoint.common.ICommonCacheSourceReBuildInterface;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.CashFundsCommonHelper;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.FinanceCostCommonHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.model.cash.CashFundsRequest;
import kd.tmc.fbp.common.model.tda.finance.FinCostRequest;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.detail.DataSetFileStorageHelper;
import kd.tmc.tda.common.enums.TdaLogDescTypeEnum;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.common.helper.FinanceCostDataHelper;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.SysParamHelper;
import kd.tmc.tda.common.helper.TdaParameterHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 借助系统DataSet的cache功能
 */
public class CacheManager {

    /**
     * Sizes the preheating pool; two matches the two tasks cachePreHeating submits, so both can
     * run at once.
     */
    private static final int cacheSize = 2;
    // 预热专用线程池
    private static final ExecutorService executor = ThreadPools.newExecutorService("tda_cache_preheating_threadpool", cacheSize);
    private static final Log logger = LogFactory.getLog(CacheManager.class);

    /**
     * Keys cached or hit outside snapshot runs; clearDataSetCache evicts exactly these, so a key
     * that never passes through putCacheDataSetKey is never cleared here.
     */
    private static final Set<String> cachesDataSetKey = new ConcurrentHashSet<>(16);
    /**
     * The same record for calls made while the thread's "isSnapExcute" entry parses as true, which
     * includes the preheating tasks.
     */
    private static final Set<String> cachesSnapDataSetKey = new ConcurrentHashSet<>(16);
    /**
     * Application-cache keys that callers register through putCacheOrgViewKey; clearOrgViewCache
     * removes them from the TMC app cache.
     */
    private static final Set<String> cachesOrgViewKey = new ConcurrentHashSet<>(16);
    /**
     * Holds the batch number plus algo key of each result written to the detail store during a
     * snapshot run; when "bathno" is unset, string concatenation makes the key start with "null".
     */
    private static final Set<String> cachesDetailStoreKey = new ConcurrentHashSet<>( 16);

    /**
     * Sends the key to the snapshot set or the normal set; the sets ignore duplicates, so
     * recording the same key on every hit adds nothing.
     */
    public static void putCacheDataSetKey(String key, boolean isSnapExcute) {
        if (isSnapExcute) {
            cachesSnapDataSetKey.add(key);
        } else {
            cachesDataSetKey.add(key);
        }
    }

    public static void putCacheOrgViewKey(String key) {
        cachesOrgViewKey.add(key);
    }

    /**
     * Evicts every recorded normal key and then, through clearSnapDataSetCache, the snapshot keys,
     * so both sets are empty afterwards.
     */
    public static void clearDataSetCache() {
        DataSetCacheManagerHelper.remove(cachesDataSetKey.toArray(new String[0]));
        cachesDataSetKey.clear();
        // 相当于都清理
        clearSnapDataSetCache(null);
    }

    /**
     * Evicts every recorded snapshot key and empties that record.
     */
    public static void clearSnapDataSetCache(String batch) {
        DataSetCacheManagerHelper.remove(cachesSnapDataSetKey.toArray(new String[0]));
        cachesSnapDataSetKey.clear();
    }

    /**
     * Removes each registered org-view key from the TMC application cache, logging each one, then
     * forgets them all.
     */
    public static void clearOrgViewCache() {
        IAppCache cache = AppCache.get(TmcAppEnum.TMC.getValue());
        for (String tempKey: cachesOrgViewKey) {
            cache.remove(tempKey);
            logger.info("组织缓存清理成功：" + tempKey);
        }
        cachesOrgViewKey.clear();
    }

    /**
     * Chooses the source from three values read up front: the query-cache switch, the thread's
     * snapshot flag and the detail-store parameter. With the cache off, the result comes from the
     * detail store or the supplier and never enters the DataSet cache. With the cache on, a
     * per-key distributed lock sits between two cache reads, and getRealResultAndCache fills any
     * miss. Every path ends in rebuildCacheDataSet.
     */
    public static DataSet getCacheOrElseGet(Long orgViewId, String algoKey, String cacheKey, Supplier<? extends DataSet> helper) {
        long startTime = System.currentTimeMillis();
        // Truncated to the day, so detail-store reads and writes made on the same day share one
        // date.
        Date queryDate = DateUtils.truncateDate(new Date());
        //取数缓存参数开关
        boolean isUseCache = SysParamHelper.getQueryCacheFlag();
        // The flag is stored as a string; no entry, or any value other than "true" in any letter
        // case, means a normal run.
        final boolean isSnapExcute = ThreadCache.exists("isSnapExcute") && Boolean.parseBoolean((String) ThreadCache.get("isSnapExcute"));
        final boolean isDetailDataStore = SysParamHelper.getSysParamValue("isdetaildatastore", Boolean.class);

        logger.info("取数缓存查询:" + "algokey:" + algoKey + "cachekey:" + cacheKey + "issnapexcute" + isSnapExcute + DateUtils.formatString(DateUtils.getCurrentDate(), "yyyy-MM-dd HH:mm:ss"));

        DataSet ds = null;
        //参数配置不使用缓存，直接执行取数
        if (!isUseCache) {
            logger.info("取数缓存参数未开启，执行实时查询:" + RequestContext.get().getOrgId());
            // With the cache off, a stored detail result for this org view, key and day is tried
            // before the query runs.
            if (isDetailDataStore) {
                ds = DataSetFileStorageHelper.dataSetFromBD(orgViewId, cacheKey, queryDate);
            }
            // Only an empty stored result falls through to the supplier; a stored hit skips both
            // the query and the snapshot write below.
            if (EmptyUtil.isEmpty(ds)) {
                ds = helper.get();
                Long endTime = System.currentTimeMillis();
                // The live-query timing is recorded only when the detail store produced nothing.
                putInfoCacheData(isAddPerformanceMsg(), String.format(
                    ResManager.loadKDString("实时取数耗时：%s", "CacheManager_15", "tmc-tda-common", new Object[0]),
                    (endTime - startTime)));
                // Replaces the thread's description with the cache-off phrase; the earlier text is
                // appended after the key.
                tmcLogInfo(TdaLogDescTypeEnum.CACHE_CLOSE, isSnapExcute, cacheKey);
                // Detail writes happen only on snapshot runs with the detail store enabled, so
                // normal requests never write the store.
                String key = ThreadCache.get("bathno") + algoKey;
                // 在缓存中标记
                if (isSnapExcute && isDetailDataStore) {
                    cachesDetailStoreKey.add(key);
                    DataSetFileStorageHelper.dataSetToBD(ds, cacheKey, queryDate, algoKey);
                    putInfoCacheData(ResManager.loadKDString("存储明细快照", "CacheManager_11", "tmc-tda-common", new Object[0]));
                }
            } else {
                tmcLogInfo(TdaLogDescTypeEnum.LOADFROM_DETAISNAP, isSnapExcute, cacheKey, (String) ThreadCache.get("bathno"));
            }
            logger.info("不使用取数缓存耗时：", System.currentTimeMillis() - startTime, orgViewId, algoKey);
            // 缓存数据集和查询
        } else {
            int cachetimeout = SysParamHelper.getSysParamValue("querydatacachetime", Integer.class);
            // The parameter is multiplied by 60 before it is used as the cache timeout, so a
            // setting of 30 becomes 1800.
            final int cacheTimeOutResult = cachetimeout * 60;
            // The first lookup takes no lock, so a hit returns without touching the lock.
            Pair<Boolean, DataSet> firstCacheResult = getFromCacheData(algoKey, cacheKey);
            if (firstCacheResult.getLeft()) {
                // Hit keys are recorded as well, so a clear also evicts entries this code only
                // read, not just the ones it wrote.
                putCacheDataSetKey(cacheKey, isSnapExcute);
                tmcLogInfo(TdaLogDescTypeEnum.LOADFROM_CACHE, isSnapExcute, cacheKey);
                logger.info("直接从缓存获取DataSet成功 cache key :" + cacheKey + "  algoKey:" + algoKey
                    + "耗时：" + (System.currentTimeMillis() - startTime));
                ds = firstCacheResult.getRight();
            } else {
                logger.info("直接从缓存获取DataSet失败" + ", threadId = " + Thread.currentThread().getId() + ", cache key :"
                    + cacheKey + "  algoKey:" + algoKey);
                // The lock is per cache key: requests for the same key take turns, while requests
                // for different keys go ahead independently.
                DLock dLock = DLock.create(cacheKey);
                // 为实时取数、从缓存获取DataSet加分布式锁，最多等待10秒
                if (dLock.tryLock(10_000L)) {
                    try {
                        logger.info("获取分布式锁成功 cache key :" + cacheKey + "  algoKey:" + algoKey);
                        // Checked again under the lock because an earlier holder may have filled
                        // the cache while this thread waited; without this check every waiter
                        // would run the query again.
                        Pair<Boolean, DataSet> secondCacheResult = getFromCacheData(algoKey, cacheKey);
                        if (secondCacheResult.getLeft()) {
                            putCacheDataSetKey(cacheKey, isSnapExcute);
                            tmcLogInfo(TdaLogDescTypeEnum.LOADFROM_CACHE, isSnapExcute, cacheKey);
                            logger.info("二次从缓存获取DataSet成功threadId = " + Thread.currentThread().getId() + ", cache key :"
                                + cacheKey + "  algoKey:" + algoKey + "耗时：" + (System.currentTimeMillis() - startTime));
                            ds = secondCacheResult.getRight();
                        } else {
                            logger.info("二次从缓存获取DataSet失败" + ", threadId = " + Thread.currentThread().getId() + ", cache key :"
                                + cacheKey + "  algoKey:" + algoKey);
                            tmcLogInfo(TdaLogDescTypeEnum.LOADFROM_DB, isSnapExcute, cacheKey);
                            // Only the lock holder reaches this point after a second miss, so
                            // normally one query per key fills the cache.
                            ds = getRealResultAndCache(orgViewId, algoKey, cacheKey, queryDate, helper, isSnapExcute, isDetailDataStore,
                                cacheTimeOutResult);
                            logger.info("调用取数并缓存耗时：", System.currentTimeMillis() - startTime, orgViewId, algoKey);
                        }
                    } finally {
                        dLock.unlock();
                    }
                } else {
                    // After the wait times out, the cache is tried once more; on a miss the query
                    // runs and is cached without the lock, so several threads may query the same
                    // key here.
                    logger.info("获取分布式锁失败 cache key :" + cacheKey + "  algoKey:" + algoKey);
                    Pair<Boolean, DataSet> thirdCacheResult = getFromCacheData(algoKey, cacheKey);
                    if (thirdCacheResult.getLeft()) {
                        putCacheDataSetKey(cacheKey, isSnapExcute);
                        logger.info("三次从缓存获取DataSet成功 cache key :" + cacheKey + "  algoKey:" + algoKey +"耗时："  + (System.currentTimeMillis() - startTime));
                        tmcLogInfo(TdaLogDescTypeEnum.LOADFROM_CACHE, isSnapExcute, cacheKey);
                        ds = thirdCacheResult.getRight();
                    } else {
                        logger.info("三次从缓存获取DataSet失败" + ", threadId = " + Thread.currentThread().getId()
                            + ",  cache key :" + cacheKey + "  algoKey:" + algoKey);
                        tmcLogInfo(TdaLogDescTypeEnum.LOADFROM_DB_WITHOUTLOCK, isSnapExcute, cacheKey);
                        ds = getRealResultAndCache(orgViewId, algoKey, cacheKey, queryDate, helper, isSnapExcute, isDetailDataStore,
                            cacheTimeOutResult);
                        logger.info("未获取分布式锁调用实时取数不缓存耗时：", System.currentTimeMillis() - startTime, orgViewId, algoKey);
                    }
                }
            }
        }
        long costTime = System.currentTimeMillis() - startTime;
        // Measured before the plugin rebuild, so this total leaves out plugin time; it is recorded
        // only when performance messages are enabled.
        putInfoCacheData(isAddPerformanceMsg(), String.format(ResManager.loadKDString("整体取数耗时：%s", "CacheManager_12", "tmc-tda-common", new Object[0]), " " + costTime));
        //调用扩展插件对外提供DataSet的重新构造接口
        ds = rebuildCacheDataSet(cacheKey, ds);
        return ds;
    }

    /**
     * 调用扩展插件对外提供DataSet的重新构造接口
     */
    public static DataSet rebuildCacheDataSet(String cacheKey, DataSet ds) {
        // callReplace gathers the plugins' results; the first entry is used only when both the
        // list and that entry are non-empty, otherwise the input, even a null one, is returned
        // unchanged.
        PluginProxy<ICommonCacheSourceReBuildInterface> pluginProxy = PluginProxy.create(ICommonCacheSourceReBuildInterface.class,
                "kd.sdk.tmc.tda.extpoint.common.ICommonCacheSourceReBuildInterface");
        List<DataSet> result = pluginProxy.callReplace(plugin -> plugin.rebuildDataSet(cacheKey ,ds));
        if(EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get(0))){
            logger.info("决策分析公共取数扩展接口返回数据不为空");
            return result.get(0);
        }
        logger.info("决策分析公共取数扩展接口返回数据为空");
        return ds;
    }


    /**
     * Gets fresh data, trying the detail store first when it is enabled and the supplier
     * otherwise, caches a copy under cacheKey with the given timeout, records the key and returns
     * the original. getCacheOrElseGet calls it on both the locked miss path and the lock-timeout
     * miss path.
     */
    private static DataSet getRealResultAndCache(Long orgViewId, String algoKey, String cacheKey, Date queryDate, Supplier<? extends DataSet> helper,
                                                 boolean isSnapExcute, boolean isDetailDataStore, int cacheTimeOutResult) {
        logger.info("getRealResultAndCache： cache key :" + cacheKey + "  queryDate:" + queryDate + "algoKey:" + algoKey
                + "time :"+ DateUtils.formatString(DateUtils.getCurrentDate(), "yyyy-MM-dd HH:mm:ss")+System.currentTimeMillis());
        long startTime = System.currentTimeMillis();
        DataSet ds = null;
        // Uses the same detail-store-first order as the cache-off branch; a stored result is
        // returned and cached but not written back to the store.
        if (isDetailDataStore) {
            ds = DataSetFileStorageHelper.dataSetFromBD(orgViewId, cacheKey, queryDate);
        }
        if (EmptyUtil.isEmpty(ds)) {
            ds = helper.get();
            String key = ThreadCache.get("bathno") + algoKey;
            // 在缓存中标记
            if (isSnapExcute && isDetailDataStore) {
                cachesDetailStoreKey.add(key);
                DataSetFileStorageHelper.dataSetToBD(ds, cacheKey, queryDate, algoKey);
                putInfoCacheData(ResManager.loadKDString("存储明细快照", "CacheManager_11", "tmc-tda-common", new Object[0]));
            }
        } else {
            tmcLogInfo(TdaLogDescTypeEnum.LOADFROM_DETAISNAP, isSnapExcute, cacheKey, (String) ThreadCache.get("bathno"));
        }
        // A null result is returned as it is and never cached, so the next call for this key
        // queries again.
        if (ds == null) {
            logger.info("实时取数结果为null： cache key :" + cacheKey + "  algoKey:" + algoKey);
            return null;
        }
        try {
            logger.info("实时取数结果缓存： cache key :" + cacheKey + "  algoKey:" + algoKey);
            // A copy goes into the cache, so the instance returned to the caller is not the one
            // held by the cache.
            DataSetCacheManagerHelper.putDataSetToCache(cacheKey, ds.copy(), cacheTimeOutResult);
            // The key is recorded only after the put succeeds; an IOException skips both steps,
            // and the fresh data is still returned.
            putCacheDataSetKey(cacheKey, isSnapExcute);
            Long endTime = System.currentTimeMillis();
            logger.info("实时取数结果缓存完成： cache key :" + cacheKey + "  algoKey:" + algoKey + "  耗时:" + (endTime - startTime));
        } catch (IOException e) {
            logger.info("实时取数结果不为null，调用缓存时报错： cache key :" + cacheKey + "  algoKey:" + algoKey + e.getMessage(), e);
        }
        Long endTime = System.currentTimeMillis();
        putInfoCacheData(isAddPerformanceMsg(), String.format(
            ResManager.loadKDString("实时取数、存明细快照、缓存耗时：%s", "CacheManager_14", "tmc-tda-common", new Object[0]),
            (endTime - startTime)));
        return ds;
    }

    /**
     * Reports a hit only for a non-null cached DataSet; any exception from the lookup is logged
     * and counted as a miss, so callers fall back to querying instead of failing.
     */
    public static Pair<Boolean, DataSet> getFromCacheData(String algoKey, String cacheKey) {
        // 左值 是否命中缓存
        // 右值 缓存结果
        Pair<Boolean, DataSet> ds = Pair.of(Boolean.FALSE, null);
        long startTime = System.currentTimeMillis();

        try {
            DataSet cacheDs = DataSetCacheManagerHelper.getDataSetFromCache(algoKey, cacheKey);
            if (cacheDs != null) {
                ds = Pair.of(Boolean.TRUE, cacheDs);
            }
        } catch (Exception e) {
            logger.info("缓存取数失败：cache key:" + cacheKey + "algo key:" + algoKey + ":" + e.getMessage(), e);
        }


        long endTime = System.currentTimeMillis();

        // Timing text is added on every lookup, hit or miss, whenever performance messages are
        // enabled.
        putInfoCacheData(isAddPerformanceMsg(), String.format(
            ResManager.loadKDString("缓存取数耗时：%s", "CacheManager_13", "tmc-tda-common", new Object[0]), String.valueOf(endTime - startTime)));

        return ds;
    }

    /**
     * Always appends, bypassing the performance-message switch; used for descriptive entries
     * rather than timings.
     */
    private static void putInfoCacheData(String... params) {
        putInfoCacheData(true, params);
    }

    /**
     * Appends each non-empty param to the thread's "tdalogdesc", separated by "; ", and the first
     * param starts the text when none exists yet. For existing text "A" and params "B" and "", the
     * result is "A; B".
     */
    private static void putInfoCacheData(boolean isAddPerformanceMsg, String... params) {
        if (isAddPerformanceMsg) {
            for (String param : params) {
                if (EmptyUtil.isNoEmpty(ThreadCache.get("tdalogdesc"))) {
                    if (EmptyUtil.isNoEmpty(param)) {
                        ThreadCache.put("tdalogdesc", ThreadCache.get("tdalogdesc") + "; " + param);
                    }
                } else {
                    if (EmptyUtil.isNoEmpty(param)) {
                        ThreadCache.put("tdalogdesc", param);
                    }
                }
            }
        }
    }

    /**
     * @return 取数性能信息记录 开关
     */
    private static boolean isAddPerformanceMsg() {
        // 获取组件级自定义参数
        AppCustomParam param = new AppCustomParam();
        // Loaded on every call, and one fetch can call this several times; an absent key counts as
        // false.
        param.setAppId(TmcAppEnum.TDA.getId());
        Map<String, String> paramValue = SystemParamServiceHelper.loadAppCustomParameterFromCache(param);
        if (paramValue.containsKey("isAddPerformanceMsg")) {
            return Boolean.parseBoolean(paramValue.get("isAddPerformanceMsg"));
        }
        return false;
    }

    /**
     * Replaces the thread's description with a fixed phrase chosen by descType and snapshot mode,
     * then appends the params and finally the description that was there before. With earlier text
     * "X", LOADFROM_CACHE outside a snapshot run and param "k", the result is the cache-read
     * phrase followed by "; k; X".
     */
    public static void tmcLogInfo(TdaLogDescTypeEnum descType, boolean isSnapExcute, String... param) {
        // Captured before the switch overwrites it, so it can be appended again at the end.
        String beforeDesc = (String) ThreadCache.get("tdalogdesc");
        switch (descType.getdescType()) {
            case "CACHE_CLOSE":
                if (isSnapExcute) {
                    ThreadCache.put("tdalogdesc",
                        String.format(ResManager.loadKDString("快照调度：统一接口取数实时取数（参数未开启）：%s", "CacheManager_1", "tmc-tda-common", new Object[0]),
                            RequestContext.get().getOrgId()));
                } else {
                    ThreadCache.put("tdalogdesc", ResManager.loadKDString("统一接口取数实时取数（参数未开启）", "CacheManager_2", "tmc-tda-common", new Object[0]));
                }
                break;
            case "LOADFROM_DB":
                if (isSnapExcute) {
                    ThreadCache.put("tdalogdesc", ResManager.loadKDString("快照调度：统一接口取数实时取数", "CacheManager_3", "tmc-tda-common", new Object[0]));
                } else {
                    ThreadCache.put("tdalogdesc", ResManager.loadKDString("统一接口取数实时取数", "CacheManager_4", "tmc-tda-common", new Object[0]));
                }
                break;
            case "LOADFROM_DB_WITHOUTLOCK":
                if (isSnapExcute) {
                    ThreadCache.put("tdalogdesc", ResManager.loadKDString("快照调度：统一接口取数实时取数（未获取分布式锁）","CacheManager_5", "tmc-tda-common", new Object[0]));
                } else {
                    ThreadCache.put("tdalogdesc", ResManager.loadKDString("统一接口取数实时取数（未获取分布式锁）", "CacheManager_6", "tmc-tda-common", new Object[0]));
                }
                break;
            case "LOADFROM_CACHE":
                if (isSnapExcute) {
                    ThreadCache.put("tdalogdesc", ResManager.loadKDString("快照调度：统一接口取数缓存取数", "CacheManager_7", "tmc-tda-common", new Object[0]));
                } else {
                    ThreadCache.put("tdalogdesc", ResManager.loadKDString("统一接口取数缓存取数", "CacheManager_8", "tmc-tda-common", new Object[0]));
                }
                break;
            case "LOADFROM_DETAISNAP":
                if (isSnapExcute) {
                    ThreadCache.put("tdalogdesc", ResManager.loadKDString("快照调度：统一接口明细快照取数", "CacheManager_10", "tmc-tda-common", new Object[0]));
                } else {
                    ThreadCache.put("tdalogdesc", ResManager.loadKDString("统一接口明细快照取数",
                        "CacheManager_9", "tmc-tda-common", new Object[0]));
                }
                break;
            // An unmatched type keeps the current text, and the appends below still run on it.
            default:
                break;
        }

        // The params go in through the overload that ignores the performance switch, so these
        // entries are always recorded.
        putInfoCacheData(param);
        putInfoCacheData(beforeDesc);
    }

    // 1.向成本、资金调用取数，并缓存数据集
    // 2.在预热线程池中异步执行，等待全部任务完成
    public static void cachePreHeating(Long orgViewId, Date queryDate) {
        List<Long> allViewOrgs = TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId);
        Long baseCurrency = AmountTransHelper.getBaseCurrency(orgViewId);
        boolean isQueryDataCache = SysParamHelper.getQueryCacheFlag();
        boolean containCompany = TdaParameterHelper.getFinCompanyFlag();
        boolean containSettle = TdaParameterHelper.getFinSettleFinFlag();
        //只有开启取数缓存参数才预热
        if (!isQueryDataCache) {
            return;
        }
        // A count of two matches the two tasks below; each task counts down in finally, so await
        // returns even when a task throws.
        CountDownLatch latch = new CountDownLatch(2);
        try {
            executor.submit(() -> {
                // Set on the pool thread because ThreadCache holds values per thread; "true" makes
                // getCacheOrElseGet treat these calls as snapshot runs, which records keys in the
                // snapshot set and allows detail-store writes.
                ThreadCache.put("orgViewId", orgViewId);
                ThreadCache.put("isSnapExcute", "true");
                try {
                    // The first row's start date and the last row's end date bound the query
                    // filter built below.
                    List<Object[]> queryDateList = FinanceCostDateHelper.getAllQueryDateList(FinanceCostDateHelper.getNewDate(queryDate));
                    getCacheOrElseGet(orgViewId, "FinanceCostDataHelper_cachepreheating",
                        FinanceCostDataHelper.getCacheKey(orgViewId, queryDate),
                        () -> FinanceCostCommonHelper.getAllViewData(
                            new FinCostRequest("FinanceCostDataHelper_cachepreheating", queryDate,
                                baseCurrency, orgViewId, queryDateList,
                                FinanceCostCommonHelper.getQFilter(allViewOrgs, (Date) queryDateList.get(0)[0], (Date) queryDateList.get(queryDateList.size() - 1)[1], queryDate,
                                    containCompany, containSettle))));
                    getCacheOrElseGet(orgViewId, "FinanceDataHelper_cachepreheating",
                        FinanceDataHelper.getCacheKey(orgViewId, queryDate),
                        () -> FinanceDataHelper.getAllViewData("FinanceDataHelper_cachepreheating",
                            queryDate, baseCurrency, orgViewId, allViewOrgs));
                    // i runs from 1 to 11, passing offsets -1 through -11 to
                    // getLastDateOfAnyMonth, so eleven more dates are warmed besides queryDate.
                    for (int i = 1; i < 12; i++) {
                        // tempDate is a new local on each pass, so each supplier captures its own
                        // date.
                        Date tempDate = DateUtils.getLastDateOfAnyMonth(queryDate, -i);
                        getCacheOrElseGet(orgViewId, "FinanceDataHelper_cachepreheating",
                            FinanceDataHelper.getCacheKey(orgViewId, tempDate),
                            () -> FinanceDataHelper.getAllViewData("FinanceDataHelper_cachepreheating",
                                tempDate , baseCurrency, orgViewId, allViewOrgs));
                    }
                } catch (Exception e) {
                    // Any failure stops the remaining finance lookups in this task but does not
                    // affect the cash-funds task.
                    logger.info(e.getMessage(), e);
                } finally {
                    latch.countDown();
                }
            });
            // Runs alongside the finance task on the two-thread pool and warms only the cash-funds
            // result for queryDate.
            executor.submit(() -> {
                ThreadCache.put("orgViewId", orgViewId);
                ThreadCache.put("isSnapExcute", "true");
                try {
                    getCacheOrElseGet(orgViewId, "CashFundsDataHelper_cachepreheating",
                        CashFundsDataHelper.getCacheKey(orgViewId, queryDate, false), () -> CashFundsCommonHelper.getFundDatas(
                            new CashFundsRequest("CashFundsDataHelper_cachepreheating", allViewOrgs,
                                false, queryDate, baseCurrency, orgViewId)));
                } catch (Exception e) {
                    logger.info(e.getMessage(), e);
                } finally {
                    latch.countDown();
                }
            });
            // Blocks the caller until both tasks finish, so on return the cache holds whatever the
            // tasks stored.
            latch.await();
        } catch (InterruptedException e) {
            // If the wait is interrupted, this method returns early while the tasks keep running
            // on the pool.
            logger.error("缓存预热执行异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

}
