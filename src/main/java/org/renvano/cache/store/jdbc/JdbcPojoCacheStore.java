/*
 * Maps keys and values that are either POJOs, whose fields fill one column each through
 * reflection, or java.* types held whole in a single column. prepareBuilders loads each POJO class
 * once and caches its no-argument constructor and mapped fields; buildObject and extractParameter
 * later use those caches to turn a row into objects and objects into statement parameters.
 */
package org.renvano.cache.store.jdbc;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.ignite.lang.IgniteException;

/** Store of POJOs, and of Java types in one column. */
public class JdbcPojoCacheStore<K, V> extends JdbcCacheStore<K, V> {
    /** Constructors of the POJO types by type name. */
    private final Map<String, Constructor<?>> ctors = new HashMap<>();
    /** Fields of the POJO types by type and field name. */
    private final Map<String, Field> pojoFields = new HashMap<>();

    /** Empty constructor. */
    JdbcPojoCacheStore() {
        // No-op.
    }

    /** {@inheritDoc} */
    @Override protected TypeKind kindForName(String type) {
        // By name prefix alone: java.lang.Integer is built in, while a class name such as
        // CacheStoreExample$Person is a POJO.
        return type.startsWith("java.") ? TypeKind.BUILT_IN : TypeKind.POJO;
    }

    /** {@inheritDoc} */
    @Override protected void prepareBuilders(JdbcType type) throws IgniteException {
        prepare(type.getKeyType(), type.getKeyFields());
        prepare(type.getValueType(), type.getValueFields());
    }

    /** Loads the POJO class, its constructor and fields. */
    private void prepare(String typeName, JdbcTypeField[] fields) {
        // Only POJOs need a constructor and fields; built-in types are read and bound whole.
        if (kindForName(typeName) != TypeKind.POJO)
            return;

        try {
            Class<?> cls = Class.forName(typeName);
            // Needs a no-argument constructor; setAccessible lets private constructors and fields
            // be used.
            Constructor<?> ctor = cls.getDeclaredConstructor();

            ctor.setAccessible(true);
            ctors.put(typeName, ctor);

            for (JdbcTypeField f : fields) {
                Field fld = cls.getDeclaredField(f.getJavaFieldName());

                fld.setAccessible(true);
                // Keyed by type name and field name, so two types may share a field name.
                pojoFields.put(typeName + '.' + f.getJavaFieldName(), fld);
            }
        }
        catch (ReflectiveOperationException e) {
            throw new JdbcCacheStoreConfigurationException("Failed to prepare POJO type: " + typeName, e);
        }
    }

    /** {@inheritDoc} */
    @Override protected <R> R buildObject(String typeName, TypeKind typeKind, JdbcTypeField[] fields,
        Map<String, Integer> loadColIndexes, ResultSet rs) throws IgniteException {
        try {
            // A built-in type has no instance to fill, so obj stays null.
            Object obj = typeKind == TypeKind.POJO ? ctors.get(typeName).newInstance() : null;

            for (JdbcTypeField f : fields) {
                Object val = transformer.getColumnValue(rs, columnIndex(loadColIndexes, f.getDatabaseFieldName()),
                    f.getJavaFieldType());

                // A built-in type returns the value of its first field; an Integer key mapped to
                // id returns column 1 read as Integer.
                if (obj == null)
                    return (R)val;

                pojoFields.get(typeName + '.' + f.getJavaFieldName()).set(obj, val);
            }

            return (R)obj;
        }
        catch (SQLException | ReflectiveOperationException e) {
            throw new JdbcCacheStoreConfigurationException("Failed to read object: " + typeName, e);
        }
    }

    /** {@inheritDoc} */
    @Override protected Object extractParameter(String typeName, TypeKind typeKind, String fieldName, Object obj)
        throws IgniteException {
        try {
            // A built-in type's object is the parameter itself.
            return typeKind == TypeKind.POJO ? pojoFields.get(typeName + '.' + fieldName).get(obj) : obj;
        }
        catch (IllegalAccessException e) {
            throw new JdbcCacheStoreConfigurationException("Failed to read field: " + fieldName, e);
        }
    }
}
