// Stand-in for the Paper API.
package org.bukkit.metadata;
import org.bukkit.plugin.Plugin;
public class FixedMetadataValue implements MetadataValue {
    final Object v;
    public FixedMetadataValue(Plugin p, Object v) { this.v = v; }
    public Object value() { return v; }
    /**
     * Strings give 0; Bukkit parses numeric strings.
     */
    public double asDouble() { return v instanceof Number n ? n.doubleValue() : 0; }
    public boolean asBoolean() { return v instanceof Boolean b ? b : v != null && Boolean.parseBoolean(v.toString()); }
    public String asString() { return v == null ? "" : v.toString(); }
}
