// Stand-in for the Paper server: a world whose blocks live in a map; without a generator the ground is flat.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

public class World implements WorldInfo {
    public enum Environment { NORMAL, NETHER, THE_END }

    private record Position(int x, int y, int z) {}

    private final Server server;
    private final String name;
    private final ChunkGenerator generator;
    private final Map<Position, Material> blocks = new HashMap<>();
    private final Map<Position, Inventory> chests = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location spawn;
    private long time;
    private boolean storm, thundering;

    public World(Server server, String name, ChunkGenerator generator) {
        this.server = server;
        this.name = name;
        this.generator = generator;
        this.spawn = new Location(this, 0.5, 65, 0.5);
    }

    @Override public String getName() { return name; }
    public Server server() { return server; }

    /** A block never set is flat ground (stone below y 64, grass at 64) in a normal world, air with a generator. */
    public Material typeAt(int x, int y, int z) {
        Material type = blocks.get(new Position(x, y, z));
        if (type != null) return type;
        // The generator is never called here, so its terrain never appears; Paper fills chunks
        // from it.
        if (generator != null) return Material.AIR;
        return y == 64 ? Material.GRASS_BLOCK : y < 64 && y >= -64 ? Material.STONE : Material.AIR;
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        Position position = new Position(x, y, z);
        blocks.put(position, type);
        if (type == Material.CHEST) chests.computeIfAbsent(position, key -> new Inventory(27, net.kyori.adventure.text.Component.text("Chest")));
        else chests.remove(position);
    }

    public Inventory chestAt(int x, int y, int z) { return chests.get(new Position(x, y, z)); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location location) { return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()); }
    public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }

    public Location getSpawnLocation() { return spawn.clone(); }
    public boolean setSpawnLocation(Location location) { spawn = location.clone(); return true; }
    public boolean setSpawnLocation(int x, int y, int z) { spawn = new Location(this, x + 0.5, y, z + 0.5); return true; }

    public long getTime() { return time; }
    public void setTime(long time) { this.time = time % 24000; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** The entities in this world, the online players in it included. */
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities);
        for (Player player : server.getOnlinePlayers()) if (player.getWorld() == this) all.add(player);
        return all;
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }
    public void addEntity(Entity entity) { if (!entities.contains(entity)) entities.add(entity); }

    public Entity spawnEntity(Location location, EntityType type) {
        // Every type becomes a plain LivingEntity here, so the result is never an Item, Player or
        // other subclass, unlike Paper, which returns an entity of the type's own class.
        LivingEntity entity = new LivingEntity(server.nextEntityId(), type, location.clone());
        entities.add(entity);
        return entity;
    }

    public Item dropItem(Location location, ItemStack stack) {
        Item item = new Item(server.nextEntityId(), location.clone(), stack.clone());
        entities.add(item);
        return item;
    }

    /** Lightning that only shows and hurts nobody. */
    public void strikeLightningEffect(Location location) {
        server.print("lightning in " + name + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }
}
