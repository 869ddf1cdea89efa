/*
 * Runs a store end to end against a MariaDB table: it makes sure the person table exists, builds a
 * store from the MariaDB factory with a type that maps column id to the key and one text column to
 * Person.name, then writes the arguments, prints every row through loadCache, and loads, deletes
 * and reloads the first key. The static type helper is also what the tests use to map their own
 * table.
 */
package org.renvano.cache.store.jdbc.example;

import java.sql.Connection;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ignite.cache.CacheStore;
import org.mariadb.jdbc.MariaDbDataSource;
import org.renvano.cache.store.jdbc.JdbcType;
import org.renvano.cache.store.jdbc.JdbcTypeField;
import org.renvano.cache.store.jdbc.MariaDbCacheStoreFactory;

/** Does a cache host's part: creates a store from the factory and calls it. */
public class CacheStoreExample {
    /** Value POJO. */
    public static class Person {
        /** Name. */
        public String name;

        /** Empty constructor. */
        public Person() {
        }

        /** Named person. */
        public Person(String name) {
            this.name = name;
        }
    }

    /** @return Type of a table with an INT key {@code id} and a name column. */
    public static JdbcType type(String tbl, String col, Class<?> keyCls, Class<?> valCls) {
        // The key field id is read as Integer and the value column as String into the Java field
        // name; with col = name, the row (1, Ann) becomes key 1 and a Person named Ann.
        return new JdbcType().setKeyType(keyCls.getName()).setValueType(valCls.getName()).setDatabaseTable(tbl)
            .setKeyFields(new JdbcTypeField(Types.INTEGER, "id", Integer.class, "id"))
            .setValueFields(new JdbcTypeField(Types.VARCHAR, col, String.class, "name"));
    }

    /** Writes the key=name arguments, prints the table, loads and deletes the first key. */
    public static void main(String[] args) throws Exception {
        // The URL comes from the jdbc.url system property, else a local test database as root.
        DataSource ds = new MariaDbDataSource(System.getProperty("jdbc.url", "jdbc:mariadb://localhost/test?user=root"));

        try (Connection conn = ds.getConnection()) {
            conn.createStatement().execute("CREATE TABLE IF NOT EXISTS person (id INT KEY, name VARCHAR(64))");
        }

        CacheStore<Integer, Person> store = new MariaDbCacheStoreFactory().setDataSource(ds)
            .setType(type("person", "name", Integer.class, Person.class)).create(Integer.class, Person.class);
        Map<Integer, Person> entries = new LinkedHashMap<>();

        // Each argument must look like 3=Ann: without '=' index 1 is out of bounds, and a
        // non-numeric key fails in Integer.valueOf. LinkedHashMap keeps argument order, so the
        // first argument's key is the one deleted below.
        for (String arg : args)
            entries.put(Integer.valueOf(arg.split("=")[0]), new Person(arg.split("=")[1]));

        store.writeAll(entries);
        store.loadCache((key, val) -> System.out.println(key + "=" + val.name));

        // Needs at least one argument; with none, next() on the empty key set throws.
        Integer first = entries.keySet().iterator().next();

        System.out.println("loaded: " + store.load(first).name);
        store.delete(first);
        // The row is gone, so load returns null and this prints deleted: null.
        System.out.println("deleted: " + store.load(first));
    }
}
