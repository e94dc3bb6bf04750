// Stand-in for the Paper server: an entity with health, potion effects and an AI switch.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;

public class LivingEntity extends Entity {
    private final List<PotionEffect> effects = new ArrayList<>();
    private double health = 20;
    private int fireTicks, freezeTicks;
    private boolean ai = true, removeWhenFarAway = true;

    public LivingEntity(int id, EntityType type, Location location) { this(id, type, UUID.randomUUID(), location); }
    protected LivingEntity(int id, EntityType type, UUID uuid, Location location) { super(id, type, uuid, location); }

    public double getHealth() { return health; }
    public void setHealth(double health) { this.health = health; }
    public AttributeInstance getAttribute(Attribute attribute) { return new AttributeInstance(20); }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public int getFreezeTicks() { return freezeTicks; }
    public void setFreezeTicks(int ticks) { freezeTicks = ticks; }
    /** Freeze ticks at which an entity is fully frozen and takes freeze damage. */
    public int getMaxFreezeTicks() { return 140; }
    /** Freeze ticks never change by themselves here, so a lock has nothing to hold. */
    public void lockFreezeTicks(boolean locked) {}
    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
    public boolean getRemoveWhenFarAway() { return removeWhenFarAway; }
    public void setRemoveWhenFarAway(boolean remove) { removeWhenFarAway = remove; }
    public List<PotionEffect> getActivePotionEffects() { return List.copyOf(effects); }
    public boolean addPotionEffect(PotionEffect effect) { effects.add(effect); return true; }
}
