package org.renvano.cache.store.jdbc.dialect;

import java.util.Collection;

/** Quoting and SQL of a database; names come as they go into the SQL. */
public interface JdbcDialect {
    /** @return The identifier quoted. */
    String escape(String ident);

    /** @return Select of the rows of a number of keys. */
    String loadQuery(String tbl, Collection<String> keyCols, Collection<String> cols, int keyCnt);

    /** @return Select of every row. */
    String loadCacheQuery(String tbl, Collection<String> cols);

    /** @return Select of a range by key; parameters: rows to skip, rows to take. */
    String loadCacheRangeQuery(String tbl, Collection<String> keyCols, Collection<String> cols);

    /** @return Insert of the key, then the value columns. */
    String insertQuery(String tbl, Collection<String> keyCols, Collection<String> valCols);

    /** @return Update of the value columns by key. */
    String updateQuery(String tbl, Collection<String> keyCols, Collection<String> valCols);

    /** @return Merge of the key, then the value columns, or {@code null}. */
    String mergeQuery(String tbl, Collection<String> keyCols, Collection<String> valCols);

    /** @return Delete by key. */
    String removeQuery(String tbl, Collection<String> keyCols);

    /** @return Fetch size of each query. */
    int getFetchSize();
}
