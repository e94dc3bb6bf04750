// Stand-in for the Paper server: a class with event handler methods.
package org.bukkit.event;

public interface Listener {}
