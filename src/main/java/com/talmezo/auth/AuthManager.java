/*
 * Registers and logs in players against password records held by Database, and keeps an in-memory
 * set of UUIDs that have passed registration or login. When auth.enabled is false, every player
 * counts as authenticated. New hashes use PBKDF2 when the configured algorithm is SHA256 and
 * BCrypt otherwise. Verification picks the method from each record's stored algorithm, so records
 * written under an earlier setting still verify.
 */
package com.talmezo.auth;

import com.talmezo.TalmeZoPlugin;
import com.talmezo.data.Database;
import com.talmezo.libs.jbcrypt.BCrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.entity.Player;

/** Owns password hashing and the cache of authenticated players for the current process. */
public final class AuthManager {
  private final TalmeZoPlugin plugin; private final Database database;
  /**
   * In this class entries are added by register and login and removed only by logout.
   */
  private final Set<UUID> authenticated = ConcurrentHashMap.newKeySet();
  public AuthManager(TalmeZoPlugin plugin, Database database) { this.plugin = plugin; this.database = database; }
  public boolean enabled() { return plugin.getConfig().getBoolean("auth.enabled", true); }
  public boolean registered(Player player) { return database.user(player.getUniqueId()).isPresent(); }
  /**
   * With auth disabled this is true for everyone, whatever the set holds.
   */
  public boolean authenticated(Player player) { return !enabled() || authenticated.contains(player.getUniqueId()); }
  public void logout(Player player) { authenticated.remove(player.getUniqueId()); }
  /** Creates a new password record; any algorithm other than SHA256 is hashed with BCrypt. */
  public boolean register(Player player, String password) {
    // A second registration returns false and writes nothing.
    if (registered(player)) return false;
    // The stored label is the uppercased config value, so "sha256" in config is saved as SHA256.
    String algorithm = plugin.getConfig().getString("auth.hashing.algorithm", "BCRYPT").toUpperCase();
    database.register(player.getUniqueId(), player.getName(), hash(password, algorithm), algorithm);
    authenticated.add(player.getUniqueId()); return true;
  }
  public boolean login(Player player, String password) {
    Optional<Database.UserRecord> user = database.user(player.getUniqueId());
    // A missing record and a wrong password both return false, so callers cannot tell them apart.
    if (user.isEmpty() || !verify(password, user.get())) return false;
    authenticated.add(player.getUniqueId()); database.login(player.getUniqueId()); return true;
  }
  private String hash(String password, String algorithm) {
    // A fresh 16-byte salt is drawn for each hash, so equal passwords give different records.
    if ("SHA256".equals(algorithm)) { byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt); return pbkdf2(password, salt); }
    // Rounds are clamped to 4..16: a configured 20 becomes 16, 2 becomes 4, and the default is 12.
    int rounds = Math.max(4, Math.min(16, plugin.getConfig().getInt("auth.hashing.bcrypt-rounds", 12)));
    return BCrypt.hashpw(password, BCrypt.gensalt(rounds));
  }
  private boolean verify(String password, Database.UserRecord user) {
    // MessageDigest.isEqual compares the hex digests in constant time. A SHA256 record without a
    // salt is an unsalted digest from before salting.
    String stored = user.password();
    // For a salted record, the salt is parsed from the text before the colon and the full
    // "salt:key" is recomputed and compared with the whole stored string.
    return "SHA256".equalsIgnoreCase(user.algorithm())
        ? MessageDigest.isEqual((stored.contains(":") ? pbkdf2(password, HexFormat.of().parseHex(stored.split(":")[0])) : sha256(password)).getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8))
        : BCrypt.checkpw(password, user.password());
  }
  /** PBKDF2 over HMAC-SHA256, stored as "salt:key" in lowercase hex. */
  private String pbkdf2(String password, byte[] salt) {
    try {
      // 600,000 iterations with a 256-bit key give 32 key bytes; with the 16-byte salt, the stored
      // string is 32 + 1 + 64 = 97 characters.
      byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 600_000, 256)).getEncoded();
      return HexFormat.of().formatHex(salt) + ":" + HexFormat.of().formatHex(key);
    } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }
  /**
   * The legacy unsalted form is a bare 64-character hex SHA-256 digest with no colon, which is how
   * verify tells it apart.
   */
  private String sha256(String password) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); } }
}
