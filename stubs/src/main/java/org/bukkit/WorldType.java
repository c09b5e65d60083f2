// Stand-in for the Paper API.
package org.bukkit;
public enum WorldType { NORMAL }
