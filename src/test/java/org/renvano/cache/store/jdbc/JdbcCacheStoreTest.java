/*
 * Runs against a live MariaDB database from jdbc.url, each test on a freshly replaced table t with
 * an INT key and one CHAR(8) text column, and builds stores through the factories as a cache host
 * would. The tests cover overwrites, nulls and missing keys, tuples, deletes, sequential and
 * ranged loadCache, the path without merge, quoted keyword columns, fetch size, refused
 * configurations and write retries.
 */
package org.renvano.cache.store.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.sql.DataSource;

import org.apache.ignite.cache.CacheStore;
import org.apache.ignite.lang.IgniteException;
import org.apache.ignite.table.Tuple;
import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;
import org.renvano.cache.store.jdbc.dialect.BasicJdbcDialect;
import org.renvano.cache.store.jdbc.dialect.JdbcDialect;
import org.renvano.cache.store.jdbc.example.CacheStoreExample;
import org.renvano.cache.store.jdbc.example.CacheStoreExample.Person;

/** Tests of the stores, created by the factories as a host does. */
class JdbcCacheStoreTest {
    /** @return The factory, set to a new table with a CHAR(8) column. */
    private static <F extends JdbcCacheStoreFactory> F factory(F f, String col, Class<?> cls) throws SQLException {
        DataSource ds = new MariaDbDataSource(System.getProperty("jdbc.url", "jdbc:mariadb://localhost/test?user=root"));

        try (Connection conn = ds.getConnection()) {
            // CREATE OR REPLACE drops the old rows, so every test starts with an empty table; the
            // column name is backquoted so desc can be used.
            conn.createStatement().execute("CREATE OR REPLACE TABLE t (id INT KEY, `" + col + "` CHAR(8))");
        }

        // Tuple values take Tuple keys; all other values get Integer keys.
        f.setDataSource(ds).setType(CacheStoreExample.type("t", col, cls == Tuple.class ? cls : Integer.class, cls));

        return f;
    }

    /** Writes a row twice and reads the second write. */
    private static void writeTwice(CacheStore<Integer, Person> store) {
        store.write(1, new Person("Ann"));
        store.write(1, new Person("Bob"));

        assertEquals("Bob", store.load(1).name);
    }

    /** A second write replaces the row; a null field and an absent key read null. */
    @Test void readWrite() throws Exception {
        CacheStore<Integer, Person> store = factory(new MariaDbCacheStoreFactory(), "name", Person.class)
            .create(Integer.class, Person.class);

        writeTwice(store);
        store.write(2, new Person(null));

        assertNull(store.load(2).name);
        assertNull(store.load(3));
    }

    /** Tuples are written and read, with the dialect resolved. */
    @Test void tuples() throws Exception {
        CacheStore<Tuple, Tuple> store = factory(new JdbcCacheStoreFactory(), "name", Tuple.class)
            .create(Tuple.class, Tuple.class);

        Tuple key = Tuple.create().set("id", 1);

        store.write(key, Tuple.create().set("name", "Ann"));

        assertEquals("Ann", store.load(key).value("name"));
    }

    /** Deleted keys are gone, the others stay. */
    @Test void delete() throws Exception {
        CacheStore<Integer, Person> store = factory(new MariaDbCacheStoreFactory(), "name", Person.class)
            .create(Integer.class, Person.class);

        store.writeAll(Map.of(1, new Person("a"), 2, new Person("b"), 3, new Person("c")));
        store.delete(1);
        store.deleteAll(List.of(2));

        assertEquals(Set.of(3), store.loadAll(List.of(1, 2, 3)).keySet());
    }

    /** Every row comes once, below the threshold and, in ranges, from it on. */
    @Test void loadCache() throws Exception {
        // With a batch size of 1 each range holds one row.
        MariaDbCacheStoreFactory f = factory(new MariaDbCacheStoreFactory(), "name", Person.class).setBatchSize(1);

        f.create(Integer.class, Person.class).writeAll(Map.of(1, new Person("a"), 2, new Person("b")));

        // With 2 rows, threshold 3 takes the single query and threshold 2 takes two ranged tasks.
        for (int threshold : new int[] {3, 2}) {
            Set<String> rows = new ConcurrentSkipListSet<>();

            // rows.add fails on a repeat, and the concurrent set accepts calls from several tasks.
            f.setParallelLoadCacheMinimumThreshold(threshold).<Integer, Person>create(Integer.class, Person.class)
                .loadCache((k, v) -> assertTrue(rows.add(k + v.name)));

            assertEquals(Set.of("1a", "2b"), rows);
        }
    }

    /** Without merge, a write inserts the row, then updates it. */
    @Test void basicDialect() throws Exception {
        writeTwice(factory(new JdbcCacheStoreFactory(), "name", Person.class).setDialect(new BasicJdbcDialect())
            .create(Integer.class, Person.class));
    }

    /** With identifiers quoted, a column named by a keyword works. */
    @Test void sqlEscapeAll() throws Exception {
        writeTwice(factory(new MariaDbCacheStoreFactory(), "desc", Person.class).setSqlEscapeAll(true)
            .create(Integer.class, Person.class));
    }

    /** The fetch size is kept by the dialect. */
    @Test void fetchSize() {
        assertEquals(10, new MariaDbCacheStoreFactory().setFetchSize(10).getFetchSize());
    }

    /** Wrong types, no data source, a fetch size on another dialect are refused. */
    @Test void configurationErrors() throws Exception {
        MariaDbCacheStoreFactory f = factory(new MariaDbCacheStoreFactory(), "name", Person.class);

        // The type was set for Integer keys and Person values, so Long keys and String values are
        // expected to be refused.
        assertThrows(JdbcCacheStoreConfigurationException.class, () -> f.create(Long.class, Person.class));
        assertThrows(JdbcCacheStoreConfigurationException.class, () -> f.create(Integer.class, String.class));
        assertThrows(JdbcCacheStoreConfigurationException.class,
            () -> f.setDataSource(null).create(Integer.class, Person.class));
        assertThrows(JdbcCacheStoreConfigurationException.class, () -> f.setDialect((JdbcDialect)Proxy
            .newProxyInstance(getClass().getClassLoader(), new Class<?>[] {JdbcDialect.class}, (p, m, a) -> null))
            .setFetchSize(10));
        assertThrows(JdbcCacheStoreConfigurationException.class, () -> f.setDialect(null).setFetchSize(10));
    }

    /** A failing write is tried the maximum attempts, then throws the SQL error. */
    @Test void writeKeepsFailing() throws Exception {
        JdbcCacheStoreFactory f = factory(new MariaDbCacheStoreFactory(), "name", Person.class);
        DataSource ds = f.getDataSource();
        // Counts every call on the wrapped data source; each write attempt makes one getConnection
        // call.
        int[] conns = {0};
        CacheStore<Integer, Person> store = f.setMaximumWriteAttempts(3).setDataSource((DataSource)Proxy
            .newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataSource.class}, (p, m, a) -> {
                conns[0]++;

                return m.invoke(ds, a);
            })).create(Integer.class, Person.class);

        // The 15-character name does not fit CHAR(8); the test expects the SQLException as the
        // cause after three attempts.
        assertInstanceOf(SQLException.class, assertThrows(IgniteException.class,
            () -> store.write(1, new Person("too long a name"))).getCause());
        assertEquals(3, conns[0]);
    }
}
