// Stand-in for the platform's DataSet column type: a value type with the H2 column type that holds it.
package kd.bos.algo;

import java.io.Serializable;

public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final DataType LongType = new DataType("BIGINT");
    public static final DataType IntegerType = new DataType("INT");
    public static final DataType StringType = new DataType("VARCHAR");
    public static final DataType BigDecimalType = new DataType("DECIMAL(38,10)");
    public static final DataType BooleanType = new DataType("BOOLEAN");
    public static final DataType DateType = new DataType("TIMESTAMP");
    public static final DataType TimestampType = new DataType("TIMESTAMP");

    private final String sqlType;

    private DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    public String getSqlType() {
        return sqlType;
    }

    /** The type of an H2 column type name as JDBC reports it. */
    public static DataType of(String typeName) {
        String t = typeName.toUpperCase();
        if (t.startsWith("BIGINT")) {
            return LongType;
        } else if (t.startsWith("INT") || t.startsWith("SMALLINT") || t.startsWith("TINYINT")) {
            return IntegerType;
        } else if (t.startsWith("NUMERIC") || t.startsWith("DECIMAL") || t.startsWith("DOUBLE") || t.startsWith("REAL")
                || t.startsWith("DECFLOAT") || t.startsWith("FLOAT")) {
            return BigDecimalType;
        } else if (t.startsWith("BOOLEAN")) {
            return BooleanType;
        } else if (t.startsWith("DATE")) {
            return DateType;
        } else if (t.startsWith("TIMESTAMP")) {
            return TimestampType;
        }
        return StringType;
    }

    @Override
    public String toString() {
        return sqlType;
    }
}
