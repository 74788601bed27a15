// Stand-in for the SDK extension point for investment filters and DataSets (called through PluginProxy).
package kd.sdk.tmc.tda.extpoint.invest;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface IInvestCommonSourceReBuildInterface {
    QFilter getDepositFilterExt(QFilter filter);

    QFilter getFinsubScribeFilterExt(QFilter filter);

    DataSet rebuildBalanceDataSet(DataSet dataSet);

    DataSet rebuildDataSet(DataSet dataSet);
}
