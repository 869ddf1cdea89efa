// Stand-in for the cache host's interface, which no registry serves.
package org.apache.ignite.cache;

/** Factory of stores, loaded by the cache host. */
public interface CacheStoreFactory {
    /** @return Store of the key and value classes. */
    <K, V> CacheStore<K, V> create(Class<K> keyCls, Class<V> valCls);
}
