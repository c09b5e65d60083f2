// Stand-in for the Paper API.
package org.bukkit;
public enum Material {
    AIR, STONE, STONE_BRICKS, GLOWSTONE, CHEST, TRAPPED_CHEST, BARREL, GOLD_NUGGET, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE,
    ENDER_PEARL, TOTEM_OF_UNDYING, NETHERITE_SCRAP, IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD, BOW, IRON_CHESTPLATE,
    DIAMOND_CHESTPLATE, NETHERITE_CHESTPLATE, DIAMOND, EMERALD, BREAD, ARROW, TRIDENT, ELYTRA;
    /**
     * Names of real materials outside this short list give null here.
     */
    public static Material matchMaterial(String n) {
        try {
            return valueOf(n.trim().toUpperCase().replaceFirst("^MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
