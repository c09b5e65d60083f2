// Stand-in for the Paper API.
package org.bukkit.attribute;
public enum Attribute { GENERIC_MAX_HEALTH }
