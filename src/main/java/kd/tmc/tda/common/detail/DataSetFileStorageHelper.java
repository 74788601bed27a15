/*
 * Saves a DataSet as a gzip-compressed, Base64-serialized record of entity tda_detailsnap, and
 * rebuilds a cached DataSet from such a record. On the write path, dataSetToBD takes a distributed
 * lock per file name and reads the org view id and batch number from ThreadCache. It then skips
 * files the static map already records for that batch, and otherwise hands a copy of the data to
 * storeDataSet, which encodes rows and field metadata before writeBaseData saves them. On the read
 * path, dataSetFromBD takes a separate lock, readBaseDataToDataSet finds the record by org view,
 * batch, file name and snapshot date, and toDataSet decodes it into a CachedDataSet. The map is
 * static, so every caller in the same JVM shares it.
 */
package kd.tmc.tda.common.detail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存取DataSet的辅助类
 *
 */
public class DataSetFileStorageHelper {
    private static final Log logger = LogFactory.getLog(DataSetFileStorageHelper.class);
    // 明细文件名称 -> 已生成快照的批次号
    private static Map<String, String> fileToVersionMap = new ConcurrentHashMap<>(16);
    //文件编码格式
    private static final String ENCODING = "UTF-8";

    /**
     * 将明细数据写入数据库
     *
     * @param ds       明细数据
     * @param fileName 明细文件名称
     */
    public static void dataSetToBD(DataSet ds, String fileName, Date snapDate, String algoKey) {
        logger.info("调用dataSetToBD保存为明细快照" + fileName + "algoKey:" + algoKey);
        // The -toDataSet suffix keeps this lock apart from the read lock in dataSetFromBD. If the
        // lock cannot be taken within the 10000 tryLock wait, the method returns without writing
        // or logging an error.
        DLock dLock = DLock.create(fileName + "-toDataSet");
        boolean isLock = dLock.tryLock(10000);
        if (!isLock) {
            return;
        }
        try {
            logger.info("调用dataSet保存为明细快照" + fileName + "algoKey:" + algoKey);
            // Both keys must be present in the thread's cache, or nothing is stored even though
            // the lock was taken; the finally block still releases it.
            if (!ThreadCache.exists("orgViewId") || !ThreadCache.exists("bathno")) {
                return;
            }
            String orgViewId = ThreadCache.get("orgViewId").toString();
            String version = (String) ThreadCache.get("bathno");
            try {
                // A blank file name always stores and never touches the map. Otherwise a store
                // happens only when the map has no entry or holds a different batch. Example: the
                // map holds A→B1 and the thread batch is B2, so A is stored and the entry becomes
                // B2; a second call with B2 then logs and returns.
                if (!EmptyUtil.isNoEmpty(fileName) || (!fileToVersionMap.containsKey(fileName) || !fileToVersionMap.get(fileName).equals(version))) {
                    if (EmptyUtil.isNoEmpty(fileName)) {
                        logger.info("真正开始执行明细快照，putMap" + fileName + "algoKey:" + algoKey);
                        // The entry is written before storing; the IOException handler removes it,
                        // so a failed store is tried again.
                        fileToVersionMap.put(fileName, version);
                    }
                    // A copy is iterated, so this read leaves the caller's DataSet untouched. A
                    // non-numeric orgViewId fails in Long.valueOf, and the IOException handler
                    // does not catch that.
                    storeDataSet(ds.copy(), fileName, Long.valueOf(orgViewId), version, snapDate, algoKey);
                } else {
                    logger.info("已经生成明细快照，直接返回" + fileName + "algoKey:" + algoKey);
                }
            } catch (IOException e) {
                logger.error("快照明细生成失败：" + fileName + version + "algoKey:" + algoKey);
                logger.error(e);
                if (EmptyUtil.isNoEmpty(fileName)) {
                    fileToVersionMap.remove(fileName);
                }
            }
        } finally {
            // Released in finally, so early returns and exceptions also free the lock.
            dLock.unlock();
        }

    }

    /**
     * 将明细数据转换为DataSet
     *
     * @param orgViewId 实体id
     * @param fileName  明细文件名称
     * @return 明细数据
     */
    public static DataSet dataSetFromBD(Long orgViewId, String fileName, Date snapDate) {
        DLock dLock = DLock.create(fileName + "-fromDataSet");
        boolean isLock = dLock.tryLock(10000);
        if (!isLock) {
            // null comes back in four cases: the lock is not taken, orgViewId is empty, an
            // IOException occurs while reading, or no record matches.
            return null;
        }
        try {
            logger.info("调用明细快照生产dataset" + fileName);
            if (!EmptyUtil.isNoEmpty(orgViewId)) {
                return null;
            }
            // Unlike the write path, this does not check that the batch key exists. A missing key
            // leaves batchno null, and the query then filters on a null version.
            String batchno = (String) ThreadCache.get("bathno");
            try {
                return readBaseDataToDataSet(orgViewId, batchno, fileName, snapDate);
            } catch (IOException e) {
                logger.error(e);
            }
        } finally {
            dLock.unlock();
        }
        return null;
    }

    /**
     * 数据转换
     *
     * @param ds 明细数据
     * @throws IOException
     */
    private static void storeDataSet(DataSet ds, String fileName, Long orgViewId, String version, Date snapDate, String algoKey) throws IOException {
        logger.info("真正调用storeDataSet保存为明细快照" + fileName + "algoKey:" + algoKey + "time :" + DateUtils.formatString(DateUtils.getCurrentDate(), "yyyy-MM-dd HH:mm:ss") + System.currentTimeMillis());
        List<Row> rowList = new ArrayList<>(0);
        Iterator<Row> ite = ds.iterator();
        while (ite.hasNext()) {
            // Each row is persisted into a standalone Row before being kept, and the list holds
            // every row in memory until serialization finishes.
            AbstractRow row = (AbstractRow) ite.next();
            Row aRow= row.persist();
            rowList.add(aRow);
        }
        // Both payloads are serialized to Base64 and then gzip-compressed; the read side reverses
        // this order, decompressing first and deserializing second.
        String str = SerializationUtils.serializeToBase64(rowList);
        String data = GzipUtils.compress(str, ENCODING);
        Field[] fieldList = ds.getRowMeta().getFields();
        ds.close();
        String fields = GzipUtils.compress(SerializationUtils.serializeToBase64(fieldList), ENCODING);

        // The stored row count is the list size, which readBaseDataToDataSet only logs.
        storeBaseData(rowList.size(), orgViewId, fileName, version, snapDate, data, fields);

    }

    /**
     * 存储明细数据
     *
     * @param rowCount  数据量
     * @param orgViewId 组织视图
     * @param fileName  明细文件名称
     * @param version   版本号
     * @param data      数据
     * @throws IOException
     */
    private static void storeBaseData(int rowCount, Long orgViewId, String fileName, String version, Date snapDate, String... data) throws IOException {
        // The order of data is kept: index 0 is the row payload and index 1 the field payload, as
        // writeBaseData expects.
        writeBaseData(rowCount, orgViewId, fileName, version, snapDate, data);
    }


    /**
     * 写入数据
     *
     * @param rowCount  数据量
     * @param orgViewId 组织视图
     * @param fileName  明细文件名称
     * @param version   版本号
     * @param data      数据
     */
    private static void writeBaseData(int rowCount, Long orgViewId, String fileName, String version, Date snapDate, String... data) {
        // A new record is always created and saved without checking for an existing one, so
        // repeated stores with the same keys add further records.
        DynamicObject dataSnap = TmcDataServiceHelper.newDynamicObject("tda_detailsnap");
        dataSnap.set("number", fileName);
        dataSnap.set("name", fileName);
        if (EmptyUtil.isNoEmpty(orgViewId)) {
            dataSnap.set("orgview", orgViewId);
        }
        dataSnap.set("version", version);
        //存储明细数据
        dataSnap.set("snap_tag", data[0]);
        //存储明细字段数组
        dataSnap.set("fields_tag", data[1]);
        dataSnap.set("snapdate", snapDate);
        dataSnap.set("rowsize", rowCount);
        dataSnap.set("creator", RequestContext.get().getCurrUserId());
        dataSnap.set("createtime", DateUtils.getCurrentTime());
        dataSnap.set("enable", 1);
        dataSnap.set("status", BillStatusEnum.SAVE.getValue());
        SaveServiceHelper.save(new DynamicObject[]{dataSnap});
    }


    /**
     * 读取明细数据
     *
     * @param orgViewId 实体id
     * @param version   批次号
     * @param fileName  明细文件名称
     * @throws IOException
     */
    private static DataSet readBaseDataToDataSet(Long orgViewId, String version, String fileName, Date snapDate) throws IOException {
        // All four conditions must hold, including an exact match on snapdate, so a read must pass
        // the same date that was used when storing.
        QFilter filter = new QFilter("orgview.id", "=", orgViewId);
        filter.and(new QFilter("version", "=", version));
        filter.and(new QFilter("number", "=", fileName));
        filter.and(new QFilter("snapdate", "=", snapDate));

        // Only rowsize and the two payload columns are loaded, and the lookup goes through the
        // cache helper; an empty result returns null.
        DynamicObject detail = TmcDataServiceHelper.loadSingleFromCache("tda_detailsnap", "rowsize,snap_tag,fields_tag", filter.toArray());
        if (EmptyUtil.isNoEmpty(detail)) {
            logger.info(fileName + ", 明细快照数据量: " + detail.getInt("rowsize"));
            String dataTag = detail.getString("snap_tag");
            String fieldsTag = detail.getString("fields_tag");
            // Fields are decoded first because the RowMeta built from them must exist before any
            // row can be appended.
            Field[] fields = (Field[]) SerializationUtils.deSerializeFromBase64(GzipUtils.uncompress(fieldsTag, ENCODING));
            return toDataSet(dataTag, fields, fileName);
        }
        return null;
    }

    /**
     * 将字符串转换为DataSet
     *
     * @param data    数据
     * @param fields  明细字段
     * @param dataKey 数据缓存Key
     * @return DataSet
     */
    public static DataSet toDataSet(String data, Field[] fields, String dataKey) throws IOException {
        // dataKey names both the Algo context and the cache id that hint sets.
        CachedDataSet.Builder dataSetBuilder = Algo.create(dataKey).createCachedDataSetBuilder(new RowMeta(fields), hint(dataKey));
        List<Row> rows = (List<Row>) SerializationUtils.deSerializeFromBase64(GzipUtils.uncompress(data, ENCODING));
        logger.info("从数据库读取到明细数据共" + rows.size() + "行数据，dataKey = " + dataKey);
        for (Row row : rows) {
            // Null or empty entries in the decoded list are skipped rather than appended.
            if (EmptyUtil.isNoEmpty(row)) {
                dataSetBuilder.append(row);
            }
        }

        return dataSetBuilder.build().toDataSet(Algo.create(dataKey), true);
    }

    /**
     * 数据缓存配置
     *
     * @param cacheKey 缓存Key
     * @return CacheHint
     */
    private static CacheHint hint(String cacheKey) {
        CacheHint hint = new CacheHint();
        // 30 × 60 × 1000 = 1,800,000, that is 30 minutes counted in milliseconds.
        hint.setTimeout(30L * 60L * 1000L);
        hint.setCacheId(cacheKey);
        return hint;
    }

}
