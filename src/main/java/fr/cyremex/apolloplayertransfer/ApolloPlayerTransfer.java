/*
 * On proxy startup, the plugin looks up by reflection a no-argument method on the running proxy
 * server that yields a fallback proxy address, and caches it. Just before shutdown, it checks the
 * proxy's accept-transfers setting, fetches Apollo's transfer module and resolves the fallback
 * address, stopping with a log message if any of these fails. It then asks Apollo to transfer each
 * connected pre-1.20.5 player that Apollo knows to that address. If at least one transfer was
 * sent, it pauses the shutdown thread briefly. The cached method is the only state shared between
 * the two event handlers, so initialization must run before pre-shutdown.
 */
package fr.cyremex.apolloplayertransfer;

import com.google.inject.Inject;
import com.lunarclient.apollo.Apollo;
import com.lunarclient.apollo.module.transfer.TransferModule;
import com.lunarclient.apollo.player.ApolloPlayer;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPreShutdownEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Velocity plugin that transfers legacy Lunar Client players using the Apollo API before the
 * proxy shuts down.
 *
 * The target address is the fallback proxy resolved through Velocity-CTD (which exposes
 * getProxyAddressToUse()). Without Velocity-CTD no transfer happens.
 */
public class ApolloPlayerTransfer {

    /**
     * Players at or above this protocol version are skipped, so only older clients go through
     * Apollo.
     */
    private static final ProtocolVersion NATIVE_TRANSFER_SINCE = ProtocolVersion.MINECRAFT_1_20_5;
    private static final String RESOLVE_FALLBACK_METHOD = "getProxyAddressToUse";
    /**
     * The port is left off the target string when it equals this default, so port 25565 gives just
     * "ip" while port 25577 gives "ip:25577".
     */
    private static final int DEFAULT_PORT = 25565;
    // Time given to the client to receive/process the transfer before the proxy closes the connections.
    private static final long FLUSH_DELAY_MS = 750;

    @Inject private Logger logger;
    @Inject private ProxyServer server;

    /**
     * Set in onProxyInitialization and left null when neither the server class nor any superclass
     * declares the method, which makes resolveFallbackAddress give up.
     */
    private Method resolveFallbackMethod;

    @Subscribe
    public void onProxyInitialization(final ProxyInitializeEvent event) {
        this.logger.info("ApolloPlayerTransfer enabled: legacy Lunar Client players will be transferred via Apollo when the proxy shuts down.");

        // Checked once: this plugin is meaningless without Velocity-CTD's fallback-proxy API.
        this.resolveFallbackMethod = findMethod(this.server.getClass(), RESOLVE_FALLBACK_METHOD);
        if (this.resolveFallbackMethod == null) {
            this.logger.warn("Velocity-CTD was not detected ('{}' is missing on {}). This plugin requires Velocity-CTD to determine the fallback proxy; no transfer will happen.",
                    RESOLVE_FALLBACK_METHOD, this.server.getClass().getName());
        } else {
            // Lets invoke succeed even when the method is declared non-public on the
            // implementation class.
            this.resolveFallbackMethod.setAccessible(true);
        }
    }

    @Subscribe
    public void onProxyPreShutdown(final ProxyPreShutdownEvent event) {
        // Runs synchronously inside the event handler, so the flush delay at the end of the
        // transfer holds back the rest of shutdown.
        this.transferLegacyLunarPlayers();
    }

    private void transferLegacyLunarPlayers() {
        // The checks run in order (setting, module, address), and each failure returns before any
        // player is touched.
        if (!this.isAcceptTransfers()) {
            this.logger.info("'accept-transfers' is disabled; leaving players to be disconnected by the proxy.");
            return;
        }

        final TransferModule transferModule = this.getTransferModule();
        if (transferModule == null) return;

        final String address = this.resolveFallbackAddress();
        if (address == null) return;

        int transferred = 0;
        for (final Player player : this.server.getAllPlayers()) {
            if (player.getProtocolVersion().compareTo(NATIVE_TRANSFER_SINCE) >= 0) continue; // native transfer can be used at 1.20.5+
            // Lookup is by UUID in Apollo's player manager, so a Velocity player with no Apollo
            // entry yields an empty Optional.
            final Optional<ApolloPlayer> apolloPlayer = Apollo.getPlayerManager().getPlayer(player.getUniqueId());
            if (apolloPlayer.isEmpty()) continue; // not a Lunar Client player
            final String origin = player.getVirtualHost().map(InetSocketAddress::getHostString).orElse("unknown");
            this.logger.info("Apollo transfer: player='{}' connected via '{}' -> target '{}'.", player.getUsername(), origin, address);
            try {
                // A failing transfer is logged and the loop moves on to the next player; only
                // successful calls are counted.
                transferModule.transfer(apolloPlayer.get(), address);
                transferred++;
            } catch (final Exception exception) {
                this.logger.warn("Failed to transfer '{}' via Apollo.", player.getUsername(), exception);
            }
        }

        // With zero transfers, the sleep below is skipped so shutdown is not slowed.
        if (transferred == 0) {
            this.logger.info("No legacy Lunar Client players to transfer via Apollo.");
            return;
        }
        this.logger.info("Transferring {} legacy Lunar Client player(s) to {} via Apollo.", transferred, address);

        // Give the clients time to handle the transfer before the proxy closes the connections.
        try {
            Thread.sleep(FLUSH_DELAY_MS);
        } catch (final InterruptedException exception) {
            // Restores the interrupt flag so code further up the shutdown path can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    private TransferModule getTransferModule() {
        try {
            // Any exception thrown while reaching Apollo's module manager ends in the catch and
            // returns null, the same result as a disabled module.
            final TransferModule transferModule = Apollo.getModuleManager().getModule(TransferModule.class);
            if (transferModule == null) {
                this.logger.warn("The Apollo Transfer module is not enabled; cannot transfer legacy players.");
            }
            return transferModule;
        } catch (final Exception exception) {
            this.logger.warn("Apollo is not available; cannot transfer legacy players.", exception);
            return null;
        }
    }

    private String resolveFallbackAddress() {
        if (this.resolveFallbackMethod == null) {
            this.logger.warn("Cannot resolve the fallback proxy: '{}' is unavailable (is this Velocity-CTD?).", RESOLVE_FALLBACK_METHOD);
            return null;
        }
        try {
            // The returned object is read reflectively through public no-argument ip() and port()
            // methods returning a String and an int; a missing method or a wrong type throws into
            // the catch and yields null.
            final Object proxyAddress = this.resolveFallbackMethod.invoke(this.server);
            if (proxyAddress == null) {
                this.logger.info("No fallback proxy available (filter is NONE or this is a single proxy); legacy players will be disconnected by the proxy.");
                return null;
            }
            final String ip = (String) proxyAddress.getClass().getMethod("ip").invoke(proxyAddress);
            final int port = (int) proxyAddress.getClass().getMethod("port").invoke(proxyAddress);
            return (port == DEFAULT_PORT) ? ip : ip + ":" + port;
        } catch (final Exception exception) {
            this.logger.warn("Failed to resolve the fallback proxy from Velocity-CTD.", exception);
            return null;
        }
    }

    /**
     * Returns false only when the setting is found and reads false; a missing method or any
     * reflection error counts as enabled.
     */
    private boolean isAcceptTransfers() {
        try {
            final Object configuration = this.server.getConfiguration();
            final Method method = findMethod(configuration.getClass(), "isAcceptTransfers");
            if (method == null) return true; // setting not present; assume enabled
            method.setAccessible(true);
            return (boolean) method.invoke(configuration);
        } catch (final Exception exception) {
            this.logger.debug("Could not read 'accept-transfers'; assuming it is enabled.", exception);
            return true; // assume enabled so we do not silently skip the transfer
        }
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declared
     * zero-argument method with this name. Interfaces are not searched, and null means no class in
     * the chain declares it.
     */
    private static Method findMethod(final Class<?> type, final String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredMethod(name);
            } catch (final NoSuchMethodException ignored) {
                // keep walking up the hierarchy
            }
        }
        return null;
    }
}
