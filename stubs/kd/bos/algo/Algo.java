// Stand-in for the platform's Algo context: it builds DataSets from rows given in Java.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /**
     * This stub ignores the hint, whose id and timeout the platform applies to the cache.
     */
    public CachedDataSet.Builder createCachedDataSetBuilder(RowMeta rowMeta, CacheHint hint) {
        return new CachedDataSet.Builder(rowMeta);
    }

    public static class DataSetBuilder {
        private final RowMeta rowMeta;
        private final List<Object[]> rows = new ArrayList<>();

        DataSetBuilder(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        public DataSetBuilder append(Object[] values) {
            rows.add(values);
            return this;
        }

        public DataSet build() {
            return DataSet.of(rowMeta, rows);
        }
    }
}
