package com.velocitypowered.api.proxy;

import com.velocitypowered.api.network.ProtocolVersion;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

/**
 * Stand-in for Velocity's API: a player connected to the proxy.
 */
public interface Player {

    String getUsername();

    UUID getUniqueId();

    ProtocolVersion getProtocolVersion();

    Optional<InetSocketAddress> getVirtualHost();
}
