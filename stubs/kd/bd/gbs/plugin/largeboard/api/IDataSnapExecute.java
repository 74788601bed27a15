// Stand-in for the large-board snapshot plugin interface: a plugin that computes an entity's snapshot data.
package kd.bd.gbs.plugin.largeboard.api;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface IDataSnapExecute {
    DataSet data(String entity, String fields, QFilter[] filters);
}
