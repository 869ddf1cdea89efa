package org.renvano.cache.store.jdbc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

import javax.sql.DataSource;

import org.apache.ignite.cache.CacheStore;
import org.apache.ignite.cache.CacheStoreFactory;
import org.apache.ignite.internal.lang.IgniteStringFormatter;
import org.apache.ignite.internal.tostring.S;
import org.apache.ignite.table.Tuple;
import org.renvano.cache.store.jdbc.dialect.JdbcDialect;

/**
 * Factory of JDBC cache stores.
 * <p>
 * Creates a {@link JdbcTupleCacheStore} when both key and value classes are {@link Tuple}, and a
 * {@link JdbcPojoCacheStore} otherwise. The created store is configured with the settings of this factory,
 * validated and initialized.
 *
 * @see CacheStore
 * @see CacheStoreFactory
 * @see JdbcTypesTransformer
 * @see JdbcCacheStore
 */
public class JdbcCacheStoreFactory implements CacheStoreFactory {
    /** Default value for write attempts. */
    public static final int DFLT_WRITE_ATTEMPTS = 2;
    /** Default size for batch. */
    public static final int DFLT_BATCH_SIZE = 512;
    /**
     * Default minimum threshold after which loading will be performed in parallel.
     */
    public static final int DFLT_PARALLEL_LOAD_CACHE_MINIMUM_THRESHOLD = 512;
    /** Batch size inside store. */
    private int batchSize = DFLT_BATCH_SIZE;
    /** Dialect that reflects the specifics of the database. */
    private JdbcDialect dialect;
    /** Executor service. */
    private ExecutorService executor = ForkJoinPool.commonPool();
    /** Maximum write attempts in case of database error. */
    private int maxWrtAttempts = DFLT_WRITE_ATTEMPTS;
    /** Minimum threshold after which loading will be performed in parallel. */
    private int parallelLoadCacheMinThreshold = DFLT_PARALLEL_LOAD_CACHE_MINIMUM_THRESHOLD;
    /**
     * Transformer transforms values received from database to user object and vice versa.
     */
    private JdbcTypesTransformer transformer = JdbcTypesDefaultTransformer.INSTANCE;
    /** Type. */
    private JdbcType type;
    /** Data source. */
    private DataSource dataSrc;
    /** Indicates whether all identifiers will be quoted. */
    private boolean sqlEscapeAll;

    /** {@inheritDoc} */
    @Override
    public <K, V> CacheStore<K, V> create(Class<K> keyCls, Class<V> valCls) {
        // setType must be called before create; with no type this line throws
        // NullPointerException. Names come from Class.getName(), so a nested class must be
        // registered under its binary name, e.g. "Outer$Inner".
        if (!type.getKeyType().equals(keyCls.getName())) {
            throw new JdbcCacheStoreConfigurationException(IgniteStringFormatter.format("Failed to initialize cache store due to key type mismatch: [jdbcKeyType={}, providedKeyType={}].", type.getKeyType(), keyCls.getName()));
        }

        // The value class is checked the same way. Both checks run before any store is built, so a
        // mismatch fails before anything is created.
        if (!type.getValueType().equals(valCls.getName())) {
            throw new JdbcCacheStoreConfigurationException(IgniteStringFormatter.format("Failed to initialize cache store due to value type mismatch: [jdbcValueType={}, providedValueType={}].", type.getValueType(), valCls.getName()));
        }

        // Subclasses choose the concrete store by overriding createStore; the settings below apply
        // to whichever store is returned.
        JdbcCacheStore<K, V> store = createStore(keyCls, valCls);

        // Every factory setting is passed on before validate, so validation sees the complete
        // configuration, defaults included.
        store.setExecutor(executor);
        store.setBatchSize(batchSize);
        store.setDialect(dialect);
        store.setMaximumWriteAttempts(maxWrtAttempts);
        store.setParallelLoadCacheMinimumThreshold(parallelLoadCacheMinThreshold);
        store.setType(type);
        store.setTransformer(transformer);
        store.setSqlEscapeAll(sqlEscapeAll);
        store.setDataSource(dataSrc);

        // Validation must precede init, so a misconfigured store fails here instead of partway
        // through initialization.
        store.validate();

        // Init runs last and only on a validated store; the store is returned only if both steps
        // complete without throwing.
        store.init();
        
        return store;
    }

    /**
     * Creates a cache store instance for the given key and value classes.
     * 
     * @return generated cache store instance.
     */
    protected <K, V> JdbcCacheStore<K, V> createStore(Class<K> keyCls, Class<V> valCls) {
        // Both classes must be exactly Tuple. A Tuple key with a POJO value, or the reverse, gets
        // the POJO store.
        if (keyCls.equals(Tuple.class) && valCls.equals(Tuple.class)) {
            // The unchecked cast holds because K and V are both Tuple on this branch.
            return (JdbcCacheStore<K, V>)new JdbcTupleCacheStore();
        } else {
            return new JdbcPojoCacheStore<>();
        }
    }

    /**
     * @return Executor service.
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * @param executor Executor service.
     * @return {@code this} for chaining.
     */
    public JdbcCacheStoreFactory setExecutor(ExecutorService executor) {
        this.executor = executor;
        
        return this;
    }

    /**
     * @return Data source.
     */
    public DataSource getDataSource() {
        return dataSrc;
    }

    /**
     * @param dataSrc The dataSrc to set.
     * @return {@code This} for chaining.
     */
    public JdbcCacheStoreFactory setDataSource(DataSource dataSrc) {
        this.dataSrc = dataSrc;
        
        return this;
    }

    /**
     * Gets single batch size for load and put operations.
     *
     * @return Batch size for load and put operations.
     */
    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Sets single batch size for load and put operations.
     *
     * @param batchSize Batch size for load and put operations.
     * @return {@code this} for chaining.
     */
    public JdbcCacheStoreFactory setBatchSize(int batchSize) {
        // The value is passed to each store unchanged in create; the default is DFLT_BATCH_SIZE
        // (512).
        this.batchSize = batchSize;
        
        return this;
    }

    /**
     * @return Dialect that reflects the specifics of the database.
     */
    public JdbcDialect getDialect() {
        return dialect;
    }

    /**
     * @param dialect Dialect that reflects the specifics of the database.
     * @return {@code This} for chaining.
     */
    public JdbcCacheStoreFactory setDialect(JdbcDialect dialect) {
        this.dialect = dialect;
        
        return this;
    }
    
    /**
     * Gets maximum batch write attempts in case of database error before fail.
     *
     * @return Maximum attempts for batch write.
     */
    public int getMaximumWriteAttempts() {
        return maxWrtAttempts;
    }

    /**
     * Sets maximum batch write attempts in case of database error before fail.
     *
     * @param maxWrtAttempts Maximum batch write attempts.
     * @return {@code this} for chaining.
     */
    public JdbcCacheStoreFactory setMaximumWriteAttempts(int maxWrtAttempts) {
        // The default is DFLT_WRITE_ATTEMPTS (2). It is forwarded to each store as is.
        this.maxWrtAttempts = maxWrtAttempts;
        
        return this;
    }
    
    /**
     * Gets minimum threshold after which loading will be performed in parallel.
     *
     * @return Parallel load cache minimum threshold. Default is {@link #DFLT_PARALLEL_LOAD_CACHE_MINIMUM_THRESHOLD}.
     */
    public int getParallelLoadCacheMinimumThreshold() {
        return parallelLoadCacheMinThreshold;
    }

    /**
     * Sets parallel load cache minimum threshold.
     *
     * @param parallelLoadCacheMinThreshold Parallel load cache minimum threshold.
     * @see #getParallelLoadCacheMinimumThreshold()
     * @return {@code this} for chaining.
     */
    public JdbcCacheStoreFactory setParallelLoadCacheMinimumThreshold(int parallelLoadCacheMinThreshold) {
        this.parallelLoadCacheMinThreshold = parallelLoadCacheMinThreshold;
        
        return this;
    }

    /**
     * Gets JDBC types' metadata wrapper.
     *
     * @return Types' metadata wrapper.
     */
    public JdbcType getType() {
        return type;
    }

    /**
     * Sets types metadata wrapper.
     *
     * @param type JDBC types metadata wrapper.
     * @return {@code this} for chaining.
     */
    public JdbcCacheStoreFactory setType(JdbcType type) {
        // Required before create, whose key and value checks read this type.
        this.type = type;
        
        return this;
    }

    /**
     * Gets transformer which transforms values received from database to user object and vice versa.
     *
     * @return Transformer implementation.
     */
    public JdbcTypesTransformer getTransformer() {
        return transformer;
    }

    /**
     * Sets transformer which transforms values received from database to user object and vice versa.
     *
     * @param transformer Transformer implementation.
     * @return {@code this} for chaining.
     */
    public JdbcCacheStoreFactory setTransformer(JdbcTypesTransformer transformer) {
        this.transformer = transformer;
        
        return this;
    }

    /**
     * @return {@code true} If all identifiers will be quoted.
     */
    public boolean isSqlEscapeAll() {
        return sqlEscapeAll;
    }

    /**
     * Sets whether all identifiers will be quoted.
     *
     * @param sqlEscapeAll {@code true} If all identifiers will be quoted.
     * @return {@code this} for chaining.
     */
    public JdbcCacheStoreFactory setSqlEscapeAll(boolean sqlEscapeAll) {
        this.sqlEscapeAll = sqlEscapeAll;
        
        return this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(JdbcCacheStoreFactory.class, this);
    }
}
