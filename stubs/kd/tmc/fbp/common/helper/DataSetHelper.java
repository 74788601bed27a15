// Stand-in for the foundation module's DataSetHelper: splits a DataSet by filter expressions.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.algo.DataSet;

public class DataSetHelper {
    /**
     * [0]: the rows for which every expression (e.g. a boolean field) is true; [1]: the other rows,
     * NULL counting as false. The callers pass no named parameters (params is null).
     */
    public static DataSet[] splitByFilter(DataSet ds, String[] filters, Map<String, Object> params, boolean withOthers) {
        StringBuilder all = new StringBuilder("case when ");
        for (int i = 0; i < filters.length; i++) {
            all.append(i == 0 ? "(" : " and (").append(filters[i]).append(')');
        }
        return ds.splitByFilter(new String[]{all.append(" then true else false end").toString()}, withOthers);
    }
}
