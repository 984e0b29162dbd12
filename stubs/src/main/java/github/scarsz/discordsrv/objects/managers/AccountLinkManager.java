// Stand-in for the DiscordSRV plugin: only the members that the plugin calls.
package github.scarsz.discordsrv.objects.managers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountLinkManager {
    private final Map<UUID, String> linkedAccounts = new ConcurrentHashMap<>();

    public String getDiscordId(UUID uuid) {
        return linkedAccounts.get(uuid);
    }

    public void link(String discordId, UUID uuid) {
        linkedAccounts.put(uuid, discordId);
    }

    public boolean isLinked(String discordId) {
        return linkedAccounts.containsValue(discordId);
    }
}
