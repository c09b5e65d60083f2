// Stand-in for the Paper API.
package org.bukkit.metadata;
public interface MetadataValue {
    Object value();
    double asDouble();
    boolean asBoolean();
    String asString();
}
