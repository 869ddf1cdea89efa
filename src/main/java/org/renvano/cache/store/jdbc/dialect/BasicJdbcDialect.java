/*
 * Builds standard SQL from column names already escaped or not by the caller. Without a merge
 * statement it returns null, which leaves the store to update and insert. Subclasses override
 * quoting, paging and merge.
 */
package org.renvano.cache.store.jdbc.dialect;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Dialect in standard SQL, without merge. */
public class BasicJdbcDialect implements JdbcDialect {
    /** Fetch size. */
    protected int fetchSize;

    /** @return The columns, each {@code = ?}, joined by the separator. */
    protected static String assign(Collection<String> cols, String sep) {
        // For id and k2 joined by AND, this gives id = ? AND k2 = ?.
        return cols.stream().map(col -> col + " = ?").collect(Collectors.joining(sep));
    }

    /** {@inheritDoc} */
    @Override public String escape(String ident) {
        return '"' + ident + '"';
    }

    /** {@inheritDoc} */
    @Override public String loadQuery(String tbl, Collection<String> keyCols, Collection<String> cols, int keyCnt) {
        // For two keys on person: SELECT id, name FROM person WHERE (id = ?) OR (id = ?); the
        // store's slices always hold at least one key.
        return loadCacheQuery(tbl, cols) + " WHERE "
            + String.join(" OR ", Collections.nCopies(keyCnt, "(" + assign(keyCols, " AND ") + ")"));
    }

    /** {@inheritDoc} */
    @Override public String loadCacheQuery(String tbl, Collection<String> cols) {
        return "SELECT " + String.join(", ", cols) + " FROM " + tbl;
    }

    /** {@inheritDoc} */
    @Override public String loadCacheRangeQuery(String tbl, Collection<String> keyCols, Collection<String> cols) {
        // Rows are ordered by key, so consecutive offsets cover separate rows.
        return loadCacheQuery(tbl, cols) + " ORDER BY " + String.join(", ", keyCols)
            + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
    }

    /** {@inheritDoc} */
    @Override public String insertQuery(String tbl, Collection<String> keyCols, Collection<String> valCols) {
        // Key columns come before value columns, e.g. INSERT INTO person (id, name) VALUES (?, ?).
        return "INSERT INTO " + tbl + " (" + Stream.concat(keyCols.stream(), valCols.stream())
            .collect(Collectors.joining(", ")) + ") VALUES ("
            + String.join(", ", Collections.nCopies(keyCols.size() + valCols.size(), "?")) + ")";
    }

    /** {@inheritDoc} */
    @Override public String updateQuery(String tbl, Collection<String> keyCols, Collection<String> valCols) {
        return "UPDATE " + tbl + " SET " + assign(valCols, ", ") + " WHERE " + assign(keyCols, " AND ");
    }

    /** {@inheritDoc} */
    @Override public String mergeQuery(String tbl, Collection<String> keyCols, Collection<String> valCols) {
        // null tells the store there is no merge.
        return null;
    }

    /** {@inheritDoc} */
    @Override public String removeQuery(String tbl, Collection<String> keyCols) {
        return "DELETE FROM " + tbl + " WHERE " + assign(keyCols, " AND ");
    }

    /** {@inheritDoc} */
    @Override public int getFetchSize() {
        return fetchSize;
    }

    /** Sets the fetch size. */
    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }
}
