// Stand-in for the platform's group-by builder: groupBy(fields)[.sum(..)].finish() as one SQL GROUP BY, groups
// in the order of their first row.
package kd.bos.algo;

public class GroupbyDataSet {
    private final DataSet source;
    private final StringBuilder keys = new StringBuilder();
    private final StringBuilder sums = new StringBuilder();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        for (String f : fields) {
            keys.append(keys.length() == 0 ? "" : ", ").append(source.column(f));
        }
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        sums.append(", SUM(").append(source.column(field)).append(") AS ").append(kd.bos.stub.H2.quote(alias));
        return this;
    }

    public DataSet finish() {
        return DataSet.fromSql("SELECT " + keys + sums + " FROM " + source.table() + " GROUP BY " + keys
                + " ORDER BY MIN(_ROWID_)", new java.util.ArrayList<>());
    }
}
