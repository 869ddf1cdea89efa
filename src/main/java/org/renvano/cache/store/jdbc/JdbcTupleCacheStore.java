/*
 * Stores Tuple keys and values through JDBC with no per-class mapping. When statement parameters
 * are bound, extractParameter reads each field from a Tuple by name; when rows are loaded,
 * buildObject fills a new Tuple from the current result-set row. kindForName reports TUPLE for
 * every type name, and prepareBuilders does nothing.
 */
package org.renvano.cache.store.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.ignite.internal.tostring.S;
import org.apache.ignite.lang.IgniteException;
import org.apache.ignite.table.Tuple;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of {@link JdbcCacheStore} backed by JDBC and transforming {@link Tuple} to database rows.
 * Reading a parameter from an object that is not a {@link Tuple} fails with a
 * {@link JdbcCacheStoreConfigurationException}.
 */
public class JdbcTupleCacheStore extends JdbcCacheStore<Tuple, Tuple> {
    /**
     * Empty constructor.
     */
    JdbcTupleCacheStore() {
        // No-op.
    }

    /** {@inheritDoc} */
    @Nullable
    @Override protected Object extractParameter(String typeName, TypeKind typeKind, String fieldName, Object obj)
        throws IgniteException {
        // Anything other than a Tuple is reported as a configuration error that names its class
        // and the field.
        if (obj instanceof Tuple)
            return ((Tuple)obj).value(fieldName);
        else
            throw new JdbcCacheStoreConfigurationException("Failed to read property value from non tuple object " + 
                "[class=" + obj.getClass() + ", property=" + fieldName + "]");
    }

    /** {@inheritDoc} */
    @Override protected <R> R buildObject(String typeName, TypeKind typeKind, JdbcTypeField[] fields,
        Map<String, Integer> loadColIndexes, ResultSet rs) throws IgniteException {
        try {
            Tuple tuple = Tuple.create();

            for (JdbcTypeField field : fields) {
                // The column position is looked up by database column name, while the tuple key is
                // the Java field name, so the two names may differ.
                Integer colIdx = columnIndex(loadColIndexes, field.getDatabaseFieldName());

                // An SQLException from reading a column becomes a configuration exception that
                // names the type.
                Object colVal = transformer.getColumnValue(rs, colIdx, field.getJavaFieldType());

                tuple.set(field.getJavaFieldName(), colVal);
            }

            return (R)tuple;
        }
        catch (SQLException e) {
            throw new JdbcCacheStoreConfigurationException("Failed to read object: " + typeName, e);
        }
    }

    /** {@inheritDoc} */
    @Override protected void prepareBuilders(JdbcType type) throws IgniteException {
        //No-op.
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(JdbcTupleCacheStore.class, this);
    }

    /** {@inheritDoc} */
    @Override protected TypeKind kindForName(String type) {
        return TypeKind.TUPLE;
    }
}
