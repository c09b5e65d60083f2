// Stand-in for the Paper API.
package org.bukkit;
import java.util.regex.Pattern;
/**
 * Lacks the MAGIC, STRIKETHROUGH, UNDERLINE and ITALIC constants of Bukkit's enum.
 */
public enum ChatColor {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED,
    LIGHT_PURPLE, YELLOW, WHITE, BOLD, RESET;
    public String toString() { return "§" + (ordinal() < 16 ? Integer.toHexString(ordinal()) : this == BOLD ? "l" : "r"); }
    public static String translateAlternateColorCodes(char c, String s) {
        return Pattern.compile(Pattern.quote("" + c) + "([0-9a-fk-orx])", Pattern.CASE_INSENSITIVE).matcher(s)
                .replaceAll(m -> "§" + m.group(1).toLowerCase());
    }
    public static String stripColor(String s) { return s == null ? null : s.replaceAll("(?i)§[0-9a-fk-orx]", ""); }
}
