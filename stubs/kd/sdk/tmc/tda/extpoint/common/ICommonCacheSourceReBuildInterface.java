// Stand-in for the SDK extension point that rebuilds a cached source DataSet (called through PluginProxy).
package kd.sdk.tmc.tda.extpoint.common;

import kd.bos.algo.DataSet;

public interface ICommonCacheSourceReBuildInterface {
    DataSet rebuildDataSet(String cacheKey, DataSet dataSet);
}
