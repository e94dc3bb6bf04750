// Stand-in for the Paper server: the sounds the plugin plays.
package org.bukkit;

public enum Sound { ENTITY_TNT_PRIMED, ENTITY_PLAYER_DEATH }
