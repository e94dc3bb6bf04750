/*
 * Each test starts the server with the plugin in its own temporary folder, plays player and
 * console lines, and checks the printed lines, block types, locations and stored records. Settings
 * passed to Host are written to config.yml before startup. Settings changed through getConfig
 * during a test take effect without a restart. Most tests turn auth off so that players can act at
 * once.
 */
package com.talmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One short test a job of shared/jobs.md, each played as a player would through the stand-in console. */
class JobsTest {
  /**
   * JUnit gives each test a fresh folder; plugins/TalmeZo under it is the plugin's data folder.
   */
  @TempDir Path dir;

  @Test void j1StartAndStop() throws Exception {
    Host h = new Host(dir);
    // The startup log must report the Towny check and exactly 72 registered commands.
    assertTrue(h.out.containsAll(List.of("[INFO] Towny not installed; integration skipped.", "[INFO] TalmeZo enabled with 72 commands.")), h.out::toString);
    for (String file : List.of("config.yml", "lang/en.yml", "lang/tr.yml", "data.db")) assertTrue(Files.exists(dir.resolve("plugins/TalmeZo/" + file)), file);
    for (String world : List.of("smp", "skyblock", "oneblock")) assertTrue(Bukkit.getWorld(world) != null, world);
    // These are samples of the starter island at the skyblock world's origin: dirt, stone beneath
    // it, air past its edge at x 3, and a chest with a lava bucket.
    assertEquals("DIRT", h.block("skyblock", 2, 64, -2));
    assertEquals("STONE", h.block("skyblock", -2, 63, 2));
    assertEquals("AIR", h.block("skyblock", 3, 64, 0));
    assertTrue(h.block("skyblock", -1, 65, -1).startsWith("CHEST holding LAVA_BUCKETx1"));
    assertEquals("GRASS_BLOCK", h.block("oneblock", 0, 64, 0));
    h.close();
    assertFalse(Bukkit.getPluginManager().isPluginEnabled("TalmeZo"));
    // After close the plugin is disabled, and database calls then throw IllegalStateException.
    assertThrows(IllegalStateException.class, () -> h.plugin.database().baltop(1));

    // A separate root keeps the failed start away from the first data folder; the SQLite path
    // points into folders that do not exist, so initialisation fails with a SEVERE line and the
    // plugin stays disabled.
    Host broken = new Host(dir.resolve("broken"), "database.sqlite-file", "no/such/folder/data.db");
    assertTrue(Host.printed(broken.out, "[SEVERE] Database initialization failed"), broken.out::toString);
    assertFalse(Bukkit.getPluginManager().isPluginEnabled("TalmeZo"));
    broken.close();
  }

  @Test void j3SettingsMigrationAndUltimate() throws Exception {
    // The lang folder is created first, so en.yml already holds one custom key before the plugin
    // starts; getParent gives the data folder.
    Path data = Files.createDirectories(dir.resolve("plugins/TalmeZo/lang")).getParent();
    Files.writeString(data.resolve("lang/en.yml"), "done: '&aAll set.'\n");
    try (Host h = new Host(dir, "economy.starting-balance", 40.0, "auth.enabled", false)) {
      YamlConfiguration config = YamlConfiguration.loadConfiguration(data.resolve("config.yml").toFile());
      // The preset starting balance of 40 survives, while missing defaults such as economy.enabled
      // and an island spacing of 500 are added.
      assertEquals(40.0, config.getDouble("economy.starting-balance"));
      assertTrue(config.getBoolean("economy.enabled") && config.getInt("worlds.skyblock.island-spacing") == 500);
      YamlConfiguration en = YamlConfiguration.loadConfiguration(data.resolve("lang/en.yml").toFile());
      // Migration keeps the custom done text and adds the missing reloaded key.
      assertEquals("&aAll set.", en.getString("done"));
      assertEquals("&aTalmeZo reloaded.", en.getString("reloaded"));
      // /gmc answers with the custom done text, so the file's own message is used.
      h.expect("join Alice op\nAlice /ultimate\nAlice /gmc", "Alice < TalmeZo v1.0.0 | /ultimate reload", "Alice < All set.");
      h.plugin.getConfig().set("tab.header", List.of("Changed"));
      h.plugin.saveConfig();
      // The header that was edited and saved through getConfig shows in the tab list after
      // /ultimate reload and two ticks.
      h.expect("Alice /ultimate reload\ntick 2", "Alice < TalmeZo reloaded.", "Alice tab-list: Changed | Online: 1/20");
    }
  }

  @Test void j4Languages() throws Exception {
    try (Host h = new Host(dir, "language", "tr", "auth.enabled", false, "economy.starting-balance", 10.0)) {
      // With language tr the Turkish texts are used: paying 2.5 out of a starting 10 leaves 7.50,
      // and /heal without op is refused.
      h.expect("join Alice\njoin Bob\nAlice /pay Bob 2.5\nAlice /balance\nAlice /heal",
          "Alice < Bob adlı oyuncuya 2.50 ödedin.", "Alice < Bakiye: 7.50", "Alice < Bunun için iznin yok.");
    }
  }

  @Test void j5Login() throws Exception {
    try (Host h = new Host(dir, "auth.hashing.bcrypt-rounds", 4)) {
      // Before registering, the move, the chat and /balance are all blocked, and only the register
      // prompt shows.
      List<String> out = h.expect("join Alice\nAlice move 5 65 5\nAlice hello\nAlice /balance\nAlice break 3 64 3\nAlice place 3 65 3 DIRT",
          "Alice < Please register with /register <password> <password>.");
      assertFalse(Host.printed(out, "Balance") || Host.printed(out, "<Alice> hello"), out::toString);
      // The move to x 5 was cancelled, so Alice stays at her join x of 0.5; the break and the
      // place were cancelled as well.
      assertEquals(0.5, h.player("Alice").getLocation().getX());
      assertEquals("GRASS_BLOCK", h.block("world", 3, 64, 3));
      assertEquals("AIR", h.block("world", 3, 65, 3));
      // Mismatched passwords are refused; a matching pair registers and logs in at once, after
      // which moving works.
      h.expect("Alice /register one two\nAlice /register secret secret\nAlice /balance\nAlice move 5 65 5",
          "Alice < The passwords do not match.", "Alice < You are registered and logged in.", "Alice < Balance: 0.00");
      assertEquals(5.0, h.player("Alice").getLocation().getX());
      // Quitting logs the player out, so a rejoin asks for /login, and a wrong password does not
      // unlock.
      h.expect("quit Alice\njoin Alice\nAlice /balance\nAlice /login wrong\nAlice /login secret\nAlice /balance",
          "Alice < Please log in with /login <password>.", "Alice < Wrong password.", "Alice < You are logged in.", "Alice < Balance: 0.00");
      // An algorithm changed at runtime applies to Bob's new registration, and his stored record
      // names SHA256.
      h.plugin.getConfig().set("auth.hashing.algorithm", "SHA256");
      h.expect("join Bob\nBob /register pw pw\nquit Bob\njoin Bob\nBob /login pw", "Bob < You are logged in.");
      assertEquals("SHA256", h.plugin.database().user(h.player("Bob").getUniqueId()).orElseThrow().algorithm());
      String unsalted = "30c952fab122c3f9759f02a6d95c3758b246b4fee239957b2d4fee46e26170c4";
      // Bob's stored hash must differ from this fixed value, while Dave, given exactly this value
      // as his SHA256 hash, must still log in with pw.
      assertNotEquals(unsalted, h.plugin.database().user(h.player("Bob").getUniqueId()).orElseThrow().password());
      h.run("join Dave");
      h.plugin.database().register(h.player("Dave").getUniqueId(), "Dave", unsalted, "SHA256");
      h.expect("Dave /login pw", "Dave < You are logged in.");
      h.plugin.getConfig().set("auth.enabled", false);
      h.expect("join Carol\nCarol /balance", "Carol < Balance: 0.00");
    }
  }

  @Test void j6Economy() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false, "economy.starting-balance", 100.0)) {
      // Both start with 100: paying 30 leaves Alice 70 and Bob 130, paying 500 fails, and /baltop
      // lists Bob first.
      h.expect("join Alice\njoin Bob\nAlice /pay Bob 30\nAlice /pay Bob 500\nBob /balance Alice\nAlice /baltop",
          "Alice < You paid 30.00 to Bob.", "Alice < Not enough money.", "Bob < Alice balance: 70.00",
          "Alice < Richest players:", "Alice < 1. Bob - 130.00", "Alice < 2. Alice - 70.00");
      // Give 5 raises Alice to 75, take 10 lowers Bob to 120, and set replaces Alice's 75 with
      // 1.50.
      h.expect("console money give Alice 5\nconsole money take Bob 10\nconsole money set Alice 1.5\nAlice /balance",
          "CONSOLE < Gave 5.00 to Alice.", "CONSOLE < Took 10.00 from Bob.", "CONSOLE < Set the balance of Alice to 1.50.", "Alice < Balance: 1.50");
    }
  }

  @Test void j7SkyblockIsland() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      // Alice's island is centred at x 500, one island spacing from the origin, and she lands at
      // 500.5, 66.0, 0.5.
      h.expect("join Alice\nAlice /skyblock", "Alice < Teleported.");
      assertTrue(h.run("player Alice").getFirst().startsWith("Alice: skyblock 500.5 66.0 0.5"));
      assertEquals("GRASS_BLOCK", h.block("skyblock", 503, 64, 3));
      assertEquals("STONE", h.block("skyblock", 497, 61, -3));
      assertTrue(h.block("skyblock", 502, 65, 0).startsWith("CHEST holding LAVA_BUCKETx1,WATER_BUCKETx1"));
      // info before and after /skyblock public shows the flag turning from false to true at level
      // 1 with radius 16.
      h.expect("Alice /skyblock info\nAlice /skyblock members\nAlice /skyblock public\nAlice /skyblock info",
          "Alice < Island Alice level=1 radius=16 public=false", "Alice < Members: [Alice]", "Alice < Island Alice level=1 radius=16 public=true");
      // The owner may break on her own island, and reset then restores the grass block.
      h.run("Alice break 501 64 1");
      assertEquals("AIR", h.block("skyblock", 501, 64, 1));
      h.expect("Alice /skyblock reset", "Alice < Your island was reset.");
      assertEquals("GRASS_BLOCK", h.block("skyblock", 501, 64, 1));
      h.expect("Alice /skyblock delete", "Alice < Your island was deleted.");
      assertEquals("AIR", h.block("skyblock", 500, 64, 0));
      assertTrue(h.plugin.database().skyblockIslands().isEmpty());
    }
  }

  @Test void j8SkyblockGui() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      // GUI slots are 11 for upgrade, 13 for home, 15 for the public toggle and 22 for status.
      h.expect("join Alice\nAlice /skyblock gui",
          "Alice sees \"SkyBlock Island\": 11 EMERALD_BLOCK \"Upgrade island\", 13 GRASS_BLOCK \"Teleport home\", 15 OAK_DOOR \"Toggle public visit\", 22 SUNFLOWER \"Show island status\"");
      h.expect("Alice click 11", "Alice < An upgrade costs 2500.00.");
      // 3000 given minus the 2500 upgrade leaves 500, and level 2 raises the radius from 16 to 18.
      h.expect("console money give Alice 3000\nAlice click 11\nAlice click 15\nAlice click 22\nAlice /balance",
          "Alice < Island upgraded to level 2.", "Alice < Public visiting toggled.", "Alice < Island level 2, radius 18, public=true", "Alice < Balance: 500.00");
      h.run("Alice click 13");
      assertEquals("skyblock", h.player("Alice").getWorld().getName());
      assertEquals(500.5, h.player("Alice").getLocation().getX());
      // With the skyblock world disabled the upgrade click does nothing: 500 plus the 3000 gives
      // 3500, with no charge and no upgraded line.
      h.plugin.getConfig().set("worlds.skyblock.enabled", false);
      List<String> out = h.expect("console money give Alice 3000\nAlice /skyblock gui\nAlice click 11\nAlice /balance", "Alice < Balance: 3500.00");
      assertFalse(Host.printed(out, "upgraded"), out::toString);
    }
  }

  @Test void j9SkyblockSharing() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      // Bob is neither a member nor invited, so he cannot visit Alice's private island.
      h.expect("join Alice\njoin Bob\njoin Carol\njoin Dave\nAlice /skyblock\nCarol /skyblock\nBob /skyblock visit Alice",
          "Bob < You do not have access to this island.");
      // Accepting from Carol, who sent no invite, fails even while Alice's invite is pending.
      h.expect("Alice /skyblock invite Bob\nBob /skyblock accept Carol", "Bob < No pending invite found.");
      // A pending invite already allows a visit, and accepting it makes Bob a member.
      h.expect("Bob /skyblock visit Alice\nBob /skyblock accept Alice\nAlice /skyblock members",
          "Bob < Teleported.", "Bob < You joined the island.", "Alice < Members: [Alice, Bob]");
      h.expect("Dave /skyblock visit Alice\nAlice /skyblock public\nDave /skyblock visit Alice", "Dave < You do not have access to this island.", "Dave < Teleported.");
      // The owner's break and the member's place succeed; the public visitor's break and place are
      // both cancelled.
      h.run("Alice break 501 64 1", "Bob place 501 65 2 COBBLESTONE", "Dave break 499 64 -1", "Dave place 499 65 -1 DIRT");
      assertEquals("AIR", h.block("skyblock", 501, 64, 1));
      assertEquals("COBBLESTONE", h.block("skyblock", 501, 65, 2));
      assertEquals("GRASS_BLOCK", h.block("skyblock", 499, 64, -1));
      assertEquals("AIR", h.block("skyblock", 499, 65, -1));
      // Granting Dave build permission lets the same break through.
      h.run("Alice /skyblock perm Dave build allow", "Dave break 499 64 -1");
      assertEquals("AIR", h.block("skyblock", 499, 64, -1));
    }
  }

  @Test void j10OneBlock() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      h.expect("join Alice\nAlice /oneblock", "Alice < Teleported.");
      // Alice's OneBlock also sits at x 500, and the one block at 500 65 0 is just below her feet
      // at y 66.
      assertTrue(h.run("player Alice").getFirst().startsWith("Alice: oneblock 500.5 66.0 0.5"));
      String first = h.block("oneblock", 500, 65, 0);
      h.run("Alice break 500 65 0");
      // Breaking the one block puts a new block in its place and drops an item of the type that
      // was broken.
      assertNotEquals("AIR", h.block("oneblock", 500, 65, 0));
      assertTrue(h.run("entities oneblock").stream().anyMatch(l -> l.contains(" ITEM ")));
      assertTrue(Bukkit.getWorld("oneblock").getEntities().stream().anyMatch(e -> e instanceof org.bukkit.entity.Item i && i.getItemStack().getType().name().equals(first)));
      h.expect("Alice /oneblock info", "Alice < OneBlock phase=Starter broken=1");
      // Nine more breaks make ten, which prints the progress line.
      List<String> out = h.run("Alice break 500 65 0", "Alice break 500 65 0", "Alice break 500 65 0", "Alice break 500 65 0", "Alice break 500 65 0",
          "Alice break 500 65 0", "Alice break 500 65 0", "Alice break 500 65 0", "Alice break 500 65 0");
      assertTrue(out.contains("Alice < OneBlock: 10 blocks broken."), out::toString);
      // A break of any other block in the OneBlock world is cancelled and not counted: the placed
      // dirt stays and the count remains 10.
      h.run("Alice place 501 65 0 DIRT", "Alice break 501 65 0", "Alice /oneblock home");
      assertEquals("DIRT", h.block("oneblock", 501, 65, 0));
      h.expect("Alice /oneblock phase", "Alice < OneBlock phase=Starter broken=10");
    }
  }

  @Test void j11Npcs() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false, "economy.starting-balance", 3.0)) {
      // Greeter is made at Alice's join spot, and Runner, with a command action, after she moves
      // to 8 65 8; the ids follow creation order, 1 and 2.
      h.expect("join Alice op\njoin Bob\nAlice /npc create Greeter\nAlice move 8 65 8\nAlice /npc create Runner command /balance\nAlice /npc list",
          "Alice < NPC created.", "Alice < NPCs: [1:Greeter, 2:Runner]");
      String greeter = h.entity("world", "Greeter"), runner = h.entity("world", "Runner");
      // Greeter's default message greets the clicker, and Runner's /balance runs as Bob, showing
      // his starting 3.00.
      h.expect("Bob interact " + greeter + "\nBob interact " + runner, "Bob < Hello Bob", "Bob < Balance: 3.00");
      // Renaming respawns the entity, so nothing is tagged Greeter afterwards; an unknown field
      // such as colour is refused.
      h.expect("Alice /npc edit 1 name Host\nAlice /npc edit 1 action message &aHi %player%\nAlice /npc edit 1 colour x",
          "Alice < NPC updated.", "Alice < Unknown NPC field.");
      assertNull(h.entity("world", "Greeter"));
      // The new action puts the clicker's name in place of %player% and parses the & colour code.
      h.expect("Bob interact " + h.entity("world", "Host"), "Bob < Hi Bob");
      h.run("Alice /npc spawn 1", "Alice /npc teleport 1");
      // Spawning NPC 1 again replaces its entity, so exactly one Host entity remains.
      assertEquals(1, h.run("entities world").stream().filter(l -> l.contains("\"Host\"")).count());
      // Teleporting to NPC 1 brings Alice back to x 0.5, where Greeter was created.
      assertEquals(0.5, h.player("Alice").getLocation().getX());
      // The unknown id 99 reports not found; removing 2 drops both its list entry and its entity.
      h.expect("Alice /npc remove 2\nAlice /npc remove 99\nAlice /npc spawn 99\nAlice /npc list", "Alice < NPC removed.", "Alice < NPC not found.", "Alice < NPCs: [1:Host]");
      assertNull(h.entity("world", "Runner"));
    }
  }

  @Test void j12AdminMenu() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      // Admin menu slots are 10 heal, 12 feed, 14 flight, 16 vanish and 22 world list.
      h.expect("join Alice op\njoin Bob\nAlice /adminmenu",
          "Alice sees \"TalmeZo Admin\": 10 GOLDEN_APPLE \"Heal\", 12 COOKED_BEEF \"Feed\", 14 FEATHER \"Toggle flight\", 16 ENDER_EYE \"Toggle vanish\", 22 GRASS_BLOCK \"List worlds\"");
      Player alice = h.player("Alice");
      alice.setHealth(4); alice.setFoodLevel(2);
      h.expect("Alice click 10\nAlice click 12\nAlice click 14\nAlice click 16\nAlice click 22", "Alice < Worlds: world, smp, skyblock, oneblock");
      assertTrue(alice.getHealth() == 20 && alice.getFoodLevel() == 20 && alice.getAllowFlight());
      assertFalse(h.player("Bob").canSee(alice));
      // The menu is still open after the clicks, with its heal item in slot 10.
      assertEquals(Material.GOLDEN_APPLE, alice.getOpenInventory().getTopInventory().getItem(10).getType());
    }
  }

  @Test void j13SelfCommands() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      h.run("join Alice op");
      Player p = h.player("Alice");
      p.setHealth(3); p.setFoodLevel(1);
      h.run("Alice /heal", "Alice /feed", "Alice /fly", "Alice /speed 5", "Alice /god");
      // /speed 5 gives a fly speed of 0.5.
      assertTrue(p.getHealth() == 20 && p.getFoodLevel() == 20 && p.isFlying() && p.getFlySpeed() == 0.5f && p.isInvulnerable());
      // Each pair is a command and the game mode it must set, covering /gamemode and the gms,
      // gmsp, gma and gmc aliases.
      for (String[] mode : new String[][] {{"gamemode creative", "CREATIVE"}, {"gms", "SURVIVAL"}, {"gmsp", "SPECTATOR"}, {"gma", "ADVENTURE"}, {"gmc", "CREATIVE"}}) {
        h.run("Alice /" + mode[0]);
        assertEquals(GameMode.valueOf(mode[1]), p.getGameMode());
      }
      ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
      Damageable worn = (Damageable) sword.getItemMeta();
      // The held sword has 300 damage; /repair must bring it to 0, then /hat moves the sword to
      // the helmet and empties the hand.
      worn.setDamage(300); sword.setItemMeta(worn);
      p.getInventory().setItemInMainHand(sword);
      h.run("Alice /repair");
      assertEquals(0, ((Damageable) p.getInventory().getItemInMainHand().getItemMeta()).getDamage());
      h.run("Alice /hat");
      assertEquals(Material.DIAMOND_SWORD, p.getInventory().getHelmet().getType());
      assertTrue(p.getInventory().getItemInMainHand().getType().isAir());
      p.getInventory().addItem(new ItemStack(Material.COAL, 5));
      h.run("Alice /clearinv");
      assertTrue(p.getInventory().isEmpty());
      h.expect("Alice /workbench\nAlice /enderchest", "Alice sees \"Crafting\":", "Alice sees \"Ender Chest\":");
      h.run("Alice /tppos 40 70 -20");
      assertEquals(40.0, p.getLocation().getX());
      // /back after /tppos returns to the spot before that teleport, x 0.5.
      h.run("Alice /back");
      assertEquals(0.5, p.getLocation().getX());
      h.run("Alice /weather thunder", "Alice /time night");
      World world = p.getWorld();
      // /time night must set the world time to 13000.
      assertTrue(world.hasStorm() && world.isThundering() && world.getTime() == 13000);
      h.expect("Alice /chunkinfo\nAlice /ping", "Alice < Chunk 0,0 | entities 1", "Alice < Ping: 0ms");
    }
  }

  @Test void j14SpawnAndLobby() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      // With no lobby saved, /lobby refuses, and /spawn without a player spawn falls back to the
      // world spawn at x 0.5.
      h.expect("join Alice op\nAlice /lobby\nAlice move 9 65 9\nAlice /spawn", "Alice < Lobby is not configured.");
      assertEquals(0.5, h.player("Alice").getLocation().getX());
      // The lobby is saved at 20 65 20 and the player spawn at 30 65 -4, so /spawn lands at x 30.
      h.run("Alice move 20 65 20", "Alice /setlobby", "Alice move 30 65 -4", "Alice /setplayerspawn", "Alice move 0 65 0", "Alice /spawn");
      assertEquals(30.0, h.player("Alice").getLocation().getX());
      // /lobby from the smp world crosses back to the lobby's world.
      h.run("Alice /world smp", "Alice /lobby");
      assertEquals("world", h.player("Alice").getWorld().getName());
      assertEquals(20.0, h.player("Alice").getLocation().getX());
    }
    // A second server on the same folder reads the lobby saved by the first from config.yml, so
    // /lobby lands at z 20.
    try (Host h = new Host(dir)) {
      h.plugin.getConfig().set("auth.enabled", false);
      h.run("join Alice op", "Alice move 1 65 1", "Alice /lobby");
      assertEquals(20.0, h.player("Alice").getLocation().getZ());
      // /setspawn at the lobby moves the world's own spawn to z 20, and /spawn lands there too.
      h.run("Alice /setspawn", "Alice move 3 65 3", "Alice /spawn");
      assertEquals(20.0, h.player("Alice").getLocation().getZ());
      assertEquals(20.0, h.player("Alice").getWorld().getSpawnLocation().getZ());
    }
  }

  @Test void j15ActingOnPlayers() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      h.run("join Alice op", "join Bob", "Bob move 7 65 7", "Alice /tp Bob");
      assertEquals(7.0, h.player("Alice").getLocation().getX());
      h.run("Alice move 2 65 2", "Alice /tphere Bob", "Alice /giveitem Bob diamond 3", "Alice /burn Bob");
      Player bob = h.player("Bob");
      assertEquals(2.0, bob.getLocation().getX());
      // /burn sets 200 fire ticks, and /extinguish later brings them to 0.
      assertEquals(200, bob.getFireTicks());
      // /invsee shows Bob's 3 diamonds in slot 0, /playerinfo reports UUID, IP, world and ping,
      // and /sudo runs /balance as Bob.
      h.expect("Alice /invsee Bob\nAlice /endersee Bob\nAlice /extinguish Bob\nAlice /playerinfo Bob\nAlice /sudo Bob /balance",
          "Alice sees \"Inventory\": 0 DIAMOND x3", "Alice sees \"Ender Chest\":", "Alice < Bob UUID=" + bob.getUniqueId() + " IP=127.0.0.1 world=world ping=0", "Bob < Balance: 0.00");
      assertEquals(0, bob.getFireTicks());
      h.run("Alice /vanish Bob", "join Carol");
      // Vanish hides Bob from Alice and also from Carol, who joins only afterwards.
      assertFalse(h.player("Alice").canSee(bob) || h.player("Carol").canSee(bob));
      h.run("Alice /killplayer Bob");
      assertEquals(0, bob.getHealth());
      // After the kick Bob is no longer online, so the lookup gives null.
      h.expect("Alice /kick Bob Be nice", "Bob kicked: Be nice");
      assertNull(h.player("Bob"));
    }
  }

  @Test void j16MuteAndFreeze() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      // Muted chat gets a notice instead of being sent; frozen Bob may move within his block to
      // 0.9, but not to x 5.
      List<String> out = h.run("join Alice op", "join Bob", "Alice /mute Bob", "Bob hi there", "Alice /freeze Bob", "Bob move 0.9 65 0.2", "Bob move 5 65 5");
      assertTrue(out.contains("Bob < You are muted.") && !Host.printed(out, "<Bob> hi there"), out::toString);
      assertEquals(0.9, h.player("Bob").getLocation().getX());
      Player bob = h.player("Bob");
      // Freezing leaves freeze ticks above zero but below the maximum.
      assertTrue(bob.getFreezeTicks() > 0 && bob.getFreezeTicks() < bob.getMaxFreezeTicks(), () -> "freeze ticks " + bob.getFreezeTicks());
      h.run("Alice /unfreeze Bob", "Alice /unmute Bob", "Bob move 5 65 5");
      assertEquals(5.0, h.player("Bob").getLocation().getX());
      h.expect("Bob hi again", "Alice < <Bob> hi again");
    }
  }

  @Test void j17Bans() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      // Banning an online player kicks him with the ban screen, and never as the expiry marks a
      // permanent ban.
      h.expect("join Bob\nconsole ban Bob Griefing", "Bob kicked: You are banned from this server. / Reason: Griefing / Expires: never", "CONSOLE < Bob was banned: Griefing");
      h.expect("join Bob", "Bob kicked: You are banned from this server. / Reason: Griefing / Expires: never");
      // Unbanning by the lower-case name still clears the ban; a second unban finds nothing.
      h.expect("console unban bob\njoin Bob\nconsole unban Bob", "CONSOLE < bob was unbanned.", "CONSOLE < No active ban found.");
      assertTrue(h.player("Bob") != null);
      List<String> out = h.run("console tempban Bob 1h Spam", "join Bob");
      // The expected expiry is formatted from the stored record with the manager's own formatter,
      // so it matches to the minute.
      String expiry = h.plugin.moderation().formatExpiry(h.plugin.database().activePunishment(null, "Bob").orElseThrow().expiresAt());
      assertTrue(out.contains("CONSOLE < Bob was banned until " + expiry + ": Spam") && out.contains("Bob kicked: You are banned from this server. / Reason: Spam / Expires: " + expiry), out::toString);
      // A duration without a number and a unit is refused with the parser's message.
      h.expect("console tempban Bob soon", "CONSOLE < Invalid duration. Use a number followed by s, m, h or d, e.g. 30m.");
      // A temporary ban that ended a second ago is lifted when Carol joins, so she gets in and no
      // active ban remains.
      h.plugin.database().createPunishment("TEMPBAN", null, "Carol", "CONSOLE", "Old", System.currentTimeMillis() - 1000);
      h.run("join Carol");
      assertTrue(h.player("Carol") != null);
      assertTrue(h.plugin.database().activePunishment(null, "Carol").isEmpty());
    }
  }

  @Test void j18WorldsAndServer() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      // The skyblock world is empty away from its island, while smp has terrain with stone at y
      // 62.
      assertEquals("AIR", h.block("skyblock", 0, 62, 0));
      assertEquals("STONE", h.block("smp", 0, 62, 0));
      // The void type gives an empty world; without a type the world has grass at y 64.
      h.expect("join Alice op\nAlice /worldcreate empty void\nAlice /worldcreate farm\nAlice /worldlist",
          "Alice < Worlds: world, smp, skyblock, oneblock, empty, farm");
      assertEquals("AIR", h.block("empty", 4, 64, 4));
      assertEquals("GRASS_BLOCK", h.block("farm", 4, 64, 4));
      h.run("Alice /world farm");
      assertEquals("farm", h.player("Alice").getWorld().getName());
      // farm is unloaded, the main world is refused, the broadcast reaches both player and
      // console, and /gc prints memory and entity counts.
      h.expect("Alice /worlddelete farm\nAlice /worlddelete world\nAlice /worldlist\nAlice /broadcast Restart soon\nAlice /gc",
          "Alice < World cannot be unloaded.", "Alice < Worlds: world, smp, skyblock, oneblock, empty", "Alice < Restart soon", "CONSOLE < Restart soon");
      assertTrue(Host.printed(h.out, "MB, entities: 1"));
    }
  }

  @Test void j19TrollCommands() throws Exception {
    // The troll group and each of its commands are switched on through the settings.
    try (Host h = new Host(dir, "auth.enabled", false, "troll.enabled", true, "troll.commands", java.util.Map.of("fakeban", true, "fakecrash", true,
        "fakeop", true, "faketnt", true, "fakelightning", true, "fakedeath", true, "fakechat", true, "fakelag", true, "fakejoin", true, "fakeleave", true))) {
      h.expect("join Alice op\njoin Bob\nAlice /fakeban Bob\nAlice /fakecrash Bob\nAlice /fakeop Bob\nAlice /faketnt Bob\nAlice /fakelightning Bob\n"
              + "Alice /fakedeath Bob\nAlice /fakechat Bob I love pie\nAlice /fakejoin Bob\nAlice /fakeleave Bob",
          "Bob title: Banned | Just kidding!", "Bob title: Connection lost | Fake crash", "Bob < You are now op! (not really)", "Bob hears ENTITY_TNT_PRIMED",
          "Bob sees 40 SMOKE particles", "lightning in world at 0 65 0", "Bob hears ENTITY_PLAYER_DEATH", "Alice < <Bob> I love pie", "Alice < Bob joined the game", "Alice < Bob left the game");
      // /fakelag slows Bob for 60 ticks and shows him a barrier under his spot at 6 64 6; after
      // the 40 ticks he is shown grass there again.
      h.expect("Bob move 6 65 6\nAlice /fakelag Bob\nBob move 9 65 9\ntick 40",
          "Bob effect: SLOWNESS for 60 ticks, amplifier 2", "Bob block change: 6 64 6 BARRIER", "Bob block change: 6 64 6 GRASS_BLOCK");
      h.plugin.getConfig().set("troll.commands.fakeop", false);
      h.expect("Alice /fakeop Bob", "Alice < This troll command is disabled.");
    }
  }

  @Test void j20TabCompletion() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      // Completions cover subcommands, temp-ban durations, item names by prefix, NPC action types
      // and online player names.
      h.expect("join Alice op\njoin Bob\nAlice tab /skyblock \nAlice tab /tempban Bob \nAlice tab /giveitem Bob dia\nAlice tab /npc edit 1 action c\nAlice tab /pay B",
          "Alice tab: accept, delete, go, gui, home, info, invite, members, perm, permission, public, reset, upgrade, visit",
          "Alice tab: 1d, 1h, 30m, 7d", "Alice tab: diamond, diamond_ore, diamond_sword", "Alice tab: command", "Alice tab: Bob");
    }
  }

  @Test void j21TabList() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      h.expect("join Alice", "Alice tab-list: TalmeZo / Welcome, Alice | Online: 1/20");
      // After Bob joins, 101 ticks pass and a refresh updates Alice's count to 2/20.
      h.expect("join Bob\ntick 101", "Alice tab-list: TalmeZo / Welcome, Alice | Online: 2/20", "Bob tab-list: TalmeZo / Welcome, Bob | Online: 2/20");
      h.plugin.getConfig().set("tab.enabled", false);
      h.plugin.saveConfig();
      // With tab disabled, the reload sends an empty header and footer to each player, and neither
      // later ticks nor a join send any more.
      h.expect("console ultimate reload", "Alice tab-list:  | ", "Bob tab-list:  | ");
      assertEquals(List.of(), h.run("tick 200"));
      assertFalse(Host.printed(h.run("join Carol"), "tab-list"), h.out::toString);
    }
  }

  /** A plugin named Towny, for j22. */
  public static class Towny extends org.bukkit.plugin.java.JavaPlugin {}

  @Test void j22TownyHook() throws Exception {
    try (Host h = new Host(dir, "towny.integration", false)) {
      // With the integration turned off, the startup log does not mention Towny at all.
      assertFalse(Host.printed(h.out, "Towny"), h.out::toString);
    }
    List<String> out = new java.util.ArrayList<>();
    // A separate root and console let a plugin named Towny be enabled before TalmeZo loads.
    standin.Console console = new standin.Console(dir.resolve("with-towny"), out::add);
    var plugins = console.server().getPluginManager();
    // The class loader answers every resource request with a plugin.yml that names the Towny class
    // above as main.
    plugins.enablePlugin(plugins.loadPlugin(new ClassLoader(getClass().getClassLoader()) {
      @Override public java.io.InputStream getResourceAsStream(String name) {
        return new java.io.ByteArrayInputStream(("name: Towny\nversion: 1\nmain: " + Towny.class.getName()).getBytes());
      }
    }));
    console.loadFromClassPath();
    console.run("stop");
    assertTrue(out.contains("[INFO] Towny detected; TalmeZo worlds are available to Towny."), out::toString);
  }

  @Test void j23Permissions() throws Exception {
    try (Host h = new Host(dir, "auth.enabled", false)) {
      List<String> out = h.run("join Alice op", "join Bob", "Bob /heal", "Bob /npc list", "Bob /skyblock", "Bob /oneblock", "Bob /baltop", "Bob /spawn", "Bob /lobby");
      // Of Bob's seven commands without op, exactly two are refused; /lobby is allowed and only
      // reports that no lobby is set.
      assertEquals(2, out.stream().filter(l -> l.equals("Bob < You do not have permission.")).count(), out::toString);
      assertTrue(out.contains("Bob < Lobby is not configured."), out::toString);
      // /heal from the console is refused as players only.
      h.expect("Alice /npc list\nconsole heal", "Alice < NPCs: []", "CONSOLE < Players only.");
    }
  }
}
