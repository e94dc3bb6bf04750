package com.talmezo.moderation;

import com.talmezo.TalmeZoPlugin;
import com.talmezo.data.Database;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/** Bans and temporary bans, kept in the punishments table and enforced at login. */
public final class ModerationManager implements Listener {
  private static final Pattern DURATION = Pattern.compile("(\\d+)([smhd])");
  private static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
  private final TalmeZoPlugin plugin; private final Database database;
  public ModerationManager(TalmeZoPlugin plugin, Database database) { this.plugin = plugin; this.database = database; }
  /** An online target is stored with its UUID and kicked; an offline one is matched by name. */
  public void ban(String target, String source, String reason, Long expiresAt) {
    Player online = Bukkit.getPlayerExact(target);
    database.createPunishment(expiresAt == null ? "BAN" : "TEMPBAN", online == null ? null : online.getUniqueId(), target, source, reason, expiresAt);
    if (online != null) online.kick(screen(reason, expiresAt));
  }
  /** A whole number followed by s, m, h or d, e.g. 30m. */
  public long parseDurationMillis(String value) {
    Matcher m = DURATION.matcher(value.toLowerCase(Locale.ROOT));
    if (!m.matches()) throw new IllegalArgumentException("Invalid duration. Use a number followed by s, m, h or d, e.g. 30m.");
    long unit = switch (m.group(2)) { case "s" -> 1000L; case "m" -> 60_000L; case "h" -> 3_600_000L; default -> 86_400_000L; };
    return Long.parseLong(m.group(1)) * unit;
  }
  public String formatExpiry(Long expiresAt) { return expiresAt == null ? "never" : EXPIRY.format(Instant.ofEpochMilli(expiresAt)); }
  public boolean unban(String target) {
    Player online = Bukkit.getPlayerExact(target);
    return database.clearActivePunishments(online == null ? null : online.getUniqueId(), target) > 0;
  }
  /** The newest active punishment refuses the login; one past its expiry is lifted and the next is checked. */
  @EventHandler public void onLogin(AsyncPlayerPreLoginEvent event) {
    Optional<Database.PunishmentRecord> active;
    while ((active = database.activePunishment(event.getUniqueId(), event.getName())).isPresent()) {
      Database.PunishmentRecord punishment = active.get();
      if (punishment.expiresAt() == null || punishment.expiresAt() > System.currentTimeMillis()) {
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, screen(punishment.reason(), punishment.expiresAt())); return;
      }
      database.deactivatePunishment(punishment.id());
    }
  }
  private Component screen(String reason, Long expiresAt) { return plugin.messages().component("ban-screen", Map.of("reason", reason, "expires", formatExpiry(expiresAt))); }
}
