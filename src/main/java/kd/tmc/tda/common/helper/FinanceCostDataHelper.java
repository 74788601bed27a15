/*
 * Names the cache entry of the financing-cost data that CacheManager preheats, one per org view
 * and day, in the form of the other helpers' keys.
 */
package kd.tmc.tda.common.helper;

import java.util.Date;

import kd.tmc.fbp.common.util.DateUtils;

/**
 * 融资成本数据
 */
public class FinanceCostDataHelper {

    /**
     * 获取融资成本的cache的key 精确到天
     */
    public static String getCacheKey(Long orgViewId, Date queryDate) {
        return FinanceCostDataHelper.class.getSimpleName() + "-cachekey-" + orgViewId + "-"
                + DateUtils.formatString(queryDate, "yyyy-MM-dd");
    }
}
