/*
 * Stores player accounts, balances, skyblock islands with their members and invites, oneblock
 * progress, NPCs and punishments in SQL through a HikariCP pool. The plugin configuration picks
 * the backend: MySQL, or a SQLite file in the plugin's data folder. start must run first, because
 * it builds the pool into the source field that every data method reads and creates any missing
 * table. Most public methods borrow one connection, run one or a few prepared statements and
 * return the connection before finishing. Apart from start, each SQLException is rethrown as an
 * unchecked IllegalStateException. Rows become nested records through the private read helpers;
 * booleans are stored as INTEGER 0 or 1, UUIDs as 36-character text and timestamps as epoch
 * milliseconds from System.currentTimeMillis.
 */
package com.talmezo.data;

import com.talmezo.TalmeZoPlugin;
import com.talmezo.libs.hikari.HikariConfig;
import com.talmezo.libs.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class Database {
    /**
     * Supplies configuration values to start and ensureBalance, and the data folder that locates
     * the SQLite file.
     */
    private final TalmeZoPlugin plugin;
    /**
     * Null until start assigns it, so a data method called before start fails with
     * NullPointerException on source.getConnection(); close checks for null and does nothing in
     * that case.
     */
    private HikariDataSource source;

    /**
     * Does no I/O; the pool and tables are created only when start is called.
     */
    public Database(TalmeZoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Chooses the backend from database.type, defaulting to "sqlite"; only "mysql" in any letter
     * case selects MySQL, so "MySQL" gives MySQL and any other value, such as "postgres", gives
     * SQLite. A failure in the first connection or in the table statements propagates as
     * SQLException, and the pool already assigned to source then stays open.
     */
    public void start() throws SQLException {
        HikariConfig cfg = new HikariConfig();
        String type = plugin.getConfig().getString("database.type", "sqlite");
        boolean mysql = "mysql".equalsIgnoreCase(type);
        if (mysql) {
            String root = "database.mysql.";
            cfg.setJdbcUrl("jdbc:mysql://"
                    + plugin.getConfig().getString(root + "host")
                    + ":" + plugin.getConfig().getInt(root + "port")
                    + "/" + plugin.getConfig().getString(root + "database")
                    + "?useSSL=false&serverTimezone=UTC");
            cfg.setUsername(plugin.getConfig().getString(root + "username"));
            cfg.setPassword(plugin.getConfig().getString(root + "password"));
            // Pool size comes from database.mysql.pool-size and defaults to 10 connections when
            // the key is absent.
            cfg.setMaximumPoolSize(plugin.getConfig().getInt(root + "pool-size", 10));
        } else {
            // The file name from database.sqlite-file, default "data.db", is resolved against the
            // plugin's data folder, and the absolute path keeps the URL independent of the process
            // working directory.
            File file = new File(plugin.getDataFolder(), plugin.getConfig().getString("database.sqlite-file", "data.db"));
            cfg.setJdbcUrl("jdbc:sqlite:" + file.getAbsolutePath());
            // A single connection means all SQLite work runs one call at a time: another caller's
            // getConnection waits until the connection is returned or the pool timeout passes. A
            // method here that held its connection while calling another method of this class
            // would therefore stall under SQLite, which is why the composed methods call each
            // other only before or after their own connection block.
            cfg.setMaximumPoolSize(1);
        }
        // A fixed pool name makes this pool's threads and log lines easy to tell apart.
        cfg.setPoolName("TalmeZo");
        // Assigned before the tables are created, so the DDL below already runs through the pool.
        source = new HikariDataSource(cfg);
        // Every table uses IF NOT EXISTS, so start can run against an existing database; existing
        // tables are never altered, so a column added to a definition here does not reach
        // databases that already have the table.
        try (Connection c = source.getConnection(); Statement s = c.createStatement()) {
            // last_login stays NULL from register until the first call to login.
            s.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS users (
                        uuid VARCHAR(36) PRIMARY KEY,
                        name VARCHAR(16) NOT NULL,
                        password VARCHAR(255) NOT NULL,
                        algorithm VARCHAR(16) NOT NULL,
                        registered_at BIGINT NOT NULL,
                        last_login BIGINT
                    )
                    """);
            s.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS balances (
                        uuid VARCHAR(36) PRIMARY KEY,
                        name VARCHAR(16) NOT NULL,
                        balance DOUBLE NOT NULL
                    )
                    """);
            // The two dialect branches differ only in how the generated id is declared: BIGINT
            // AUTO_INCREMENT for MySQL, INTEGER PRIMARY KEY AUTOINCREMENT for SQLite. The UNIQUE
            // owner_uuid allows at most one island per owner.
            s.executeUpdate(mysql ? """
                    CREATE TABLE IF NOT EXISTS skyblock_islands (
                        id BIGINT NOT NULL PRIMARY KEY AUTO_INCREMENT,
                        owner_uuid VARCHAR(36) NOT NULL UNIQUE,
                        owner_name VARCHAR(16) NOT NULL,
                        world VARCHAR(32) NOT NULL,
                        x INTEGER NOT NULL,
                        z INTEGER NOT NULL,
                        radius INTEGER NOT NULL,
                        level INTEGER NOT NULL,
                        public_visit INTEGER NOT NULL,
                        created_at BIGINT NOT NULL,
                        updated_at BIGINT NOT NULL
                    )
                    """ : """
                    CREATE TABLE IF NOT EXISTS skyblock_islands (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        owner_uuid VARCHAR(36) NOT NULL UNIQUE,
                        owner_name VARCHAR(16) NOT NULL,
                        world VARCHAR(32) NOT NULL,
                        x INTEGER NOT NULL,
                        z INTEGER NOT NULL,
                        radius INTEGER NOT NULL,
                        level INTEGER NOT NULL,
                        public_visit INTEGER NOT NULL,
                        created_at BIGINT NOT NULL,
                        updated_at BIGINT NOT NULL
                    )
                    """);
            // The composite key allows each player at most once per island; no foreign key links
            // island_id to skyblock_islands, so deleteSkyblockIsland removes these rows itself.
            s.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS skyblock_members (
                        island_id BIGINT NOT NULL,
                        uuid VARCHAR(36) NOT NULL,
                        name VARCHAR(16) NOT NULL,
                        role VARCHAR(16) NOT NULL,
                        can_build INTEGER NOT NULL,
                        can_visit INTEGER NOT NULL,
                        can_manage INTEGER NOT NULL,
                        PRIMARY KEY (island_id, uuid)
                    )
                    """);
            // The composite key makes a second invite of the same player to the same island fail,
            // which inviteSkyblockMember reports as IllegalStateException.
            s.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS skyblock_invites (
                        island_id BIGINT NOT NULL,
                        uuid VARCHAR(36) NOT NULL,
                        invited_by VARCHAR(36) NOT NULL,
                        created_at BIGINT NOT NULL,
                        PRIMARY KEY (island_id, uuid)
                    )
                    """);
            // Both backends get the same definition; the key is the player uuid, so each player
            // has at most one progress row and no generated id is needed.
            s.executeUpdate(mysql ? """
                    CREATE TABLE IF NOT EXISTS oneblock_progress (
                        uuid VARCHAR(36) PRIMARY KEY,
                        name VARCHAR(16) NOT NULL,
                        world VARCHAR(32) NOT NULL,
                        x INTEGER NOT NULL,
                        z INTEGER NOT NULL,
                        phase INTEGER NOT NULL,
                        broken INTEGER NOT NULL,
                        created_at BIGINT NOT NULL,
                        updated_at BIGINT NOT NULL
                    )
                    """ : """
                    CREATE TABLE IF NOT EXISTS oneblock_progress (
                        uuid VARCHAR(36) PRIMARY KEY,
                        name VARCHAR(16) NOT NULL,
                        world VARCHAR(32) NOT NULL,
                        x INTEGER NOT NULL,
                        z INTEGER NOT NULL,
                        phase INTEGER NOT NULL,
                        broken INTEGER NOT NULL,
                        created_at BIGINT NOT NULL,
                        updated_at BIGINT NOT NULL
                    )
                    """);
            // action_value is TEXT rather than a bounded VARCHAR; position uses DOUBLE coordinates
            // and FLOAT yaw and pitch, matching NpcRecord.
            s.executeUpdate(mysql ? """
                    CREATE TABLE IF NOT EXISTS npcs (
                        id BIGINT NOT NULL PRIMARY KEY AUTO_INCREMENT,
                        owner_uuid VARCHAR(36) NOT NULL,
                        owner_name VARCHAR(16) NOT NULL,
                        name VARCHAR(64) NOT NULL,
                        world VARCHAR(32) NOT NULL,
                        x DOUBLE NOT NULL,
                        y DOUBLE NOT NULL,
                        z DOUBLE NOT NULL,
                        yaw FLOAT NOT NULL,
                        pitch FLOAT NOT NULL,
                        entity_type VARCHAR(32) NOT NULL,
                        action_type VARCHAR(16) NOT NULL,
                        action_value TEXT NOT NULL,
                        created_at BIGINT NOT NULL
                    )
                    """ : """
                    CREATE TABLE IF NOT EXISTS npcs (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        owner_uuid VARCHAR(36) NOT NULL,
                        owner_name VARCHAR(16) NOT NULL,
                        name VARCHAR(64) NOT NULL,
                        world VARCHAR(32) NOT NULL,
                        x DOUBLE NOT NULL,
                        y DOUBLE NOT NULL,
                        z DOUBLE NOT NULL,
                        yaw FLOAT NOT NULL,
                        pitch FLOAT NOT NULL,
                        entity_type VARCHAR(32) NOT NULL,
                        action_type VARCHAR(16) NOT NULL,
                        action_value TEXT NOT NULL,
                        created_at BIGINT NOT NULL
                    )
                    """);
            // target_uuid is nullable so a punishment can name a target by name alone.
            // target_name_lower holds the lowercased name for case-insensitive matching, a NULL
            // expires_at means no expiry, and active holds 1 or 0.
            s.executeUpdate(mysql ? """
                    CREATE TABLE IF NOT EXISTS punishments (
                        id BIGINT NOT NULL PRIMARY KEY AUTO_INCREMENT,
                        type VARCHAR(16) NOT NULL,
                        target_uuid VARCHAR(36),
                        target_name VARCHAR(16) NOT NULL,
                        target_name_lower VARCHAR(16) NOT NULL,
                        source_name VARCHAR(16) NOT NULL,
                        reason TEXT NOT NULL,
                        created_at BIGINT NOT NULL,
                        expires_at BIGINT,
                        active INTEGER NOT NULL
                    )
                    """ : """
                    CREATE TABLE IF NOT EXISTS punishments (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        type VARCHAR(16) NOT NULL,
                        target_uuid VARCHAR(36),
                        target_name VARCHAR(16) NOT NULL,
                        target_name_lower VARCHAR(16) NOT NULL,
                        source_name VARCHAR(16) NOT NULL,
                        reason TEXT NOT NULL,
                        created_at BIGINT NOT NULL,
                        expires_at BIGINT,
                        active INTEGER NOT NULL
                    )
                    """);
        }
    }

    /**
     * Returns only the stored password and algorithm strings; an unknown uuid gives Optional.empty
     * rather than an error.
     */
    public Optional<UserRecord> user(UUID uuid) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("SELECT password,algorithm FROM users WHERE uuid=?")) {
            s.setString(1, uuid.toString());
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? Optional.of(new UserRecord(r.getString(1), r.getString(2))) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A plain INSERT with registered_at set to now and last_login left NULL; registering the same
     * uuid twice violates the primary key and surfaces as IllegalStateException. The hash and
     * algorithm are stored exactly as passed.
     */
    public void register(UUID uuid, String name, String hash, String algorithm) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("INSERT INTO users(uuid,name,password,algorithm,registered_at) VALUES(?,?,?,?,?)")) {
            s.setString(1, uuid.toString());
            s.setString(2, name);
            s.setString(3, hash);
            s.setString(4, algorithm);
            s.setLong(5, System.currentTimeMillis());
            s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets last_login to now; for a uuid with no users row the UPDATE matches zero rows and the
     * call silently does nothing.
     */
    public void login(UUID uuid) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("UPDATE users SET last_login=? WHERE uuid=?")) {
            s.setLong(1, System.currentTimeMillis());
            s.setString(2, uuid.toString());
            s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * ensureBalance runs first and creates a missing row at the configured starting balance, so
     * the SELECT normally finds a row and the 0 fallback applies only if the row is gone by then.
     * Example: with economy.starting-balance 100, a player's first call returns 100. The two steps
     * use two connections one after the other.
     */
    public double balance(UUID uuid, String name) {
        ensureBalance(uuid, name);
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("SELECT balance FROM balances WHERE uuid=?")) {
            s.setString(1, uuid.toString());
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getDouble(1) : 0D;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * ensureBalance guarantees a row exists, so this UPDATE always has a target; the amount is
     * written as given, with no range check, and the stored name is refreshed too.
     */
    public void setBalance(UUID uuid, String name, double amount) {
        ensureBalance(uuid, name);
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("UPDATE balances SET name=?, balance=? WHERE uuid=?")) {
            s.setString(1, name);
            s.setDouble(2, amount);
            s.setString(3, uuid.toString());
            s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Read, add, write: with a current balance of 50 and an amount of 25 it stores and returns 75.
     * The amount is added as given, so a negative value lowers the balance with no floor at zero.
     */
    public double deposit(UUID uuid, String name, double amount) {
        double current = balance(uuid, name);
        double next = current + amount;
        setBalance(uuid, name, next);
        return next;
    }

    /**
     * Refuses only when the balance is strictly below the amount, and then writes nothing.
     * Example: balance 30 and amount 30 leaves 0 and returns true; balance 29.99 and amount 30
     * returns false.
     */
    public boolean withdraw(UUID uuid, String name, double amount) {
        double current = balance(uuid, name);
        if (current < amount) return false;
        setBalance(uuid, name, current - amount);
        return true;
    }

    /**
     * Highest balance first, with equal balances ordered by name ascending; limit is bound as a
     * parameter, so 0 yields an empty list. Only players for whom ensureBalance has run have a
     * row.
     */
    public List<BalanceEntry> baltop(int limit) {
        List<BalanceEntry> result = new ArrayList<>();
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("SELECT uuid,name,balance FROM balances ORDER BY balance DESC, name ASC LIMIT ?")) {
            s.setInt(1, limit);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    result.add(new BalanceEntry(UUID.fromString(r.getString(1)), r.getString(2), r.getDouble(3)));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /**
     * The UNIQUE owner_uuid column means at most one row can match.
     */
    public Optional<SkyblockIsland> skyblockIsland(UUID owner) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("SELECT * FROM skyblock_islands WHERE owner_uuid=?")) {
            s.setString(1, owner.toString());
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? Optional.of(readIsland(r)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public Optional<SkyblockIsland> skyblockIslandById(long id) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("SELECT * FROM skyblock_islands WHERE id=?")) {
            s.setLong(1, id);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? Optional.of(readIsland(r)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Applying lower() to both sides makes the match case-insensitive, so "Steve" finds an island
     * stored under "steve". If several islands share that name ignoring case, the first row
     * returned wins, with no ORDER BY to fix which.
     */
    public Optional<SkyblockIsland> skyblockIslandByOwnerName(String name) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("SELECT * FROM skyblock_islands WHERE lower(owner_name)=lower(?)")) {
            s.setString(1, name);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? Optional.of(readIsland(r)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ordered by generated id, which follows insertion order for the autoincrement columns defined
     * in start.
     */
    public List<SkyblockIsland> skyblockIslands() {
        List<SkyblockIsland> result = new ArrayList<>();
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("SELECT * FROM skyblock_islands ORDER BY id ASC");
             ResultSet r = s.executeQuery()) {
            while (r.next()) {
                result.add(readIsland(r));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /**
     * Creates at most one island per owner: when one exists, it is returned unchanged and every
     * other argument is ignored. Otherwise a row is inserted with created_at and updated_at both
     * set to now.
     */
    public SkyblockIsland createSkyblockIsland(UUID owner, String ownerName, String world, int x, int z, int radius, int level, boolean publicVisit) {
        // This lookup returns its connection before the insert borrows one, which matters for the
        // single-connection SQLite pool.
        Optional<SkyblockIsland> existing = skyblockIsland(owner);
        if (existing.isPresent()) return existing.get();
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("""
                     INSERT INTO skyblock_islands(owner_uuid, owner_name, world, x, z, radius, level, public_visit, created_at, updated_at)
                     VALUES(?,?,?,?,?,?,?,?,?,?)
                     """, Statement.RETURN_GENERATED_KEYS)) {
            long now = System.currentTimeMillis();
            s.setString(1, owner.toString());
            s.setString(2, ownerName);
            s.setString(3, world);
            s.setInt(4, x);
            s.setInt(5, z);
            s.setInt(6, radius);
            s.setInt(7, level);
            s.setInt(8, publicVisit ? 1 : 0);
            s.setLong(9, now);
            s.setLong(10, now);
            s.executeUpdate();
            // The returned record combines the generated id with the caller's arguments instead of
            // reading the row back.
            try (ResultSet keys = s.getGeneratedKeys()) {
                if (keys.next()) {
                    return new SkyblockIsland(keys.getLong(1), owner, ownerName, world, x, z, radius, level, publicVisit);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        // Reached only when the driver reports no generated key. The row is then read back by
        // owner, once this method's connection is returned, and orElseThrow throws
        // NoSuchElementException if it is not found.
        return skyblockIsland(owner).orElseThrow();
    }

    /**
     * Matches on id and rewrites every mutable column, stamping updated_at with now; owner_uuid
     * and created_at are never changed, and an unknown id updates zero rows without error.
     */
    public void updateSkyblockIsland(SkyblockIsland island) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("""
                     UPDATE skyblock_islands
                     SET owner_name=?, world=?, x=?, z=?, radius=?, level=?, public_visit=?, updated_at=?
                     WHERE id=?
                     """)) {
            s.setString(1, island.ownerName());
            s.setString(2, island.world());
            s.setInt(3, island.x());
            s.setInt(4, island.z());
            s.setInt(5, island.radius());
            s.setInt(6, island.level());
            s.setInt(7, island.publicVisit() ? 1 : 0);
            s.setLong(8, System.currentTimeMillis());
            s.setLong(9, island.id());
            s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes members, then invites, then the island, all on one connection. Each DELETE runs as
     * its own statement under the pool's default auto-commit, so if a later one fails, the earlier
     * deletions remain.
     */
    public void deleteSkyblockIsland(long id) {
        try (Connection c = source.getConnection()) {
            try (PreparedStatement s = c.prepareStatement("DELETE FROM skyblock_members WHERE island_id=?")) {
                s.setLong(1, id);
                s.executeUpdate();
            }
            try (PreparedStatement s = c.prepareStatement("DELETE FROM skyblock_invites WHERE island_id=?")) {
                s.setLong(1, id);
                s.executeUpdate();
            }
            try (PreparedStatement s = c.prepareStatement("DELETE FROM skyblock_islands WHERE id=?")) {
                s.setLong(1, id);
                s.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sorted by the role text descending, which is plain string order rather than a rank, then by
     * name; a role "OWNER" therefore comes before any role text that compares lower.
     */
    public List<SkyblockMember> skyblockMembers(long islandId) {
        List<SkyblockMember> result = new ArrayList<>();
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("SELECT * FROM skyblock_members WHERE island_id=? ORDER BY role DESC, name ASC")) {
            s.setLong(1, islandId);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) result.add(readMember(r));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /**
     * No membership row gives false; a role of "OWNER" in any case gives true whatever the flags
     * hold. Otherwise the permission is lowercased and mapped to one column, so "BUILD" checks
     * can_build, and an unrecognised permission gives false. A null permission throws
     * NullPointerException, but only once a non-owner row is found.
     */
    public boolean skyblockMemberHasPermission(long islandId, UUID uuid, String permission) {
        try (Connection c = source.getConnection()) {
            // The flags are stored as 0 or 1, and only a value of exactly 1 grants the permission.
            try (PreparedStatement s = c.prepareStatement("SELECT role,can_build,can_visit,can_manage FROM skyblock_members WHERE island_id=? AND uuid=?")) {
                s.setLong(1, islandId);
                s.setString(2, uuid.toString());
                try (ResultSet r = s.executeQuery()) {
                    if (!r.next()) return false;
                    if ("OWNER".equalsIgnoreCase(r.getString(1))) return true;
                    return switch (permission.toLowerCase()) {
                        case "build" -> r.getInt(2) == 1;
                        case "visit" -> r.getInt(3) == 1;
                        case "manage" -> r.getInt(4) == 1;
                        default -> false;
                    };
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Select, then UPDATE or INSERT, all on one connection; a player already on the island has the
     * name, role and all three flags overwritten, otherwise a new row is added.
     */
    public void upsertSkyblockMember(long islandId, UUID uuid, String name, String role, boolean canBuild, boolean canVisit, boolean canManage) {
        try (Connection c = source.getConnection()) {
            try (PreparedStatement select = c.prepareStatement("SELECT 1 FROM skyblock_members WHERE island_id=? AND uuid=?")) {
                select.setLong(1, islandId);
                select.setString(2, uuid.toString());
                try (ResultSet r = select.executeQuery()) {
                    if (r.next()) {
                        try (PreparedStatement update = c.prepareStatement("""
                                UPDATE skyblock_members
                                SET name=?, role=?, can_build=?, can_visit=?, can_manage=?
                                WHERE island_id=? AND uuid=?
                                """)) {
                            update.setString(1, name);
                            update.setString(2, role);
                            update.setInt(3, canBuild ? 1 : 0);
                            update.setInt(4, canVisit ? 1 : 0);
                            update.setInt(5, canManage ? 1 : 0);
                            update.setLong(6, islandId);
                            update.setString(7, uuid.toString());
                            update.executeUpdate();
                        }
                        // Returning here skips the INSERT; try-with-resources closes the update,
                        // the result set, the select and the connection in reverse order.
                        return;
                    }
                }
            }
            // Reached only when the select found no row for this island and player.
            try (PreparedStatement insert = c.prepareStatement("""
                    INSERT INTO skyblock_members(island_id, uuid, name, role, can_build, can_visit, can_manage)
                    VALUES(?,?,?,?,?,?,?)
                    """)) {
                insert.setLong(1, islandId);
                insert.setString(2, uuid.toString());
                insert.setString(3, name);
                insert.setString(4, role);
                insert.setInt(5, canBuild ? 1 : 0);
                insert.setInt(6, canVisit ? 1 : 0);
                insert.setInt(7, canManage ? 1 : 0);
                insert.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes the membership only; invites are untouched, and a player who is not a member causes
     * a zero-row delete without error.
     */
    public void removeSkyblockMember(long islandId, UUID uuid) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("DELETE FROM skyblock_members WHERE island_id=? AND uuid=?")) {
            s.setLong(1, islandId);
            s.setString(2, uuid.toString());
            s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Does not check that the island exists or that the player is already a member; only the
     * table's composite key rejects a repeat invite.
     */
    public void inviteSkyblockMember(long islandId, UUID uuid, UUID invitedBy) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("""
                     INSERT INTO skyblock_invites(island_id, uuid, invited_by, created_at)
                     VALUES(?,?,?,?)
                     """)) {
            s.setLong(1, islandId);
            s.setString(2, uuid.toString());
            s.setString(3, invitedBy.toString());
            s.setLong(4, System.currentTimeMillis());
            s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tests existence alone; created_at is not compared with the current time, so an invite counts
     * until it is deleted.
     */
    public boolean hasSkyblockInvite(long islandId, UUID uuid) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("SELECT 1 FROM skyblock_invites WHERE island_id=? AND uuid=?")) {
            s.setLong(1, islandId);
            s.setString(2, uuid.toString());
            try (ResultSet r = s.executeQuery()) {
                return r.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lists every island's invite for this player, in no defined order.
     */
    public List<SkyblockInvite> skyblockInvites(UUID uuid) {
        List<SkyblockInvite> result = new ArrayList<>();
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("SELECT island_id, uuid, invited_by, created_at FROM skyblock_invites WHERE uuid=?")) {
            s.setString(1, uuid.toString());
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    result.add(new SkyblockInvite(r.getLong(1), UUID.fromString(r.getString(2)), UUID.fromString(r.getString(3)), r.getLong(4)));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    public void deleteSkyblockInvite(long islandId, UUID uuid) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("DELETE FROM skyblock_invites WHERE island_id=? AND uuid=?")) {
            s.setLong(1, islandId);
            s.setString(2, uuid.toString());
            s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes all pending invites for one island; deleteSkyblockIsland does the same as part of
     * its cleanup.
     */
    public void clearSkyblockInvites(long islandId) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("DELETE FROM skyblock_invites WHERE island_id=?")) {
            s.setLong(1, islandId);
            s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public Optional<OneBlockRecord> oneblock(UUID owner) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("SELECT * FROM oneblock_progress WHERE uuid=?")) {
            s.setString(1, owner.toString());
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? Optional.of(readOneBlock(r)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ordered by stored player name ascending.
     */
    public List<OneBlockRecord> oneblocks() {
        List<OneBlockRecord> result = new ArrayList<>();
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("SELECT * FROM oneblock_progress ORDER BY name ASC");
             ResultSet r = s.executeQuery()) {
            while (r.next()) result.add(readOneBlock(r));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /**
     * Returns the existing row unchanged when the player already has one, ignoring the other
     * arguments. No generated key is needed because the player uuid is the key, so the record is
     * built straight from the arguments.
     */
    public OneBlockRecord createOneBlock(UUID owner, String name, String world, int x, int z, int phase, int broken) {
        Optional<OneBlockRecord> existing = oneblock(owner);
        if (existing.isPresent()) return existing.get();
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("""
                     INSERT INTO oneblock_progress(uuid, name, world, x, z, phase, broken, created_at, updated_at)
                     VALUES(?,?,?,?,?,?,?,?,?)
                     """)) {
            long now = System.currentTimeMillis();
            s.setString(1, owner.toString());
            s.setString(2, name);
            s.setString(3, world);
            s.setInt(4, x);
            s.setInt(5, z);
            s.setInt(6, phase);
            s.setInt(7, broken);
            s.setLong(8, now);
            s.setLong(9, now);
            s.executeUpdate();
            return new OneBlockRecord(owner, name, world, x, z, phase, broken);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Matched by owner uuid; created_at is kept and updated_at set to now, and a uuid with no row
     * updates nothing.
     */
    public void updateOneBlock(OneBlockRecord record) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("""
                     UPDATE oneblock_progress
                     SET name=?, world=?, x=?, z=?, phase=?, broken=?, updated_at=?
                     WHERE uuid=?
                     """)) {
            s.setString(1, record.name());
            s.setString(2, record.world());
            s.setInt(3, record.x());
            s.setInt(4, record.z());
            s.setInt(5, record.phase());
            s.setInt(6, record.broken());
            s.setLong(7, System.currentTimeMillis());
            s.setString(8, record.owner().toString());
            s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ordered by generated id, so NPCs come back in insertion order.
     */
    public List<NpcRecord> npcs() {
        List<NpcRecord> result = new ArrayList<>();
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("SELECT * FROM npcs ORDER BY id ASC");
             ResultSet r = s.executeQuery()) {
            while (r.next()) result.add(readNpc(r));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    public Optional<NpcRecord> npc(long id) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("SELECT * FROM npcs WHERE id=?")) {
            s.setLong(1, id);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? Optional.of(readNpc(r)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every call inserts a new row, since nothing here checks for an existing NPC. The returned
     * record carries the generated id and the caller's arguments.
     */
    public NpcRecord createNpc(UUID owner, String ownerName, String name, String world, double x, double y, double z, float yaw, float pitch, String entityType, String actionType, String actionValue) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("""
                     INSERT INTO npcs(owner_uuid, owner_name, name, world, x, y, z, yaw, pitch, entity_type, action_type, action_value, created_at)
                     VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)
                     """, Statement.RETURN_GENERATED_KEYS)) {
            s.setString(1, owner.toString());
            s.setString(2, ownerName);
            s.setString(3, name);
            s.setString(4, world);
            s.setDouble(5, x);
            s.setDouble(6, y);
            s.setDouble(7, z);
            s.setFloat(8, yaw);
            s.setFloat(9, pitch);
            s.setString(10, entityType);
            s.setString(11, actionType);
            s.setString(12, actionValue);
            s.setLong(13, System.currentTimeMillis());
            s.executeUpdate();
            try (ResultSet keys = s.getGeneratedKeys()) {
                if (keys.next()) {
                    return new NpcRecord(keys.getLong(1), owner, ownerName, name, world, x, y, z, yaw, pitch, entityType, actionType, actionValue);
                }
            }
            // Thrown when the driver reports no generated key; it is not an SQLException, so it
            // passes through the catch below unchanged.
            throw new IllegalStateException("Failed to create NPC.");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rewrites every column except id and created_at, matched by id; an unknown id updates zero
     * rows.
     */
    public void updateNpc(NpcRecord record) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("""
                     UPDATE npcs
                     SET owner_uuid=?, owner_name=?, name=?, world=?, x=?, y=?, z=?, yaw=?, pitch=?, entity_type=?, action_type=?, action_value=?
                     WHERE id=?
                     """)) {
            s.setString(1, record.owner().toString());
            s.setString(2, record.ownerName());
            s.setString(3, record.name());
            s.setString(4, record.world());
            s.setDouble(5, record.x());
            s.setDouble(6, record.y());
            s.setDouble(7, record.z());
            s.setFloat(8, record.yaw());
            s.setFloat(9, record.pitch());
            s.setString(10, record.entityType());
            s.setString(11, record.actionType());
            s.setString(12, record.actionValue());
            s.setLong(13, record.id());
            s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void deleteNpc(long id) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("DELETE FROM npcs WHERE id=?")) {
            s.setLong(1, id);
            s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Always inserts a new active row and leaves earlier punishments as they are, so one target
     * can hold several active rows. targetName must be non-null because it is lowercased here,
     * while targetUuid may be null and is stored as SQL NULL.
     */
    public PunishmentRecord createPunishment(String type, UUID targetUuid, String targetName, String sourceName, String reason, Long expiresAt) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("""
                     INSERT INTO punishments(type, target_uuid, target_name, target_name_lower, source_name, reason, created_at, expires_at, active)
                     VALUES(?,?,?,?,?,?,?,?,?)
                     """, Statement.RETURN_GENERATED_KEYS)) {
            long now = System.currentTimeMillis();
            s.setString(1, type);
            s.setString(2, targetUuid == null ? null : targetUuid.toString());
            s.setString(3, targetName);
            s.setString(4, targetName.toLowerCase());
            s.setString(5, sourceName);
            s.setString(6, reason);
            s.setLong(7, now);
            // setLong takes a primitive long, so passing a null Long would unbox and throw
            // NullPointerException; setNull with BIGINT stores NULL to mean no expiry instead.
            if (expiresAt == null) {
                s.setNull(8, Types.BIGINT);
            } else {
                s.setLong(8, expiresAt);
            }
            s.setInt(9, 1);
            s.executeUpdate();
            try (ResultSet keys = s.getGeneratedKeys()) {
                if (keys.next()) {
                    // createdAt in the record is the same now value written to the row, so the two
                    // agree exactly.
                    return new PunishmentRecord(keys.getLong(1), type, targetUuid, targetName, sourceName, reason, now, expiresAt, true);
                }
            }
            throw new IllegalStateException("Failed to create punishment.");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Matches the uuid or the lowercased name and returns the newest active row of any type.
     * Example: an active ban created at 100 and an active mute at 200 give the mute. With a null
     * uuid, target_uuid=NULL is never true in SQL, so only the name matches; expires_at is not
     * compared with now, so an active row is returned even after its expiry time.
     */
    public Optional<PunishmentRecord> activePunishment(UUID uuid, String name) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("""
                     SELECT * FROM punishments
                     WHERE active=1 AND (target_uuid=? OR target_name_lower=lower(?))
                     ORDER BY created_at DESC
                     LIMIT 1
                     """)) {
            s.setString(1, uuid == null ? null : uuid.toString());
            s.setString(2, name);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? Optional.of(readPunishment(r)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uses the same target match as activePunishment and returns the count of rows switched from 1
     * to 0, which is 0 when none were active.
     */
    public int clearActivePunishments(UUID uuid, String name) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("""
                     UPDATE punishments
                     SET active=0
                     WHERE active=1 AND (target_uuid=? OR target_name_lower=lower(?))
                     """)) {
            s.setString(1, uuid == null ? null : uuid.toString());
            s.setString(2, name);
            return s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets active to 0 by id whatever its current state; an unknown id changes nothing.
     */
    public void deactivatePunishment(long id) {
        try (Connection c = source.getConnection();
             PreparedStatement s = c.prepareStatement("UPDATE punishments SET active=0 WHERE id=?")) {
            s.setLong(1, id);
            s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Public, and also the first step of balance and setBalance. An existing row keeps its balance
     * and only has its name refreshed to the one passed; a missing row is created at
     * economy.starting-balance, default 0. Example: with the setting at 100, a new player's row
     * starts at 100.
     */
    public void ensureBalance(UUID uuid, String name) {
        try (Connection c = source.getConnection()) {
            try (PreparedStatement select = c.prepareStatement("SELECT 1 FROM balances WHERE uuid=?")) {
                select.setString(1, uuid.toString());
                try (ResultSet r = select.executeQuery()) {
                    if (r.next()) {
                        try (PreparedStatement update = c.prepareStatement("UPDATE balances SET name=? WHERE uuid=?")) {
                            update.setString(1, name);
                            update.setString(2, uuid.toString());
                            update.executeUpdate();
                        }
                        return;
                    }
                }
            }
            try (PreparedStatement insert = c.prepareStatement("INSERT INTO balances(uuid,name,balance) VALUES(?,?,?)")) {
                insert.setString(1, uuid.toString());
                insert.setString(2, name);
                insert.setDouble(3, plugin.getConfig().getDouble("economy.starting-balance", 0D));
                insert.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads columns by name, so it works with the SELECT * queries whatever their column order;
     * public_visit equal to 1 becomes true.
     */
    private SkyblockIsland readIsland(ResultSet r) throws SQLException {
        return new SkyblockIsland(r.getLong("id"), UUID.fromString(r.getString("owner_uuid")), r.getString("owner_name"),
                r.getString("world"), r.getInt("x"), r.getInt("z"), r.getInt("radius"), r.getInt("level"),
                r.getInt("public_visit") == 1);
    }

    private SkyblockMember readMember(ResultSet r) throws SQLException {
        return new SkyblockMember(r.getLong("island_id"), UUID.fromString(r.getString("uuid")), r.getString("name"),
                r.getString("role"), r.getInt("can_build") == 1, r.getInt("can_visit") == 1, r.getInt("can_manage") == 1);
    }

    /**
     * created_at and updated_at are in the row but not carried into the record.
     */
    private OneBlockRecord readOneBlock(ResultSet r) throws SQLException {
        return new OneBlockRecord(UUID.fromString(r.getString("uuid")), r.getString("name"), r.getString("world"),
                r.getInt("x"), r.getInt("z"), r.getInt("phase"), r.getInt("broken"));
    }

    /**
     * created_at is not carried into the record.
     */
    private NpcRecord readNpc(ResultSet r) throws SQLException {
        return new NpcRecord(r.getLong("id"), UUID.fromString(r.getString("owner_uuid")), r.getString("owner_name"),
                r.getString("name"), r.getString("world"), r.getDouble("x"), r.getDouble("y"), r.getDouble("z"),
                r.getFloat("yaw"), r.getFloat("pitch"), r.getString("entity_type"), r.getString("action_type"),
                r.getString("action_value"));
    }

    /**
     * getLong returns 0 for a SQL NULL, so wasNull is what tells a row with no expiry apart from
     * one that expires at 0. A null or blank target_uuid becomes a null UUID.
     */
    private PunishmentRecord readPunishment(ResultSet r) throws SQLException {
        String rawUuid = r.getString("target_uuid");
        long expiresAt = r.getLong("expires_at");
        // must be checked right after reading expires_at, before any other column is read
        boolean noExpiry = r.wasNull();
        return new PunishmentRecord(r.getLong("id"), r.getString("type"),
                rawUuid == null || rawUuid.isBlank() ? null : UUID.fromString(rawUuid),
                r.getString("target_name"), r.getString("source_name"), r.getString("reason"),
                r.getLong("created_at"), noExpiry ? null : expiresAt, r.getInt("active") == 1);
    }

    /**
     * Shuts down the pool and its connections; afterwards HikariCP refuses new connections, so
     * data methods throw IllegalStateException.
     */
    public void close() {
        if (source != null) source.close();
    }

    /**
     * password holds whatever string register was given, paired with the algorithm label stored
     * next to it.
     */
    public record UserRecord(String password, String algorithm) {
    }

    public record BalanceEntry(UUID uuid, String name, double balance) {
    }

    /**
     * id is the generated key from the database, and publicVisit mirrors the 0 or 1 public_visit
     * column.
     */
    public record SkyblockIsland(long id, UUID owner, String ownerName, String world, int x, int z, int radius, int level, boolean publicVisit) {
    }

    /**
     * Role is free text; skyblockMemberHasPermission treats "OWNER" in any case as holding every
     * permission.
     */
    public record SkyblockMember(long islandId, UUID uuid, String name, String role, boolean canBuild, boolean canVisit, boolean canManage) {
    }

    /**
     * createdAt is the epoch-millisecond time the invite was inserted.
     */
    public record SkyblockInvite(long islandId, UUID uuid, UUID invitedBy, long createdAt) {
    }

    /**
     * owner is the row key; the record holds no timestamps, so updateOneBlock sets updated_at
     * itself.
     */
    public record OneBlockRecord(UUID owner, String name, String world, int x, int z, int phase, int broken) {
    }

    public record NpcRecord(long id, UUID owner, String ownerName, String name, String world, double x, double y, double z,
                            float yaw, float pitch, String entityType, String actionType, String actionValue) {
    }

    /**
     * targetUuid is null for name-only punishments, and expiresAt is a boxed Long that is null
     * when the row has no expiry.
     */
    public record PunishmentRecord(long id, String type, UUID targetUuid, String targetName, String sourceName,
                                   String reason, long createdAt, Long expiresAt, boolean active) {
    }
}
