// Stand-in for the platform's cached DataSet: rows gathered by a builder, turned back into a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.AbstractRow;

public class CachedDataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    CachedDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /**
     * This stub ignores closeOnFinish, which on the platform frees the cache once it has been
     * read.
     */
    public DataSet toDataSet(Algo algo, boolean closeOnFinish) {
        return DataSet.of(rowMeta, rows);
    }

    public static class Builder {
        private final RowMeta rowMeta;
        private final List<Object[]> rows = new ArrayList<>();

        Builder(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        public void append(Row row) {
            rows.add(((AbstractRow) row).values());
        }

        public CachedDataSet build() {
            return new CachedDataSet(rowMeta, rows);
        }
    }
}
