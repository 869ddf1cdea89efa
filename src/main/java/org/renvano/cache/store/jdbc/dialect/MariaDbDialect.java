package org.renvano.cache.store.jdbc.dialect;

/**
 * A dialect compatible with MariaDB database.
 */
public class MariaDbDialect extends MySqlDialect {
    /** Default fetch size. */
    public static final int DFLT_FETCH_SIZE = 1;

    /**
     * Default constructor.
     */
    public MariaDbDialect() {
        // Delegates with DFLT_FETCH_SIZE, which is 1.
        this(DFLT_FETCH_SIZE);
    }

    /**
     * Constructor.
     *
     * @param fetchSize JDBC fetch size flag.
     */
    public MariaDbDialect(int fetchSize) {
        // Assigns the inherited field, overriding any value set by the parent constructors.
        this.fetchSize = fetchSize;
    }
}
