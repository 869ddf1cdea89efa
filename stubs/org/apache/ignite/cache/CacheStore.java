// Stand-in for the cache host's interface, which no registry serves.
package org.apache.ignite.cache;

import java.util.Collection;
import java.util.Map;
import java.util.function.BiConsumer;

/** Store under a cache. */
public interface CacheStore<K, V> {
    /** @return Value of the key, or {@code null}. */
    V load(K key);

    /** @return Values of the keys that are present. */
    Map<K, V> loadAll(Collection<? extends K> keys);

    /** Hands every entry to the closure. */
    void loadCache(BiConsumer<K, V> clo);

    /** Writes the entry. */
    void write(K key, V val);

    /** Writes the entries. */
    void writeAll(Map<? extends K, ? extends V> entries);

    /** Deletes the key's entry. */
    void delete(K key);

    /** Deletes the keys' entries. */
    void deleteAll(Collection<? extends K> keys);
}
