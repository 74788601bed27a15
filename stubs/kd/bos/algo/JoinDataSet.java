// Stand-in for the platform's join builder: join(other).on(left, right)[.on(..)].select(..).finish() as one SQL join.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.H2;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final String type;
    private final StringBuilder on = new StringBuilder();
    private String items;
    private final List<Object> params = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, String type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    private String resolve(String name) {
        String l = left.column(name);
        if (l != null) {
            return "a." + l;
        }
        String r = right.column(name);
        return r == null ? null : "b." + r;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.append(on.length() == 0 ? "" : " AND ").append("a.").append(left.column(leftField))
                .append(" = b.").append(right.column(rightField));
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        StringBuilder sb = new StringBuilder(DataSet.items(leftFields, n -> left.column(n) == null ? null : "a." + left.column(n), params));
        if (rightFields.length > 0) {
            sb.append(sb.length() == 0 ? "" : ", ")
                    .append(DataSet.items(rightFields, n -> right.column(n) == null ? null : "b." + right.column(n), params));
        }
        items = sb.toString();
        return this;
    }

    public JoinDataSet select(String[] fields) {
        items = DataSet.items(fields, this::resolve, params);
        return this;
    }

    public DataSet finish() {
        return DataSet.fromSql("SELECT " + items + " FROM " + left.table() + " a " + type + " JOIN " + right.table()
                + " b ON " + (on.length() == 0 ? "TRUE" : on) + " ORDER BY a._ROWID_, b._ROWID_", params);
    }
}
