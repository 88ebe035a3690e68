package com.velocitypowered.api.network;

/**
 * Stand-in for Velocity's API: a few Minecraft versions, oldest first, so that compareTo orders
 * them.
 */
public enum ProtocolVersion {
    MINECRAFT_1_8,
    MINECRAFT_1_20_3,
    MINECRAFT_1_20_5,
    MINECRAFT_1_21
}
