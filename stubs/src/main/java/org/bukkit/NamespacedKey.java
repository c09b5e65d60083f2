// Stand-in for the Paper API.
package org.bukkit;
/**
 * Unlike Bukkit, accepts keys with invalid characters.
 */
public record NamespacedKey(String namespace, String key) {
    public static NamespacedKey minecraft(String k) { return new NamespacedKey("minecraft", k); }
    public String getKey() { return key; }
    public String toString() { return namespace + ":" + key; }
}
