package org.renvano.cache.store.jdbc;

import java.util.concurrent.ExecutorService;

import javax.sql.DataSource;

import org.apache.ignite.internal.tostring.S;
import org.apache.ignite.table.Tuple;
import org.renvano.cache.store.jdbc.dialect.BasicJdbcDialect;
import org.renvano.cache.store.jdbc.dialect.JdbcDialect;
import org.renvano.cache.store.jdbc.dialect.MariaDbDialect;

/**
 * Factory for {@link MariaDbCacheStore} instances, will produce {@link JdbcTupleCacheStore}
 * instances for {@link Tuple} typing. Uses {@link MariaDbDialect} by default.
 *
 * @see JdbcType
 * @see JdbcTypesTransformer
 * @see JdbcTypesDefaultTransformer
 * @see MariaDbCacheStore
 */
public class MariaDbCacheStoreFactory extends JdbcCacheStoreFactory {
    /** Constructor. */
    public MariaDbCacheStoreFactory() {
        // A MariaDbDialect is installed up front, so the fetch size accessors work without calling
        // setDialect.
        super.setDialect(new MariaDbDialect());
    }

    /**
     * @return FETCH_SIZE that will be set for each query result set.
     */
    public int getFetchSize() {
        // Reads from whatever dialect is installed now. After setDialect(null), this throws
        // NullPointerException.
        return getDialect().getFetchSize();
    }

    /**
     * Sets FETCH_SIZE that will be set for each query execution.
     * Only supported when the installed dialect is a {@link BasicJdbcDialect}.
     *
     * @param fetchSize JDBC fetch size flag.
     * @return {@code This} for chaining.
     */
    public MariaDbCacheStoreFactory setFetchSize(int fetchSize) {
        JdbcDialect dialect = getDialect();

        // Only BasicJdbcDialect exposes a fetch size setter. Other dialects are rejected instead
        // of silently ignoring the value.
        if (!(dialect instanceof BasicJdbcDialect))
            throw new JdbcCacheStoreConfigurationException("Fetch size is not configurable on the installed dialect: "
                + (dialect == null ? null : dialect.getClass().getName()));
        else {
            ((BasicJdbcDialect)dialect).setFetchSize(fetchSize);

            // The fetch size is stored on the dialect, so a later setDialect discards it.
            return this;
        }
    }

    /** {@inheritDoc} */
    @Override public MariaDbCacheStoreFactory setDataSource(DataSource dataSrc) {
        // Delegates unchanged; the override only narrows the return type so chained calls keep the
        // MariaDB factory type.
        super.setDataSource(dataSrc);

        return this;
    }

    /** {@inheritDoc} */
    @Override
    protected <K, V> JdbcCacheStore<K, V> createStore(Class<K> keyCls, Class<V> valCls) {
        if (keyCls.equals(Tuple.class) && valCls.equals(Tuple.class)) {
            // Tuple stores come from the base factory, so MariaDB settings reach them only through
            // the factory's dialect.
            return super.createStore(keyCls, valCls);
        } else {
            // POJO key and value classes get the MariaDB-specific store.
            return new MariaDbCacheStore<>();
        }
    }

    /** {@inheritDoc} */
    @Override public MariaDbCacheStoreFactory setExecutor(ExecutorService executor) {
        // Like the other setter overrides, this only narrows the return type for chaining.
        super.setExecutor(executor);

        return this;
    }

    /** {@inheritDoc} */
    @Override public MariaDbCacheStoreFactory setBatchSize(int batchSize) {
        super.setBatchSize(batchSize);

        return this;
    }

    /** {@inheritDoc} */
    @Override public MariaDbCacheStoreFactory setDialect(JdbcDialect dialect) {
        super.setDialect(dialect);

        return this;
    }

    /** {@inheritDoc} */
    @Override public MariaDbCacheStoreFactory setMaximumWriteAttempts(int maxWrtAttempts) {
        super.setMaximumWriteAttempts(maxWrtAttempts);

        return this;
    }

    /** {@inheritDoc} */
    @Override public MariaDbCacheStoreFactory setParallelLoadCacheMinimumThreshold(int parallelLoadCacheMinThreshold) {
        super.setParallelLoadCacheMinimumThreshold(parallelLoadCacheMinThreshold);

        return this;

    }

    /** {@inheritDoc} */
    @Override public MariaDbCacheStoreFactory setType(JdbcType type) {
        super.setType(type);

        return this;
    }

    /** {@inheritDoc} */
    @Override public MariaDbCacheStoreFactory setTransformer(JdbcTypesTransformer transformer) {
        super.setTransformer(transformer);

        return this;
    }

    /** {@inheritDoc} */
    @Override public MariaDbCacheStoreFactory setSqlEscapeAll(boolean sqlEscapeAll) {
        super.setSqlEscapeAll(sqlEscapeAll);

        return this;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(MariaDbCacheStoreFactory.class, this);
    }
}
