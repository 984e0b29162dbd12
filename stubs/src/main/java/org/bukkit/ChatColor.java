// Stand-in for the Paper/Bukkit API: only the members that the plugin calls.
package org.bukkit;

public enum ChatColor {
    GOLD('6'), YELLOW('e'), GREEN('a'), RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
