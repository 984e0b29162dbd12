// Stand-in for the DiscordSRV plugin: only the members that the plugin calls.
package github.scarsz.discordsrv.util;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.JDA;

public class DiscordUtil {
    /** DiscordSRV's own bot knows the users whose accounts are linked. */
    public static JDA getJda() {
        return id -> DiscordSRV.getPlugin().getAccountLinkManager().isLinked(id) ? () -> "<@" + id + ">" : null;
    }
}
