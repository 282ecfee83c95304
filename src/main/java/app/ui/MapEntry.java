/*
 * A hash-chain entry holding a key, a changeable value, a link to the next entry and the key's
 * precomputed hash. Two entries are equal when their keys match and their values match, each pair
 * either equal or both null. hashCode XORs the key and value hashes, so equal entries hash alike,
 * and toString prints key=value.
 */
package app.ui;

/**
 * 键值对条目
 */
final class MapEntry {

    final Object key;
    Object value;
    MapEntry next;

    final int hash;
    // 每个条目定义
    MapEntry(int h, Object key, Object value, MapEntry next) {
        this.value = value;
        this.next = next;
        this.key = key;
        this.hash = h;
    }

    public final boolean equals(Object o) {
        if (!(o instanceof MapEntry))
            return false;
        MapEntry e = (MapEntry)o;
        Object k1 = this.key;
        Object k2 = e.key;
        if (k1 == k2 || (k1 != null && k1.equals(k2))) {
            Object v1 = this.value;
            Object v2 = e.value;
            if (v1 == v2 || (v1 != null && v1.equals(v2))) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        return (key == null ? 0 : key.hashCode()) ^
               (value == null ? 0 : value.hashCode());
    }

    public final String toString() {
        StringBuffer result = new StringBuffer();
        result.append(this.key).append("=");
        result.append(this.value);
        return result.toString();
    }
}
