/*
 * Describes how a cache's key and value types map to a database table: the type names, the table,
 * and the fields of each side. Setters return this so a type can be built in one chain, as the
 * example does.
 */
package org.renvano.cache.store.jdbc;

/** Mapping of a cache's key and value types to a database table. */
public class JdbcType {
    /** Key class name. */
    private String keyType;
    /** Value class name. */
    private String valType;
    /** Database table. */
    private String dbTbl;
    /** Key fields. */
    private JdbcTypeField[] keyFields = new JdbcTypeField[0];
    /** Value fields. */
    private JdbcTypeField[] valFields = new JdbcTypeField[0];

    /** @return Key type name. */
    public String getKeyType() {
        return keyType;
    }

    /** Sets the key type name. */
    public JdbcType setKeyType(String keyType) {
        this.keyType = keyType;

        return this;
    }

    /** @return Value type name. */
    public String getValueType() {
        return valType;
    }

    /** Sets the value type name. */
    public JdbcType setValueType(String valType) {
        this.valType = valType;

        return this;
    }

    /** @return Database table. */
    public String getDatabaseTable() {
        return dbTbl;
    }

    /** Sets the database table. */
    public JdbcType setDatabaseTable(String dbTbl) {
        this.dbTbl = dbTbl;

        return this;
    }

    /** @return Key fields. */
    public JdbcTypeField[] getKeyFields() {
        return keyFields;
    }

    /** Sets the key fields. */
    public JdbcType setKeyFields(JdbcTypeField... keyFields) {
        // The array is stored as given, so later changes to it show through.
        this.keyFields = keyFields;

        return this;
    }

    /** @return Value fields. */
    public JdbcTypeField[] getValueFields() {
        return valFields;
    }

    /** Sets the value fields. */
    public JdbcType setValueFields(JdbcTypeField... valFields) {
        this.valFields = valFields;

        return this;
    }
}
