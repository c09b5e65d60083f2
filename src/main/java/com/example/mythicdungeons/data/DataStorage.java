/*
 * Stores dungeon runs, parties, completion times, token balances and achievements in one SQLite
 * file in the plugin's data folder, through a single JDBC connection shared by every thread.
 * initialize must run first: it loads the driver, opens the connection and creates the tables and
 * indexes. After that, getConnection reopens the connection whenever it is null or closed. Writes
 * go through runAsync, which runs them on the Bukkit async scheduler, so they return before the
 * row is written and give the caller no result. Leaderboard reads return CompletableFutures on the
 * common pool, while token, party-member and achievement lookups query on the caller's thread; SQL
 * failures are logged and become an empty list, zero or false.
 */
package com.example.mythicdungeons.data;

import com.example.mythicdungeons.dungeon.DungeonTier;
import com.example.mythicdungeons.instance.DungeonInstance;
import com.example.mythicdungeons.party.Party;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class DataStorage {

    private final JavaPlugin plugin;
    private final File databaseFile;
    /**
     * Set by initialize and replaced by getConnection when it has been closed; every async task
     * and synchronous query uses this one object.
     */
    private Connection connection;

    public DataStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        // Only the path is built here; the data folder itself is created in initialize.
        this.databaseFile = new File(plugin.getDataFolder(), "mythicdungeons.db");
    }

    /**
     * If any step fails, including a missing driver class, the exception is only logged, so the
     * plugin keeps running with connection possibly null. A failed folder creation only warns and
     * still lets the connection attempt go ahead.
     */
    public synchronized void initialize() {
        try {
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().warning("Could not create plugin data folder.");
            }
            // Loads the SQLite JDBC driver class so that DriverManager can resolve the jdbc:sqlite
            // URL on the next line.
            Class.forName("org.sqlite.JDBC");
            this.connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
            // With auto-commit on, each executeUpdate commits by itself, so multi-statement
            // methods such as recordCompletion are not atomic.
            this.connection.setAutoCommit(true);
            createTables();
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize SQLite storage.", ex);
        }
    }

    /**
     * IF NOT EXISTS lets this run on every start without touching existing data; an existing table
     * keeps its old columns even if they differ from these definitions. UUIDs and tier enum names
     * are stored as TEXT, and times as INTEGER.
     */
    private void createTables() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS dungeons ("
                    + "id TEXT PRIMARY KEY,"
                    + "tier TEXT NOT NULL,"
                    + "createdTime INTEGER NOT NULL,"
                    + "status TEXT NOT NULL,"
                    + "partyID TEXT NOT NULL)");

            // members holds the member UUIDs joined with commas by saveParty; getPartyMembers
            // splits them back.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS parties ("
                    + "partyID TEXT PRIMARY KEY,"
                    + "leader TEXT NOT NULL,"
                    + "members TEXT NOT NULL)");

            // time holds elapsed seconds from the dungeon instance, while completedAt holds epoch
            // milliseconds.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS completions ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "partyID TEXT NOT NULL,"
                    + "dungeonID TEXT NOT NULL,"
                    + "tier TEXT NOT NULL,"
                    + "time INTEGER NOT NULL,"
                    + "deaths INTEGER NOT NULL,"
                    + "completedAt INTEGER NOT NULL)");

            // One row is added for every completion rather than one per party, so a party with
            // several runs appears several times in getLeaderboardAsync.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS leaderboards ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "tier TEXT NOT NULL,"
                    + "partyID TEXT NOT NULL,"
                    + "completionTime INTEGER NOT NULL,"
                    + "recordedAt INTEGER NOT NULL)");

            statement.executeUpdate("CREATE TABLE IF NOT EXISTS tokens ("
                    + "player TEXT PRIMARY KEY,"
                    + "amount INTEGER NOT NULL)");

            // The composite key allows each achievement only once per player, which
            // grantAchievement relies on through INSERT OR IGNORE.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS achievements ("
                    + "player TEXT NOT NULL,"
                    + "achievement TEXT NOT NULL,"
                    + "unlockedAt INTEGER NOT NULL,"
                    + "PRIMARY KEY (player, achievement))");

            // Both indexes match the tier filter plus time ordering used by the leaderboard
            // queries.
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_leaderboards_tier_time ON leaderboards(tier, completionTime)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_completions_tier_time ON completions(tier, time)");
        }
    }

    /**
     * The field is not cleared, so a later getConnection sees isClosed() and opens a new
     * connection.
     */
    public synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed closing database connection.", ex);
            }
        }
    }

    /**
     * A reopened connection skips createTables and the explicit setAutoCommit, but JDBC
     * connections start in auto-commit mode anyway. Synchronization covers only this
     * check-and-open, not the statements run on the returned connection.
     */
    private synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
        }
        return connection;
    }

    /**
     * INSERT OR REPLACE means saving the same instance id again overwrites the row and resets its
     * status to ACTIVE.
     */
    public void saveDungeonCreated(DungeonInstance instance) {
        runAsync(() -> {
            String sql = "INSERT OR REPLACE INTO dungeons(id, tier, createdTime, status, partyID) VALUES(?,?,?,?,?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, instance.getInstanceId());
                ps.setString(2, instance.getTier().name());
                ps.setLong(3, instance.getCreatedTime());
                ps.setString(4, "ACTIVE");
                ps.setString(5, instance.getPartyId().toString());
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to save dungeon creation.", ex);
            }
        });
    }

    /**
     * If no row has this id, the UPDATE matches nothing and no error is logged.
     */
    public void updateDungeonStatus(String instanceId, String status) {
        runAsync(() -> {
            String sql = "UPDATE dungeons SET status = ? WHERE id = ?";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, status);
                ps.setString(2, instanceId);
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to update dungeon status.", ex);
            }
        });
    }

    /**
     * For two members the column becomes "uuidA,uuidB", and an empty member set stores an empty
     * string. The party object is read when the async task runs, not when this method is called.
     */
    public void saveParty(Party party) {
        runAsync(() -> {
            StringJoiner joiner = new StringJoiner(",");
            for (UUID member : party.getMembers()) {
                joiner.add(member.toString());
            }
            String sql = "INSERT OR REPLACE INTO parties(partyID, leader, members) VALUES(?,?,?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, party.getPartyId().toString());
                ps.setString(2, party.getLeader().toString());
                ps.setString(3, joiner.toString());
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to save party.", ex);
            }
        });
    }

    /**
     * Only the parties row is deleted; dungeons, completions and leaderboard rows keep this
     * partyID.
     */
    public void removeParty(UUID partyId) {
        runAsync(() -> {
            String sql = "DELETE FROM parties WHERE partyID = ?";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, partyId.toString());
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to remove party.", ex);
            }
        });
    }

    /**
     * now and elapsed are taken once so both rows record identical values. The two inserts sit in
     * separate try blocks, so the leaderboard row is still attempted when the completion insert
     * fails.
     */
    public void recordCompletion(DungeonInstance instance) {
        runAsync(() -> {
            long now = System.currentTimeMillis();
            long elapsed = instance.getElapsedSeconds();
            try (PreparedStatement completion = getConnection().prepareStatement(
                    "INSERT INTO completions(partyID, dungeonID, tier, time, deaths, completedAt) VALUES(?,?,?,?,?,?)")) {
                completion.setString(1, instance.getPartyId().toString());
                completion.setString(2, instance.getInstanceId());
                completion.setString(3, instance.getTier().name());
                completion.setLong(4, elapsed);
                completion.setInt(5, instance.getDeathCount());
                completion.setLong(6, now);
                completion.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to save completion.", ex);
            }

            try (PreparedStatement leaderboard = getConnection().prepareStatement(
                    "INSERT INTO leaderboards(tier, partyID, completionTime, recordedAt) VALUES(?,?,?,?)")) {
                leaderboard.setString(1, instance.getTier().name());
                leaderboard.setString(2, instance.getPartyId().toString());
                leaderboard.setLong(3, elapsed);
                leaderboard.setLong(4, now);
                leaderboard.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to save leaderboard entry.", ex);
            }
        });
    }

    /**
     * The limit is clamped to at least 1, so 0 or -5 returns the single fastest run. Ranks count
     * 1, 2, 3 in ascending completion time, and ties still get distinct ranks in the order SQLite
     * returns them. On a SQL error the list holds whatever rows were read before it, possibly
     * none.
     */
    public CompletableFuture<List<LeaderboardEntry>> getLeaderboardAsync(DungeonTier tier, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<LeaderboardEntry> entries = new ArrayList<>();
            String sql = "SELECT partyID, completionTime FROM leaderboards WHERE tier = ? ORDER BY completionTime ASC LIMIT ?";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, tier.name());
                ps.setInt(2, Math.max(1, limit));
                try (ResultSet rs = ps.executeQuery()) {
                    int rank = 1;
                    while (rs.next()) {
                        entries.add(new LeaderboardEntry(rs.getString("partyID"), rs.getLong("completionTime"), rank++));
                    }
                }
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to read leaderboard.", ex);
            }
            return entries;
        });
    }

    /**
     * Runs on the caller's thread and returns 0 both for a player with no row and on error.
     * Because token writes are queued asynchronously, a read right after a write may still see the
     * old balance.
     */
    public int getTokens(UUID playerId) {
        String sql = "SELECT amount FROM tokens WHERE player = ?";
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("amount");
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to get player tokens.", ex);
        }
        return 0;
    }

    /**
     * Negative amounts are stored as 0; for example, setTokens(id, -5) leaves a balance of 0.
     */
    public void setTokens(UUID playerId, int amount) {
        runAsync(() -> {
            String sql = "INSERT OR REPLACE INTO tokens(player, amount) VALUES(?, ?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, playerId.toString());
                ps.setInt(2, Math.max(0, amount));
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to set tokens.", ex);
            }
        });
    }

    /**
     * Non-positive amounts return without scheduling anything: -3 clamps to 0 and is dropped
     * rather than subtracted.
     */
    public void addTokens(UUID playerId, int amount) {
        int safeAmount = Math.max(0, amount);
        if (safeAmount <= 0) {
            return;
        }
        runAsync(() -> changeTokens(playerId, safeAmount));
    }

    public void removeTokens(UUID playerId, int amount) {
        int safeAmount = Math.max(0, amount);
        if (safeAmount <= 0) {
            return;
        }
        // The negated amount lets changeTokens lower the balance, where its MAX(0, ...) keeps it
        // at or above zero.
        runAsync(() -> changeTokens(playerId, -safeAmount));
    }

    /**
     * Runs on the caller's thread so the result is known at once. The balance check and the
     * subtraction are one UPDATE statement: with balance 10, spending 15 matches no row and
     * returns false with the balance unchanged, while spending 4 leaves 6 and returns true. A
     * player with no row also returns false.
     */
    public boolean trySpendTokens(UUID playerId, int amount) {
        int safeAmount = Math.max(0, amount);
        if (safeAmount <= 0) {
            return false;
        }

        String sql = "UPDATE tokens SET amount = amount - ? WHERE player = ? AND amount >= ?";
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            ps.setInt(1, safeAmount);
            ps.setString(2, playerId.toString());
            ps.setInt(3, safeAmount);
            return ps.executeUpdate() > 0;
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to spend tokens.", ex);
            return false;
        }
    }

    /**
     * A null or blank id returns an empty list without querying. Empty pieces and pieces that
     * UUID.fromString rejects are skipped, so "uuid1,,uuid2" yields two UUIDs; a missing row or a
     * SQL error gives an empty or partial list.
     */
    public List<UUID> getPartyMembers(String partyId) {
        List<UUID> members = new ArrayList<>();
        if (partyId == null || partyId.isBlank()) {
            return members;
        }

        String sql = "SELECT members FROM parties WHERE partyID = ?";
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            ps.setString(1, partyId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return members;
                }
                String rawMembers = rs.getString("members");
                if (rawMembers == null || rawMembers.isBlank()) {
                    return members;
                }
                String[] split = rawMembers.split(",");
                for (String value : split) {
                    if (value == null || value.isBlank()) {
                        continue;
                    }
                    try {
                        members.add(UUID.fromString(value.trim()));
                    } catch (IllegalArgumentException ignored) {
                        // malformed entries are skipped
                    }
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to load party members for " + partyId, ex);
        }
        return members;
    }

    /**
     * Runs on the caller's thread. It is true only if the row exists, and a SQL error also returns
     * false, so a grant still queued in runAsync may not be visible yet.
     */
    public boolean hasAchievement(UUID playerId, String achievement) {
        String sql = "SELECT 1 FROM achievements WHERE player = ? AND achievement = ?";
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, achievement);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to check achievement.", ex);
            return false;
        }
    }

    public void grantAchievement(UUID playerId, String achievement) {
        runAsync(() -> {
            // OR IGNORE keeps the first row for a player and achievement, so repeated grants
            // neither fail nor change the original unlockedAt.
            String sql = "INSERT OR IGNORE INTO achievements(player, achievement, unlockedAt) VALUES(?,?,?)";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, playerId.toString());
                ps.setString(2, achievement);
                ps.setLong(3, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to grant achievement.", ex);
            }
        });
    }

    /**
     * Returns only party ids, ordered by each party's best time in the window, with GROUP BY so
     * each party appears at most once. The limit is clamped to at least 1, as in
     * getLeaderboardAsync.
     */
    public CompletableFuture<List<String>> getTopPartiesThisWeekAsync(DungeonTier tier, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<String> parties = new ArrayList<>();
            // 604,800,000 ms is 7 × 24 × 3600 × 1000, a rolling seven-day window ending now rather
            // than a calendar week.
            long weekAgo = System.currentTimeMillis() - 604_800_000L;
            String sql = "SELECT partyID, MIN(completionTime) AS best FROM leaderboards "
                    + "WHERE tier = ? AND recordedAt >= ? GROUP BY partyID ORDER BY best ASC LIMIT ?";
            try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                ps.setString(1, tier.name());
                ps.setLong(2, weekAgo);
                ps.setInt(3, Math.max(1, limit));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        parties.add(rs.getString("partyID"));
                    }
                }
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to load weekly top parties.", ex);
            }
            return parties;
        });
    }

    // Upsert: new rows start at max(0, delta); existing balances never drop below zero.
    private void changeTokens(UUID playerId, int delta) {
        String sql = "INSERT INTO tokens(player, amount) VALUES(?, ?) "
                + "ON CONFLICT(player) DO UPDATE SET amount = MAX(0, amount + ?)";
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            // The inserted value and the update delta are bound separately: max(0, delta) applies
            // only when the player has no row, while the raw delta feeds the ON CONFLICT branch. A
            // balance of 5 with delta -8 becomes MAX(0, -3) = 0, and a new player with delta -8 is
            // inserted with 0.
            ps.setInt(2, Math.max(0, delta));
            ps.setInt(3, delta);
            ps.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to change tokens.", ex);
        }
    }

    /**
     * Returns immediately with no completion signal. Exceptions that escape the task, not only SQL
     * ones, such as a NullPointerException from a null argument, are logged here instead of
     * reaching the scheduler thread.
     */
    private void runAsync(Runnable runnable) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                runnable.run();
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, "Async database task failed.", ex);
            }
        });
    }
}
