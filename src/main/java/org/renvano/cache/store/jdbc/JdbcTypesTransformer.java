package org.renvano.cache.store.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Transforms values received from the database to Java values. */
public interface JdbcTypesTransformer {
    /** @return Value of the column as the given Java type. */
    Object getColumnValue(ResultSet rs, int colIdx, Class<?> type) throws SQLException;
}
