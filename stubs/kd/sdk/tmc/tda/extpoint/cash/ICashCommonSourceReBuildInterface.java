// Stand-in for the SDK extension point that rebuilds the cash funds DataSet (called through PluginProxy).
package kd.sdk.tmc.tda.extpoint.cash;

import kd.bos.algo.DataSet;

public interface ICashCommonSourceReBuildInterface {
    DataSet rebuildDataSet(DataSet dataSet);
}
