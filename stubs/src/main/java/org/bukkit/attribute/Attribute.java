// Stand-in for the Paper server: the attributes the plugin reads.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH }
