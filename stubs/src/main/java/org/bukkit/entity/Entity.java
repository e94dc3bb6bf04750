// Stand-in for the Paper server: something that stands in a world, with an id, a name tag and persistent data.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {
    private final int id;
    private final EntityType type;
    private final UUID uuid;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private Component customName;
    private boolean customNameVisible, invulnerable, valid = true;
    private Vector velocity = new Vector(0, 0, 0);

    public Entity(int id, EntityType type, UUID uuid, Location location) {
        this.id = id; this.type = type; this.uuid = uuid; this.location = location;
    }

    public int getEntityId() { return id; }
    public EntityType getType() { return type; }
    public UUID getUniqueId() { return uuid; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Chunk getChunk() { return getWorld().getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * Returns the stored object itself, where Paper builds a new vector on each call.
     */
    public Vector getVelocity() { return velocity; }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }
    public boolean isValid() { return valid; }

    /** Moves the entity, into another world too. */
    public boolean teleport(Location target) {
        World from = getWorld();
        location = target.clone();
        if (valid && !(this instanceof Player) && from != target.getWorld()) { from.removeEntity(this); target.getWorld().addEntity(this); }
        return true;
    }

    public void remove() { valid = false; getWorld().removeEntity(this); }
}
