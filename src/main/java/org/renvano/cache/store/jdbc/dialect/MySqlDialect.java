/*
 * Adapts the basic dialect to MySQL: backquoted names, LIMIT paging and an insert that updates the
 * row on a duplicate key.
 */
package org.renvano.cache.store.jdbc.dialect;

import java.util.Collection;
import java.util.stream.Collectors;

/** A dialect compatible with MySQL database. */
public class MySqlDialect extends BasicJdbcDialect {
    /** {@inheritDoc} */
    @Override public String escape(String ident) {
        return '`' + ident + '`';
    }

    /** {@inheritDoc} */
    @Override public String loadCacheRangeQuery(String tbl, Collection<String> keyCols, Collection<String> cols) {
        // LIMIT offset, count takes rows to skip, then rows to take, the same order the store
        // binds.
        return loadCacheQuery(tbl, cols) + " ORDER BY " + String.join(", ", keyCols) + " LIMIT ?, ?";
    }

    /** {@inheritDoc} */
    @Override public String mergeQuery(String tbl, Collection<String> keyCols, Collection<String> valCols) {
        // For person this yields INSERT INTO person (id, name) VALUES (?, ?) ON DUPLICATE KEY
        // UPDATE name = VALUES(name).
        return insertQuery(tbl, keyCols, valCols) + " ON DUPLICATE KEY UPDATE "
            + valCols.stream().map(col -> col + " = VALUES(" + col + ")").collect(Collectors.joining(", "));
    }
}
