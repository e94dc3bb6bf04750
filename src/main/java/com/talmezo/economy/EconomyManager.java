/*
 * A thin facade over Database's balance operations: each method delegates directly with the
 * player's UUID and name, so missing accounts and odd amounts behave as Database defines. Only
 * enabled reads config, defaulting to true.
 */
package com.talmezo.economy;

import com.talmezo.TalmeZoPlugin;
import com.talmezo.data.Database;

import java.util.List;
import java.util.UUID;

public final class EconomyManager {
  private final TalmeZoPlugin plugin; private final Database database;
  public EconomyManager(TalmeZoPlugin plugin, Database database) { this.plugin = plugin; this.database = database; }
  public void ensure(UUID uuid, String name) { database.ensureBalance(uuid, name); }
  public double balance(UUID uuid, String name) { return database.balance(uuid, name); }
  public double deposit(UUID uuid, String name, double amount) { return database.deposit(uuid, name, amount); }
  /**
   * The boolean result is what callers check before granting anything bought.
   */
  public boolean withdraw(UUID uuid, String name, double amount) { return database.withdraw(uuid, name, amount); }
  public void set(UUID uuid, String name, double amount) { database.setBalance(uuid, name, amount); }
  public List<Database.BalanceEntry> top(int limit) { return database.baltop(limit); }
  public boolean enabled() { return plugin.getConfig().getBoolean("economy.enabled", true); }
}
