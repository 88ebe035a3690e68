package com.velocitypowered.api.event.proxy;

/**
 * Stand-in for Velocity's API: fired when the proxy is about to shut down, while players are
 * still connected.
 */
public final class ProxyPreShutdownEvent {
}
