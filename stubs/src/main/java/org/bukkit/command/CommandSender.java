// Stand-in for the Paper API.
package org.bukkit.command;
public interface CommandSender {
    void sendMessage(String s);
    boolean hasPermission(String p);
    String getName();
}
