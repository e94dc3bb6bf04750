// Stand-in for the Paper server: the kind of entity that clicks in inventories.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public abstract class HumanEntity extends LivingEntity {
    protected HumanEntity(int id, UUID uuid, Location location) { super(id, EntityType.PLAYER, uuid, location); }
}
