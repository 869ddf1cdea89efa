/*
 * Implements a key-value cache store over one database table, leaving how keys and values become
 * columns to subclasses through kindForName, prepareBuilders, buildObject and extractParameter.
 * Setters fill the configuration, validate checks it, and init must then run once before any load,
 * write or delete: it picks the dialect, fixes the column order of the select list and builds
 * every SQL text. Loads, writes and deletes pass through inBatches, which cuts the input into
 * slices of batchSize and runs each slice on its own connection, retrying up to a given number of
 * attempts. Rows come back through read, which builds a key and a value from each one.
 */
package org.renvano.cache.store.jdbc;

import static org.apache.ignite.lang.ErrorGroups.Common.INTERNAL_ERR;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

import javax.sql.DataSource;

import org.apache.ignite.cache.CacheStore;
import org.apache.ignite.lang.IgniteException;
import org.renvano.cache.store.jdbc.dialect.BasicJdbcDialect;
import org.renvano.cache.store.jdbc.dialect.JdbcDialect;
import org.renvano.cache.store.jdbc.dialect.MariaDbDialect;
import org.renvano.cache.store.jdbc.dialect.MySqlDialect;

/** Cache store on a database table; subclasses map rows to keys and values. */
public abstract class JdbcCacheStore<K, V> implements CacheStore<K, V> {
    /** Kind of a key or value type. */
    protected enum TypeKind {
        /** The kinds. */
        BUILT_IN, POJO, TUPLE
    }

    /** Transformer of column values. */
    protected JdbcTypesTransformer transformer;
    /** Data source. */
    private DataSource dataSrc;
    /** Dialect. */
    private JdbcDialect dialect;
    /** Executor of parallel loads. */
    private ExecutorService executor;
    /** Batch size. */
    private int batchSize;
    /** Maximum write attempts. */
    private int maxWrtAttempts;
    /** Parallel load threshold. */
    private int parallelLoadCacheMinThreshold;
    /** Type. */
    private JdbcType type;
    /** Whether all identifiers are quoted. */
    private boolean sqlEscapeAll;
    /** Kinds of the key and value types. */
    private TypeKind keyKind, valKind;
    /** Indexes of the selected columns by name. */
    private final Map<String, Integer> loadColIdxs = new LinkedHashMap<>();
    /** Key and selected columns, as they go into the SQL. */
    private List<String> keyCols, cols;
    /** Table as it goes into the SQL, and the SQL texts. */
    private String tbl, loadCacheQry, loadCacheRangeQry, insertQry, updateQry, mergeQry, removeQry;

    /** Binder of a batch, which runs the statement. */
    private interface SqlBinder<T> {
        /** Binds and runs. */
        void bind(PreparedStatement st, List<T> batch) throws SQLException;
    }

    /** Sets the data source. */
    public void setDataSource(DataSource dataSrc) {
        this.dataSrc = dataSrc;
    }

    /** Sets the dialect. */
    public void setDialect(JdbcDialect dialect) {
        this.dialect = dialect;
    }

    /** Sets the executor. */
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    /** Sets the batch size. */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /** Sets the maximum write attempts. */
    public void setMaximumWriteAttempts(int maxWrtAttempts) {
        this.maxWrtAttempts = maxWrtAttempts;
    }

    /** Sets the parallel load threshold. */
    public void setParallelLoadCacheMinimumThreshold(int parallelLoadCacheMinThreshold) {
        this.parallelLoadCacheMinThreshold = parallelLoadCacheMinThreshold;
    }

    /** Sets the type. */
    public void setType(JdbcType type) {
        this.type = type;
    }

    /** Sets the transformer. */
    public void setTransformer(JdbcTypesTransformer transformer) {
        this.transformer = transformer;
    }

    /** Sets whether all identifiers are quoted. */
    public void setSqlEscapeAll(boolean sqlEscapeAll) {
        this.sqlEscapeAll = sqlEscapeAll;
    }

    /** Checks the configuration. */
    public void validate() {
        // Rejects a missing data source or table, a type without key fields, and a batch size or
        // attempt count below 1; value fields may be empty.
        if (dataSrc == null || type == null || type.getDatabaseTable() == null || type.getKeyFields().length == 0
            || batchSize < 1 || maxWrtAttempts < 1) {
            throw new JdbcCacheStoreConfigurationException("Needs a data source, a type with table and key fields, "
                + "batch size and write attempts of 1 or more");
        }
    }

    /** Resolves dialect and kinds, prepares builders, builds the SQL. */
    public void init() {
        // A dialect set beforehand is kept; otherwise the database is asked, which opens a
        // connection.
        if (dialect == null)
            dialect = resolveDialect();

        // Kinds are fixed once here and then passed to fill and buildObject for every row and
        // parameter.
        keyKind = kindForName(type.getKeyType());
        valKind = kindForName(type.getValueType());

        // Runs before any SQL is built, so a type that cannot be prepared fails init with nothing
        // else set up.
        prepareBuilders(type);

        // Assigns 1-based JDBC column positions, key fields first, then value fields; for the
        // example type this gives id → 1, name → 2.
        for (JdbcTypeField[] fields : List.of(type.getKeyFields(), type.getValueFields())) {
            for (JdbcTypeField f : fields)
                loadColIdxs.put(f.getDatabaseFieldName(), loadColIdxs.size() + 1);
        }

        // The table and columns are stored as they go into the SQL, quoted or not, and the dialect
        // receives them that way.
        tbl = escape(type.getDatabaseTable());
        keyCols = cols(type.getKeyFields());
        // Built from loadColIdxs' key order, so each column's place in the select list is the
        // index that buildObject later reads it from.
        cols = loadColIdxs.keySet().stream().map(this::escape).toList();

        // Only the key and value column lists go into writes; cols, the combined select list, goes
        // into reads.
        List<String> valCols = cols(type.getValueFields());

        // Every SQL text is built once here; only loadQuery is built per call, because its WHERE
        // clause grows with the number of keys.
        loadCacheQry = dialect.loadCacheQuery(tbl, cols);
        loadCacheRangeQry = dialect.loadCacheRangeQuery(tbl, keyCols, cols);
        insertQry = dialect.insertQuery(tbl, keyCols, valCols);
        updateQry = dialect.updateQuery(tbl, keyCols, valCols);
        mergeQry = dialect.mergeQuery(tbl, keyCols, valCols);
        removeQry = dialect.removeQuery(tbl, keyCols);
    }

    /** @return The identifier as it goes into the SQL. */
    private String escape(String ident) {
        // Without sqlEscapeAll names go in raw, so a column named by a keyword such as desc only
        // works with it switched on.
        return sqlEscapeAll ? dialect.escape(ident) : ident;
    }

    /** @return Columns of the fields as they go into the SQL. */
    private List<String> cols(JdbcTypeField[] fields) {
        return List.of(fields).stream().map(f -> escape(f.getDatabaseFieldName())).toList();
    }

    /** @return Dialect chosen by the database's product name. */
    protected JdbcDialect resolveDialect() {
        try (Connection conn = dataSrc.getConnection()) {
            String product = conn.getMetaData().getDatabaseProductName();

            // The product name must match exactly; any other database, for example PostgreSQL,
            // gets BasicJdbcDialect, which has no merge, so writes update and then insert.
            return "MariaDB".equals(product) ? new MariaDbDialect()
                : "MySQL".equals(product) ? new MySqlDialect() : new BasicJdbcDialect();
        }
        catch (SQLException e) {
            throw new JdbcCacheStoreConfigurationException("Failed to resolve dialect", e);
        }
    }

    /** @return Index of the column in the result set. */
    protected int columnIndex(Map<String, Integer> loadColIdxs, String dbName) {
        // Columns of every mapped field were put into loadColIdxs by init, which is why init has
        // to run before any row is read.
        return loadColIdxs.get(dbName);
    }

    /** @return Kind of the type with the given name. */
    protected abstract TypeKind kindForName(String type);

    /** Prepares building and reading the type's objects. */
    protected abstract void prepareBuilders(JdbcType type) throws IgniteException;

    /** @return Object of the type built from the current row. */
    protected abstract <R> R buildObject(String typeName, TypeKind typeKind, JdbcTypeField[] fields,
        Map<String, Integer> loadColIndexes, ResultSet rs) throws IgniteException;

    /** @return Value of the field of the object, maybe {@code null}. */
    protected abstract Object extractParameter(String typeName, TypeKind typeKind, String fieldName, Object obj)
        throws IgniteException;

    /** Binds the key's or value's fields from the index on; returns the next. */
    private int fill(PreparedStatement st, int idx, boolean key, Object obj) throws SQLException {
        // Parameters follow the field order of the type, the same order the dialect used for the
        // placeholders.
        for (JdbcTypeField f : key ? type.getKeyFields() : type.getValueFields()) {
            // For a built-in kind the store returns the object itself for each field, so a
            // single-column key such as Integer 5 binds 5.
            Object val = extractParameter(key ? type.getKeyType() : type.getValueType(), key ? keyKind : valKind,
                f.getJavaFieldName(), obj);

            // setNull needs the column's java.sql.Types code, since a null carries no type of its
            // own.
            if (val == null)
                st.setNull(idx++, f.getDatabaseFieldType());
            else
                st.setObject(idx++, val);
        }

        // The next free index lets calls chain: one key field at index 1 returns 2, where the
        // value starts.
        return idx;
    }

    /** Binds the entry's key, then its value. */
    private void fillRow(PreparedStatement st, Map.Entry<? extends K, ? extends V> e) throws SQLException {
        // Key first, then value, matching the column order of the insert and merge SQL.
        fill(st, fill(st, 1, true, e.getKey()), false, e.getValue());
    }

    /** Runs the query and hands each row to the closure. */
    private void read(PreparedStatement st, BiConsumer<K, V> clo) throws SQLException {
        // BasicJdbcDialect's fetch size defaults to 0, which JDBC treats as no hint.
        st.setFetchSize(dialect.getFetchSize());

        try (ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                // The key is built before the value from the same row; both read by column index,
                // so their order does not matter to the result set.
                clo.accept(buildObject(type.getKeyType(), keyKind, type.getKeyFields(), loadColIdxs, rs),
                    buildObject(type.getValueType(), valKind, type.getValueFields(), loadColIdxs, rs));
            }
        }
    }

    /** Binds each batch to the SQL for its size, up to the attempts. */
    private <T> void inBatches(Collection<T> items, int attempts, IntFunction<String> sql, SqlBinder<T> binder) {
        // Copied to a list so any collection, including a map's entry set, can be cut with
        // subList.
        List<T> list = new ArrayList<>(items);

        // With 5 items and batchSize 2 the slices are [0,2), [2,4) and [4,5); an empty input runs
        // no SQL at all.
        for (int from = 0; from < list.size(); from += batchSize) {
            List<T> batch = list.subList(from, Math.min(from + batchSize, list.size()));

            // Each attempt takes a fresh connection and statement; the whole slice is bound and
            // run again from the start.
            for (int attempt = 1; ; attempt++) {
                // The SQL is chosen by the slice's size, so the last, shorter slice of a load gets
                // a WHERE with fewer key conditions.
                try (Connection conn = dataSrc.getConnection();
                    PreparedStatement st = conn.prepareStatement(sql.apply(batch.size()))) {
                    // Only SQLException is retried; an IgniteException from the subclass hooks
                    // leaves at once.
                    binder.bind(st, batch);

                    break;
                }
                catch (SQLException e) {
                    // With 3 attempts the first two failures are dropped and the third is thrown,
                    // with the SQLException as its cause.
                    if (attempt >= attempts)
                        throw new IgniteException(INTERNAL_ERR, e.getMessage(), e);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override public V load(K key) {
        // A key with no row gives an empty map and so null; List.of rejects a null key with
        // NullPointerException.
        return loadAll(List.of(key)).values().stream().findFirst().orElse(null);
    }

    /** {@inheritDoc} */
    @Override public Map<K, V> loadAll(Collection<? extends K> keys) {
        // Keys without a row are simply absent from the result; loads get one attempt only.
        Map<K, V> res = new LinkedHashMap<>();

        // Every key in the slice binds its fields in turn, filling the repeated key conditions of
        // the WHERE clause from left to right.
        inBatches(keys, 1, n -> dialect.loadQuery(tbl, keyCols, cols, n), (st, batch) -> {
            int idx = 1;

            for (K key : batch)
                idx = fill(st, idx, true, key);

            read(st, res::put);
        });

        return res;
    }

    /** {@inheritDoc} */
    @Override public void loadCache(BiConsumer<K, V> clo) {
        try (Connection conn = dataSrc.getConnection()) {
            // The row count decides between one sequential query and parallel ranges.
            ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM " + tbl);
            long cnt = rs.next() ? rs.getLong(1) : 0;

            // With a threshold of 3 and 2 rows, one query on this connection reads everything.
            if (cnt < parallelLoadCacheMinThreshold) {
                read(conn.prepareStatement(loadCacheQry), clo);

                return;
            }

            // Each range task opens its own connection, so ranges run in parallel on the executor.
            List<Callable<Object>> ranges = new ArrayList<>();

            // With 5 rows and batchSize 2, offsets 0, 2 and 4 make three tasks; the last returns
            // one row.
            for (long off = 0; off < cnt; off += batchSize) {
                // A copy is needed because the lambda can only capture an effectively final
                // variable.
                long skip = off;

                ranges.add(() -> {
                    try (Connection c = dataSrc.getConnection();
                        PreparedStatement st = c.prepareStatement(loadCacheRangeQry)) {
                        // Both dialects take rows to skip first and rows to take second.
                        st.setLong(1, skip);
                        st.setInt(2, batchSize);
                        read(st, clo);
                    }

                    return null;
                });
            }

            // invokeAll waits for every task; get rethrows a task's failure as ExecutionException,
            // turned into an IgniteException below. The closure may run on several threads at
            // once.
            for (Future<Object> fut : executor.invokeAll(ranges))
                fut.get();
        }
        catch (SQLException | ExecutionException | InterruptedException e) {
            throw new IgniteException(INTERNAL_ERR, "Load failed: " + e.getMessage(), e);
        }
    }

    /** {@inheritDoc} */
    @Override public void write(K key, V val) {
        writeAll(Collections.singletonMap(key, val));
    }

    /** {@inheritDoc} */
    @Override public void writeAll(Map<? extends K, ? extends V> entries) {
        // The SQL does not depend on the slice size; a dialect with a merge uses it, otherwise
        // each row is updated and inserted if it was missing.
        inBatches(entries.entrySet(), maxWrtAttempts, n -> mergeQry != null ? mergeQry : updateQry, (st, batch) -> {
            for (Map.Entry<? extends K, ? extends V> e : batch) {
                // Merge binds key then value and collects the rows, run together by executeBatch
                // at the end.
                if (mergeQry != null) {
                    fillRow(st, e);
                    st.addBatch();

                    continue;
                }

                // The update SQL is SET value columns WHERE key columns, so the value binds from 1
                // and the key after it.
                fill(st, fill(st, 1, false, e.getValue()), true, e.getKey());

                // Zero updated rows means the key is absent, so the row is inserted on the same
                // connection.
                if (st.executeUpdate() == 0) {
                    try (PreparedStatement ins = st.getConnection().prepareStatement(insertQry)) {
                        fillRow(ins, e);
                        ins.executeUpdate();
                    }
                }
            }

            // Only the merge path has added rows to the batch.
            st.executeBatch();
        });
    }

    /** {@inheritDoc} */
    @Override public void delete(K key) {
        deleteAll(List.of(key));
    }

    /** {@inheritDoc} */
    @Override public void deleteAll(Collection<? extends K> keys) {
        // Deletes get one attempt; every key binds from index 1 and goes into one batch per slice.
        inBatches(keys, 1, n -> removeQry, (st, batch) -> {
            for (K key : batch) {
                fill(st, 1, true, key);
                st.addBatch();
            }

            st.executeBatch();
        });
    }
}
