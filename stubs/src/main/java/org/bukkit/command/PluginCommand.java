// Stand-in for the Paper API.
package org.bukkit.command;
import org.bukkit.configuration.ConfigurationSection;
public class PluginCommand extends Command {
    CommandExecutor ex;
    public PluginCommand(String n, ConfigurationSection s) { super(n, s); }
    public void setExecutor(CommandExecutor e) { ex = e; }
    public CommandExecutor getExecutor() { return ex; }
}
