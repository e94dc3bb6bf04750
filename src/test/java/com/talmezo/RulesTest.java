/*
 * Checks the refusal messages and edge branches of the jobs through scripted sessions on a Host,
 * each test using its own temp folder. The tests cover payments and console money commands, the
 * login and register rules, argument errors, island spacing and protection, and the OneBlock phase
 * change. Settings go in as key/value pairs after the folder. Some checks read player or block
 * state directly instead of chat output.
 */
package com.talmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error paths the jobs rest on. */
class RulesTest {
  @TempDir Path dir;

  @Test void paymentsRefuseBadAmountsAndMissingFunds() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false, "economy.starting-balance", 100.0)) {
      // A zero amount and a non-number get different messages. A missing amount gives the usage
      // line, not a parse error.
      h.expect("join Alice\njoin Bob\nAlice /pay Bob 0\nAlice /pay Bob abc\nAlice /pay Nobody 5\nAlice /pay Bob",
          "Alice < Amount must be positive.", "Alice < Invalid amount.", "Alice < Player not found.", "Alice < Usage: /pay <player> <amount>");
      // Bob holds 100.0, so taking 100.01 is refused and taking 100 leaves exactly 0.00. Alice
      // keeps 100.00 because each /pay above was refused. An unknown action such as steal falls to
      // the usage line.
      h.expect("console money take Bob 100.01\nconsole money take Bob 100\nconsole money steal Bob 5\nBob /balance\nAlice /balance",
          "CONSOLE < Not enough money.", "CONSOLE < Took 100.00 from Bob.", "CONSOLE < Usage: /money <give|take|set> <player> <amount>", "Bob < Balance: 0.00", "Alice < Balance: 100.00");
    }
  }

  @Test void loginAndRegisterRefusals() throws Exception {
    try (Host h = new Host(dir, "auth.hashing.bcrypt-rounds", 4)) {
      // Login before registering is refused, and a bare /register gives usage. A second register
      // after a successful one reports the account already exists.
      h.expect("join Alice\nAlice /login secret\nAlice /register\nAlice /register pw pw\nAlice /register pw pw",
          "Alice < You are not registered. Use /register <password> <password>.", "Alice < Usage: /register <password> <password>", "Alice < You are already registered.");
    }
  }

  @Test void commandArgumentErrors() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      // A non-numeric NPC id reaches the player as the number-parse exception's own message. A
      // console sender is refused for player-only commands.
      h.expect("join Alice op\njoin Bob\nAlice /back\nAlice /gamemode flying\nAlice /world nowhere\nAlice /skyblock perm Bob build maybe\nAlice /npc remove abc\nconsole fly",
          "Alice < No previous location.", "Alice < Invalid game mode.", "Alice < World not found.", "Alice < Use allow or deny.",
          "Alice < For input string: \"abc\"", "CONSOLE < Players only.");
      // These lines expect no output, so the results are read from state: /speed 15 ends as walk
      // speed 1.0.
      h.run("Alice /speed 15", "Alice /time 6000");
      assertEquals(1.0f, h.player("Alice").getWalkSpeed());
      assertEquals(6000, h.player("Alice").getWorld().getTime());
    }
  }

  @Test void islandsAreSpacedAndProtectedWithinTheirRadius() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false, "economy.starting-balance", 5000.0)) {
      // Bob's island is made first, so Alice lands on the next one at x 1000.5. Her block at x
      // 1017 is not kept, and Bob's grass at 0 64 0 survives her break.
      h.run("join Alice", "join Bob", "Bob /skyblock", "Alice /skyblock", "Alice place 1017 65 0 DIRT", "Alice break 0 64 0");
      assertEquals(1000.5, h.player("Alice").getLocation().getX());
      assertEquals(List.of("AIR", "GRASS_BLOCK"), List.of(h.block("skyblock", 1017, 65, 0), h.block("skyblock", 0, 64, 0)));
      // With 5000 to spend, an upgrade and a click on menu slot 11 let the same placement at x
      // 1017 stay.
      h.run("Alice /skyblock upgrade", "Alice click 11", "Alice place 1017 65 0 DIRT");
      assertEquals("DIRT", h.block("skyblock", 1017, 65, 0));
      // The second accept finds no invite, so accepting consumes it.
      h.expect("Alice /skyblock invite Bob\nBob /skyblock accept\nBob /skyblock accept", "Bob < You joined the island.", "Bob < No pending invite found.");
    }
  }

  @Test void oneBlockMovesToTheNextPhase() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      // Alice's block is checked at x 500 and Bob's at x 1000, and breaking Bob's leaves it
      // unchanged.
      h.run("join Alice", "join Bob", "Alice /oneblock", "Bob /oneblock");
      String bobs = h.block("oneblock", 1000, 65, 0);
      h.run("Alice break 1000 65 0");
      assertEquals(bobs, h.block("oneblock", 1000, 65, 0));
      // Fifty breaks of her own block move Alice to the Mining phase, whose next block is an ore.
      for (int i = 0; i < 50; i++) h.run("Alice break 500 65 0");
      h.expect("Alice /oneblock info", "Alice < OneBlock phase=Mining broken=50");
      assertTrue(h.block("oneblock", 500, 65, 0).endsWith("_ORE"));
    }
  }
}
