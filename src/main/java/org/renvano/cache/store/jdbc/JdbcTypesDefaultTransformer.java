/*
 * Reads a column as the requested Java type through the JDBC typed getObject, mapping SQL NULL to
 * a primitive's default value.
 */
package org.renvano.cache.store.jdbc;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Transformer by {@link ResultSet#getObject(int, Class)}; SQL NULL is a primitive's default. */
public class JdbcTypesDefaultTransformer implements JdbcTypesTransformer {
    /** Instance. */
    public static final JdbcTypesDefaultTransformer INSTANCE = new JdbcTypesDefaultTransformer();

    /** {@inheritDoc} */
    @Override public Object getColumnValue(ResultSet rs, int colIdx, Class<?> type) throws SQLException {
        // wrap() turns a primitive into its wrapper, int into Integer, because getObject cannot
        // return a primitive; other classes pass through unchanged.
        Object val = rs.getObject(colIdx, MethodType.methodType(type).wrap().returnType());

        // A one-element array of the primitive holds its default value, so a NULL int column reads
        // as 0 and a NULL boolean as false; NULL for other types stays null.
        return val == null && type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : val;
    }
}
