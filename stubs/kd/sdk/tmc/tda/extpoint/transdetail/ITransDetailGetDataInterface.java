// Stand-in for the SDK extension point that adds a filter to transaction detail queries (called through PluginProxy).
package kd.sdk.tmc.tda.extpoint.transdetail;

import kd.bos.orm.query.QFilter;

public interface ITransDetailGetDataInterface {
    QFilter getExtendFilter();
}
