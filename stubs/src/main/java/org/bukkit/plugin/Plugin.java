// Stand-in for the Paper/Bukkit API: only the members that the plugin calls.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    Server getServer();
}
