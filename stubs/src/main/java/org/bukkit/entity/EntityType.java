// Stand-in for the Paper server: the entity types the plugin names.
package org.bukkit.entity;

public enum EntityType { PLAYER, ITEM, VILLAGER, CHICKEN, COW, SHEEP, PIG, HORSE, ZOMBIE, SKELETON, ENDERMAN, WITCH }
