package com.lunarclient.apollo.player;

import java.util.UUID;

/**
 * Stand-in for Lunar Client's Apollo API: a connected player who runs Lunar Client.
 */
public record ApolloPlayer(UUID uniqueId, String name) {
}
