/*
 * Runs one scripted session against a MySQL or MariaDB database, then reads the stored rows back
 * over JDBC. It then starts a second Host on the same temp folder with no settings and checks that
 * the ban, the NPC and the island members come back. The eight tables are dropped first, and the
 * mysql.* fields feed both the plugin settings and the test's own connections.
 */
package com.talmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2: the jobs keep their data in a MySQL/MariaDB server (the machine's MariaDB unless -Dmysql.* says otherwise). */
class MySqlTest {
  @TempDir Path dir;
  final String host = System.getProperty("mysql.host", "127.0.0.1"), port = System.getProperty("mysql.port", "3306"),
      database = System.getProperty("mysql.database", "test"), user = System.getProperty("mysql.username", "root"), password = System.getProperty("mysql.password", "");

  @Test void j2MySql() throws Exception {
    try (Connection c = connect(); Statement s = c.createStatement()) {
      // Dropping first keeps rows from an earlier run out of the counts and balances asserted
      // below.
      for (String table : List.of("users", "balances", "skyblock_islands", "skyblock_members", "skyblock_invites", "oneblock_progress", "npcs", "punishments")) {
        s.executeUpdate("DROP TABLE IF EXISTS " + table);
      }
    }
    // The settings are flat key/value pairs, and the port goes in as an int. The 20.0 starting
    // balance sets the numbers checked below.
    Object[] settings = {"database.type", "mysql", "database.mysql", Map.of("host", host, "port", Integer.parseInt(port), "database", database, "username", user, "password", password),
        "auth.hashing.bcrypt-rounds", 4, "economy.starting-balance", 20.0};
    try (Host h = new Host(dir, settings)) {
      h.expect("join Alice op\njoin Bob\njoin Carol\nAlice /register pw pw\nBob /register pw pw\nCarol /register pw pw\nquit Alice\njoin Alice op\nAlice /login pw\n"
              + "Alice /pay Bob 5\nAlice /skyblock\nAlice /skyblock invite Bob\nAlice /skyblock invite Carol\nBob /skyblock accept\nAlice /oneblock\n"
              + "Alice /npc create Guide\nAlice /ban Dave Cheating",
          "Alice < You are logged in.", "Alice < You paid 5.00 to Bob.", "Bob < You joined the island.", "Alice < NPC created.", "Alice < Dave was banned: Cheating");
    }
    try (Connection c = connect(); Statement s = c.createStatement()) {
      // All three players registered. Alice pays 5, so she has 20 - 5 = 15.0 and Bob has 20 + 5 =
      // 25.0.
      assertEquals("3 15.0 25.0", one(s, "SELECT COUNT(*) FROM users") + " " + one(s, "SELECT balance FROM balances WHERE name='Alice'") + " " + one(s, "SELECT balance FROM balances WHERE name='Bob'"));
      // Carol is invited but never accepts, so only Alice and Bob are members.
      assertEquals("Alice Bob", one(s, "SELECT GROUP_CONCAT(name ORDER BY name SEPARATOR ' ') FROM skyblock_members"));
      assertEquals("1 1 Guide", one(s, "SELECT COUNT(*) FROM skyblock_invites") + " " + one(s, "SELECT COUNT(*) FROM oneblock_progress") + " " + one(s, "SELECT name FROM npcs"));
      // Dave never joined, yet his ban is stored under the lowercased name.
      assertEquals("dave", one(s, "SELECT target_name_lower FROM punishments WHERE active=1"));
    }
    // No settings are passed here, so these checks hold only if this Host reaches the data the
    // first one wrote.
    try (Host h = new Host(dir)) {
      h.expect("join Dave\njoin Alice op\nAlice /login pw\nAlice /npc list\nAlice /skyblock members",
          "Dave kicked: You are banned from this server. / Reason: Cheating / Expires: never", "Alice < NPCs: [1:Guide]", "Alice < Members: [Alice, Bob]");
    }
  }

  private Connection connect() throws SQLException { return DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, user, password); }

  /**
   * Reads the first column of the first row, so the query must yield at least one row.
   */
  private static String one(Statement s, String sql) throws SQLException {
    try (ResultSet r = s.executeQuery(sql)) { r.next(); return r.getString(1); }
  }
}
