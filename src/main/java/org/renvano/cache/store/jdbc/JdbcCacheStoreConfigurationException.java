/*
 * Marks a store configuration as wrong. It carries Ignite's illegal-argument error code, and since
 * it is an IgniteException, a caller catching that also catches it.
 */
package org.renvano.cache.store.jdbc;

import static org.apache.ignite.lang.ErrorGroups.Common.ILLEGAL_ARGUMENT_ERR;

import org.apache.ignite.lang.IgniteException;

/** Thrown when a cache store is configured wrongly. */
public class JdbcCacheStoreConfigurationException extends IgniteException {
    /** Creates the exception. */
    public JdbcCacheStoreConfigurationException(String msg) {
        super(ILLEGAL_ARGUMENT_ERR, msg);
    }

    /** Creates the exception with a cause. */
    public JdbcCacheStoreConfigurationException(String msg, Throwable cause) {
        super(ILLEGAL_ARGUMENT_ERR, msg, cause);
    }
}
