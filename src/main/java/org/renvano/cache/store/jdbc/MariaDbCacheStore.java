package org.renvano.cache.store.jdbc;

import org.apache.ignite.internal.tostring.S;
import org.renvano.cache.store.jdbc.dialect.JdbcDialect;
import org.renvano.cache.store.jdbc.dialect.MariaDbDialect;

/**
 * MariaDB implementation of {@link JdbcCacheStore}.
 *
 * @see JdbcTypesTransformer
 * @see JdbcCacheStore
 * @see JdbcCacheStoreFactory
 */
public class MariaDbCacheStore<K, V> extends JdbcPojoCacheStore<K, V> {
    /**
     * Empty constructor.
     */
    MariaDbCacheStore() {
        // No-op.
    }

    /** {@inheritDoc} */
    @Override protected JdbcDialect resolveDialect() {
        // Whenever the store resolves its own dialect, it uses MariaDbDialect.
        return new MariaDbDialect();
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(MariaDbCacheStore.class, this);
    }
}
