// Stand-in for the Paper/Bukkit API: only the members that the plugin calls.
package org.bukkit.event;

public interface Listener {
}
