// Stand-in for the Paper server: loads plug-ins, ticks, fires events, runs console lines.
package paperstandin;
import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.*;
import org.bukkit.*;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.command.*;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.*;
public class StandInServer implements Server, PluginManager, BukkitScheduler, CommandSender {
    public static StandInServer S;
    public final File folder;
    public final List<World> worlds = new CopyOnWriteArrayList<>();
    public final List<Entity> entities = new CopyOnWriteArrayList<>();
    public final Map<World, Map<String, Block>> blocks = new ConcurrentHashMap<>();
    public volatile long ticks;
    public ConfigurationSection desc;
    public ClassLoader loader;
    final List<JavaPlugin> plugins = new ArrayList<>();
    final List<H> handlers = new CopyOnWriteArrayList<>();
    final List<Task> tasks = new ArrayList<>();
    final ExecutorService async = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "async");
        t.setDaemon(true);
        return t;
    });
    final AtomicInteger pending = new AtomicInteger();
    int ids;
    volatile boolean running = true;
    static {
        // CompletableFuture's async work then runs in the common pool, which awaitAsync watches.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "4");
    }
    StandInServer(File f) { folder = f; }
    public static StandInServer start(File folder) {
        S = new StandInServer(folder);
        new WorldCreator("world").createWorld();
        return S;
    }
    public JavaPlugin enablePlugin(ClassLoader l) {
        try (Reader r = new InputStreamReader(l.getResourceAsStream("plugin.yml"), "UTF-8")) {
            desc = YamlConfiguration.loadConfiguration(r);
            loader = l;
            JavaPlugin p = (JavaPlugin) Class.forName(desc.getString("main"), true, l).getDeclaredConstructor().newInstance();
            plugins.add(p);
            p.onEnable();
            return p;
        } catch (Exception e) {
            throw new IllegalStateException("Could not enable the plug-in", e);
        }
    }
    public Player join(String name) {
        Player p = new Player(name, worlds.get(0).getSpawnLocation());
        entities.add(p);
        callEvent(new PlayerJoinEvent(p));
        return p;
    }
    public void stop() {
        running = false;
        // Plug-ins are disabled here in the order they were loaded, whereas Paper disables them in
        // reverse order.
        for (JavaPlugin p : plugins) {
            try {
                p.onDisable();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        plugins.clear();
        synchronized (this) { tasks.clear(); }
        async.shutdown();
        try {
            async.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {}
    }
    public PluginManager getPluginManager() { return this; }
    public void sendMessage(String s) { System.out.println("[CONSOLE] " + ChatColor.stripColor(s)); }
    public boolean hasPermission(String p) { return true; }
    public String getName() { return "CONSOLE"; }
    record H(Listener l, Method m, EventHandler a) {}
    /**
     * The plug-in argument is ignored, so listeners can be registered before the plug-in is
     * enabled, whereas Paper rejects registration from a disabled plug-in.
     */
    public void registerEvents(Listener l, Plugin p) {
        Set<Method> ms = new LinkedHashSet<>(List.of(l.getClass().getMethods()));
        ms.addAll(List.of(l.getClass().getDeclaredMethods()));
        for (Method m : ms) {
            EventHandler a = m.getAnnotation(EventHandler.class);
            // A handler with a wrong signature is skipped silently here, whereas Paper logs an
            // error for it.
            if (a != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new H(l, m, a));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.a.priority()));
    }
    public void callEvent(Event e) {
        for (H h : handlers) {
            // Matching uses instanceof, so a handler for an abstract type such as PlayerEvent
            // receives every subtype, whereas Paper refuses to register handlers for event types
            // that have no handler list.
            if (!h.m.getParameterTypes()[0].isInstance(e) || h.a.ignoreCancelled() && e instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.m.invoke(h.l, e);
            } catch (Exception x) {
                Throwable t = x.getCause() == null ? x : x.getCause();
                System.out.println("Could not pass " + e.getClass().getSimpleName() + " to " + h.l.getClass().getName() + ": " + t);
                t.printStackTrace();
            }
        }
    }
    public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equals(name)) return p;
        return null;
    }
    class Task implements BukkitTask {
        final int id = ++ids;
        final Runnable r;
        long due, period;
        volatile boolean c;
        Task(Runnable r, long due, long period) { this.r = r; this.due = due; this.period = period; }
        public int getTaskId() { return id; }
        public void cancel() { c = true; }
        public boolean isCancelled() { return c; }
    }
    synchronized Task add(Runnable r, long delay, long period) {
        Task t = new Task(r, ticks + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }
    public int scheduleSyncRepeatingTask(Plugin p, Runnable r, long d, long per) { return runTaskTimer(p, r, d, per).getTaskId(); }
    public synchronized void cancelTask(int id) { for (Task t : tasks) if (t.id == id) t.c = true; }
    /**
     * The plug-in argument is ignored here, whereas Paper rejects tasks from a null or disabled
     * plug-in.
     */
    public BukkitTask runTask(Plugin p, Runnable r) { return add(r, 0, 0); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long d) { return add(r, d, 0); }
    /**
     * A negative period also repeats every tick here, whereas Paper runs such a task once.
     */
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long d, long per) { return add(r, d, Math.max(1, per)); }
    /**
     * Async tasks run one at a time on a single thread and never enter the task list. As a result,
     * cancelTask cannot find them, and an async task that waits on a later one blocks for good.
     * Paper runs them on a pool and lets cancelTask reach them.
     */
    public synchronized BukkitTask runTaskAsynchronously(Plugin p, Runnable r) {
        Task t = new Task(r, 0, 0);
        pending.incrementAndGet();
        async.execute(() -> {
            try {
                if (!t.c) r.run();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                pending.decrementAndGet();
            }
        });
        return t;
    }
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            List<Task> due;
            synchronized (this) {
                ticks++;
                tasks.removeIf(t -> t.c);
                due = tasks.stream().filter(t -> t.due <= ticks).sorted(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id)).toList();
            }
            for (Task t : due) {
                if (t.c) continue;
                if (t.period > 0) t.due = ticks + t.period; else t.c = true;
                try {
                    t.r.run();
                } catch (Throwable e) {
                    System.out.println("Task #" + t.id + " failed: " + e);
                    e.printStackTrace();
                }
            }
        }
    }
    public void awaitAsync() {
        do {
            while (pending.get() > 0) LockSupport.parkNanos(100000);
        } while (!ForkJoinPool.commonPool().awaitQuiescence(1, TimeUnit.MINUTES) || pending.get() > 0);
    }
    void step() {
        long t = System.nanoTime();
        tick(1);
        LockSupport.parkNanos(50000000 - (System.nanoTime() - t));
    }
    static Player player(String n) {
        Player p = Bukkit.getPlayerExact(n);
        if (p == null) throw new IllegalArgumentException("No player " + n);
        return p;
    }
    void command(CommandSender s, String line) {
        String[] w = line.trim().split(" +");
        PluginCommand c = null;
        for (JavaPlugin p : plugins) if (c == null) c = p.getCommand(w[0]);
        if (c == null) s.sendMessage("Unknown command.");
        else if (c.getPermission() != null && !s.hasPermission(c.getPermission())) s.sendMessage("You do not have permission to use this command.");
        else if ((c.getExecutor() == null || !c.getExecutor().onCommand(s, c, w[0], Arrays.copyOfRange(w, 1, w.length))) && !c.getUsage().isEmpty())
            s.sendMessage(c.getUsage().replace("<command>", w[0]));
    }
    public void dispatch(String line) {
        String[] w = line.trim().split(" +");
        try {
            if (w[0].startsWith("/")) command(this, line.trim().substring(1));
            else if (w.length > 1 && w[1].startsWith("/")) command(player(w[0]), line.trim().substring(w[0].length()).trim().substring(1));
            else {
                Player p = w[0].matches("quit|op|attack|damage|heal|move|click|slot|look") ? player(w[1]) : null;
                Location at = w.length > 4 ? new Location(p.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])) : null;
                switch (w[0]) {
                    case "join" -> join(w[1]);
                    case "quit" -> {
                        callEvent(new PlayerQuitEvent(p));
                        entities.remove(p);
                    }
                    case "op" -> p.setOp(true);
                    case "attack" -> {
                        LivingEntity t = Bukkit.getPlayerExact(w[2]);
                        if (t == null) {
                            EntityType type = EntityType.valueOf(w[2].toUpperCase());
                            t = p.getWorld().getLivingEntities().stream().filter(e -> e.getType() == type && e != p)
                                    .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(p.getLocation()))).orElseThrow(() -> new IllegalArgumentException("No " + type + " in " + p.getWorld().getName()));
                        }
                        t.damage(Double.parseDouble(w[3]), p);
                    }
                    case "damage" -> p.damage(Double.parseDouble(w[2]));
                    case "heal" -> {
                        EntityRegainHealthEvent e = new EntityRegainHealthEvent(p, Double.parseDouble(w[2]));
                        callEvent(e);
                        if (!e.isCancelled()) p.setHealth(Math.min(p.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(), p.getHealth() + e.getAmount()));
                    }
                    case "move" -> {
                        PlayerMoveEvent e = new PlayerMoveEvent(p, p.getLocation(), at);
                        callEvent(e);
                        if (!e.isCancelled()) p.teleport(e.getTo());
                    }
                    case "click" -> callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, p.getWorld().getBlockAt(at)));
                    case "slot" -> {
                        InventoryView v = p.getOpenInventory();
                        int n = Integer.parseInt(w[2]), top = v.getTopInventory().getSize(), s = n < top ? n : n - top;
                        Inventory i = n < top ? v.getTopInventory() : v.getBottomInventory();
                        callEvent(new InventoryClickEvent(p, v, s >= 0 && s < i.getSize() ? i : null, s));
                    }
                    case "look" -> look(p);
                    case "wait" -> {
                        for (int i = 0; i < Double.parseDouble(w[1]) * 20; i++) step();
                    }
                    case "stop" -> stop();
                    case "" -> {}
                    default -> System.out.println("Lines: join|quit|op|look NAME, NAME /CMD, /CMD, attack NAME TARGET N, "
                            + "damage|heal NAME N, move|click NAME X Y Z, slot NAME N, wait SECONDS, stop");
                }
            }
        } catch (Exception e) {
            System.out.println("Error in '" + line + "': " + e);
            if (!(e instanceof IllegalArgumentException)) e.printStackTrace();
        }
    }
    void look(Player p) {
        World w = p.getWorld();
        say(p.getName() + " in " + w.getName() + " at " + pos(p.getLocation()) + " health " + p.getHealth() + "/"
                + p.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue() + " food " + p.getFoodLevel());
        for (PotionEffect e : p.getActivePotionEffects()) say(" effect " + e.getType().getName() + " " + e.getAmplifier() + " " + e.getDuration());
        items(" item ", p.getInventory());
        InventoryView v = p.getOpenInventory();
        say(" open " + v.getTitle());
        items("  slot ", v.getTopInventory());
        for (BossBar b : p.getBossBars()) say(" bossbar " + text(b.name()) + " " + b.progress());
        say("world " + w.getName() + ":");
        for (LivingEntity e : w.getLivingEntities()) say(" " + e.getType() + " '" + (e instanceof Player q ? q.getName() : text(e.customName())) + "' " + e.getHealth() + " at " + pos(e.getLocation()));
        for (Entity e : w.getEntities()) if (e instanceof Item i) say(" " + e.getType() + " " + i.getItemStack().getType() + " at " + pos(e.getLocation()));
        for (Block b : blocks.getOrDefault(w, Map.of()).values())
            if (b.getType().name().endsWith("CHEST")) say(" " + b.getType() + " at " + b.getX() + " " + b.getY() + " " + b.getZ());
    }
    static void items(String h, Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            ItemMeta m = s == null ? null : s.getItemMeta();
            if (s != null) say(h + i + ": " + s.getType() + " x" + s.getAmount() + (m != null && m.hasDisplayName() ? " '" + m.getDisplayName() + "'" : "")
                    + (m != null && m.getLore() != null ? " " + m.getLore() : ""));
        }
    }
    static String text(Component c) {
        String s = c instanceof TextComponent t ? t.content() : "";
        if (c != null) for (Component k : c.children()) s += text(k);
        return s;
    }
    static String pos(Location l) { return String.format(Locale.ROOT, "%.1f %.1f %.1f", l.getX(), l.getY(), l.getZ()); }
    static void say(String s) { System.out.println(ChatColor.stripColor(s)); }
    public static void main(String[] args) {
        StandInServer s = start(new File(System.getProperty("user.dir")));
        File[] jars = new File(s.folder, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            // Jars load in file-name order, ignoring depend and softdepend, which Paper uses to
            // order loading.
            Arrays.sort(jars);
            for (File j : jars) {
                try {
                    s.enablePlugin(new URLClassLoader(new URL[] {j.toURI().toURL()}, StandInServer.class.getClassLoader()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        SynchronousQueue<String> q = new SynchronousQueue<>();
        Semaphore done = new Semaphore(0);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; done.acquire()) q.put(l);
                q.put("stop");
            } catch (Exception e) {}
        });
        reader.setDaemon(true);
        reader.start();
        while (s.running) {
            s.step();
            String l = q.poll();
            // Only one console line runs per tick, because the reader waits on done before
            // queueing the next line, whereas Paper runs every queued console command each tick.
            if (l != null) {
                s.dispatch(l);
                done.release();
            }
        }
        System.exit(0);
    }
}
