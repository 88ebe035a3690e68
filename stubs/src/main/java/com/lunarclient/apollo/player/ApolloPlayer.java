package com.lunarclient.apollo.player;

/**
 * Stand-in for Lunar Client's Apollo API: a connected player who runs Lunar Client.
 */
public record ApolloPlayer(String name) {
}
