// Stand-in for the SDK extension point that rebuilds the large-amount bill DataSet (called through PluginProxy).
package kd.sdk.tmc.tda.extpoint.settle;

import kd.bos.algo.DataSet;

public interface IBigAmountCommonSourceReBuildInterface {
    DataSet rebuildDataSet(DataSet dataSet);
}
