package com.velocitypowered.proxy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.lunarclient.apollo.Apollo;
import com.lunarclient.apollo.module.transfer.TransferModule;
import com.lunarclient.apollo.player.ApolloPlayer;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPreShutdownEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for a Velocity-CTD proxy, not the real host: it loads one plug-in jar, creates its main
 * class with Guice and fires the start and pre-shutdown events to it. Its record accessors are the
 * proxy's methods: getProxyAddressToUse() gives Velocity-CTD's fallback proxy, or null, and the
 * proxy serves as its own configuration, with the 'accept-transfers' setting.
 */
public record StandInProxy(Collection<Player> getAllPlayers, ProxyAddress getProxyAddressToUse,
                           boolean isAcceptTransfers) implements ProxyServer {

    public record ProxyAddress(String ip, int port) {
    }

    private record ConnectedPlayer(String getUsername, UUID getUniqueId, ProtocolVersion getProtocolVersion,
                                   Optional<InetSocketAddress> getVirtualHost) implements Player {
    }

    @Override
    public Object getConfiguration() {
        return this;
    }

    /**
     * Connects the player of a line 'name protocol-version lunar|vanilla virtual-host', and
     * registers a 'lunar' one with Apollo.
     */
    public static Player connect(final String line) {
        final String[] fields = line.trim().split("\\s+");
        final UUID uniqueId = UUID.randomUUID();
        if (fields[2].equals("lunar")) {
            Apollo.getPlayerManager().put(uniqueId, new ApolloPlayer(fields[0]));
        }
        return new ConnectedPlayer(fields[0], uniqueId, ProtocolVersion.valueOf(fields[1]),
                Optional.of(InetSocketAddress.createUnresolved(fields[3], 25565)));
    }

    /**
     * Creates the plug-in's main class, then fires the events to its @Subscribe methods.
     */
    public static void run(final ProxyServer server, final Class<?> mainClass, final String id) throws Exception {
        final Object plugin = Guice.createInjector(binder -> {
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(ProxyServer.class).toInstance(server);
        }).getInstance(mainClass);
        for (final Object event : new Object[] {new ProxyInitializeEvent(), new ProxyPreShutdownEvent()}) {
            for (final Method method : mainClass.getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(plugin, event);
                }
            }
        }
    }

    /**
     * Arguments: the plug-in jar, the players file, the fallback host:port or none, accept-transfers.
     */
    public static void main(final String[] args) throws Exception {
        final List<Player> players = Files.lines(Path.of(args[1])).filter(line -> !line.isBlank())
                .map(StandInProxy::connect).toList();
        final int colon = args[2].lastIndexOf(':');
        final ProxyAddress fallback = args[2].equals("none") ? null
                : new ProxyAddress(args[2].substring(0, colon), Integer.parseInt(args[2].substring(colon + 1)));
        Apollo.getModuleManager().put(TransferModule.class, new TransferModule());

        try (URLClassLoader loader = new URLClassLoader(new URL[] {Path.of(args[0]).toUri().toURL()},
                StandInProxy.class.getClassLoader())) {
            final JsonObject descriptor = JsonParser.parseReader(new InputStreamReader(
                    loader.findResource("velocity-plugin.json").openStream(), StandardCharsets.UTF_8)).getAsJsonObject();
            run(new StandInProxy(players, fallback, Boolean.parseBoolean(args[3])),
                    loader.loadClass(descriptor.get("main").getAsString()), descriptor.get("id").getAsString());
        }
    }
}
