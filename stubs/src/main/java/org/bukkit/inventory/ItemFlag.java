// Stand-in for the Paper API.
package org.bukkit.inventory;
public enum ItemFlag { HIDE_ENCHANTS, HIDE_ATTRIBUTES }
