// Stand-in for the Paper API.
package org.bukkit;
import static paperstandin.StandInServer.S;
import java.io.File;
public class WorldCreator {
    final String name;
    public WorldCreator(String n) { name = n; }
    /**
     * The world type and structure flag are ignored in this stub, unlike Bukkit.
     */
    public WorldCreator type(WorldType t) { return this; }
    public WorldCreator generateStructures(boolean b) { return this; }
    public World createWorld() {
        for (World w : S.worlds) if (w.getName().equals(name)) return w;
        new File(S.folder, name).mkdirs();
        World w = new World(name);
        S.worlds.add(w);
        return w;
    }
}
