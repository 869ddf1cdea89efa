/*
 * Immutable mapping of one column to one Java field. The SQL type code is used to bind nulls, the
 * Java type to read the column, the Java name to find a POJO field and the column name to place it
 * in the SQL.
 */
package org.renvano.cache.store.jdbc;

/** Mapping of a database column to a Java field. */
public class JdbcTypeField {
    /** Database field type, a {@link java.sql.Types} code. */
    private final int dbFieldType;
    /** Database field name. */
    private final String dbFieldName;
    /** Java field type. */
    private final Class<?> javaFieldType;
    /** Java field name. */
    private final String javaFieldName;

    /** Creates the mapping. */
    public JdbcTypeField(int dbFieldType, String dbFieldName, Class<?> javaFieldType, String javaFieldName) {
        this.dbFieldType = dbFieldType;
        this.dbFieldName = dbFieldName;
        this.javaFieldType = javaFieldType;
        this.javaFieldName = javaFieldName;
    }

    /** @return Database field type. */
    public int getDatabaseFieldType() {
        return dbFieldType;
    }

    /** @return Database field name. */
    public String getDatabaseFieldName() {
        return dbFieldName;
    }

    /** @return Java field type. */
    public Class<?> getJavaFieldType() {
        return javaFieldType;
    }

    /** @return Java field name. */
    public String getJavaFieldName() {
        return javaFieldName;
    }
}
