package com.velocitypowered.api.proxy;

import java.util.Collection;

/**
 * Stand-in for Velocity's API: the proxy as a plug-in sees it.
 */
public interface ProxyServer {

    Collection<Player> getAllPlayers();

    Object getConfiguration();
}
