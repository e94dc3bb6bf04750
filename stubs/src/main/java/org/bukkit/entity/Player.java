// Stand-in for the Paper server: a connected player; what the client is sent is printed as a line.
package org.bukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;

public class Player extends HumanEntity implements CommandSender {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(27, Component.text("Ender Chest"));
    private final Set<UUID> hidden = new HashSet<>();
    private InventoryView view;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op, allowFlight, flying;
    private int food = 20;
    private float saturation = 5, flySpeed = 0.1f, walkSpeed = 0.2f;

    public Player(Server server, String name, UUID uuid, Location location) {
        super(server.nextEntityId(), uuid, location);
        this.server = server;
        this.name = name;
    }

    private void show(String line) { server.print(name + " " + line); }

    @Override public String getName() { return name; }
    public boolean isOnline() { return server.getOnlinePlayers().contains(this); }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    /**
     * An operator holds every node here; on Paper an operator still lacks a node whose default is
     * false unless it is granted.
     */
    @Override public boolean hasPermission(String node) { return op || server.getPluginManager().permissionDefault(node); }
    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    public void kick(Component reason) { server.kick(this, reason); }
    /**
     * Always the loopback address on port 50000, while Paper gives the client's own address.
     */
    public InetSocketAddress getAddress() { return new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000); }
    /**
     * Always 0, not a measured latency as on Paper.
     */
    public int getPing() { return 0; }

    @Override public void sendMessage(Component message) { show("< " + Server.plain(message)); }
    @Override public void showTitle(Title title) { show("title: " + Server.plain(title.title()) + " | " + Server.plain(title.subtitle())); }
    @Override public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        show("tab-list: " + Server.plain(header) + " | " + Server.plain(footer));
    }
    public void playSound(Entity at, Sound sound, float volume, float pitch) { show("hears " + sound); }
    public void spawnParticle(Particle particle, Location at, int count) { show("sees " + count + " " + particle + " particles"); }
    public void sendBlockChange(Location at, BlockData data) {
        show("block change: " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + " " + data.getMaterial());
    }
    @Override public boolean addPotionEffect(PotionEffect effect) {
        show("effect: " + effect.getType() + " for " + effect.getDuration() + " ticks, amplifier " + effect.getAmplifier());
        return super.addPotionEffect(effect);
    }

    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int food) { this.food = food; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean allow) { allowFlight = allow; if (!allow) flying = false; }
    public boolean isFlying() { return flying; }
    /**
     * Asking to fly without allowed flight quietly leaves flying off here; Paper throws
     * IllegalArgumentException instead.
     */
    public void setFlying(boolean flying) { this.flying = flying && allowFlight; }
    public float getFlySpeed() { return flySpeed; }
    public void setFlySpeed(float speed) { flySpeed = speed; }
    public float getWalkSpeed() { return walkSpeed; }
    public void setWalkSpeed(float speed) { walkSpeed = speed; }

    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public InventoryView getOpenInventory() { return view; }
    public void closeInventory() { view = null; }

    /** Opens a view and prints what the player sees in it. */
    public InventoryView openInventory(Inventory top) {
        view = new InventoryView(top, this);
        StringBuilder line = new StringBuilder("sees \"" + Server.plain(top.title()) + "\":");
        String separator = " ";
        for (int slot = 0; slot < top.getSize(); slot++) {
            var item = top.getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            line.append(separator).append(slot).append(' ').append(item.getType());
            if (item.getAmount() > 1) line.append(" x").append(item.getAmount());
            var meta = item.getItemMeta();
            if (meta != null && meta.displayName() != null) line.append(" \"").append(Server.plain(meta.displayName())).append('"');
            separator = ", ";
        }
        show(line.toString());
        return view;
    }

    public InventoryView openWorkbench(Location at, boolean force) { return openInventory(new Inventory(10, Component.text("Crafting"))); }

    /**
     * The plugin is ignored, so any plugin's showPlayer undoes any hide, whereas Paper keeps a
     * player hidden until every plugin that hid them shows them again.
     */
    public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }
    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }
    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    /** The line the console prints for this player. */
    public String describe() {
        Location l = getLocation();
        return name + ": " + l + " health " + (int) getHealth() + " food " + food + " " + gameMode.name().toLowerCase(Locale.ROOT)
                + " flight " + allowFlight + " flying " + flying + " invulnerable " + isInvulnerable()
                + " inventory " + inventory.describe() + " helmet " + (inventory.getHelmet() == null ? "none" : inventory.getHelmet().getType());
    }
}
