// Stand-in for the SDK extension point that rebuilds transaction detail DataSets (called through PluginProxy).
package kd.sdk.tmc.tda.extpoint.transdetail;

import kd.bos.algo.DataSet;

public interface ITransDetailCommonSourceReBuildInterface {
    DataSet rebuildDayDataSet(DataSet dataSet);

    DataSet rebuildSumaryDataSet(DataSet dataSet);
}
