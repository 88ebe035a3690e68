package com.lunarclient.apollo;

import com.lunarclient.apollo.player.ApolloPlayer;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Lunar Client's Apollo API: the players who run Lunar Client, and the enabled
 * modules. The host puts both in.
 */
public final class Apollo {

    private static final PlayerManager PLAYER_MANAGER = new PlayerManager();
    private static final ModuleManager MODULE_MANAGER = new ModuleManager();

    public static PlayerManager getPlayerManager() {
        return PLAYER_MANAGER;
    }

    public static ModuleManager getModuleManager() {
        return MODULE_MANAGER;
    }

    /**
     * Forgets every player and module.
     */
    public static void reset() {
        PLAYER_MANAGER.clear();
        MODULE_MANAGER.clear();
    }

    public static final class PlayerManager extends ConcurrentHashMap<UUID, ApolloPlayer> {

        public Optional<ApolloPlayer> getPlayer(final UUID uniqueId) {
            return Optional.ofNullable(this.get(uniqueId));
        }
    }

    public static final class ModuleManager extends ConcurrentHashMap<Class<?>, Object> {

        // Null when the module is not enabled.
        public <T> T getModule(final Class<T> type) {
            return type.cast(this.get(type));
        }
    }
}
