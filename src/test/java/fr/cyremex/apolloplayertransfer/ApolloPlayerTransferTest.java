/*
 * Tests run the plug-in through StandInProxy.run, which creates its main class and fires the start
 * and pre-shutdown events, against players that connect registers with Apollo. Before each test,
 * Apollo's state is replaced by a TransferModule that records 'name -> address' strings in the
 * shared transfers list, or throws for the player named Broken. Assertions compare that list after
 * one or more runs.
 */
package fr.cyremex.apolloplayertransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lunarclient.apollo.Apollo;
import com.lunarclient.apollo.module.transfer.TransferModule;
import com.lunarclient.apollo.player.ApolloPlayer;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.proxy.StandInProxy;
import com.velocitypowered.proxy.StandInProxy.ProxyAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the plug-in as the proxy does and records whom Apollo transfers where.
 */
class ApolloPlayerTransferTest {

    private static final ProxyAddress FALLBACK = new ProxyAddress("127.0.0.1", 25577);

    /**
     * Only the recording module adds to this list and shutDown never clears it, so it accumulates
     * across runs in one test; JUnit creates a fresh instance for each test method.
     */
    private final List<String> transfers = new ArrayList<>();

    @BeforeEach
    void enableRecordingTransferModule() {
        // Apollo keeps static state, so players and modules from an earlier test would otherwise
        // leak into this one.
        Apollo.reset();
        Apollo.getModuleManager().put(TransferModule.class, new TransferModule() {
            @Override
            public void transfer(final ApolloPlayer player, final String address) {
                if (player.name().equals("Broken")) {
                    throw new IllegalStateException("The client is gone.");
                }
                ApolloPlayerTransferTest.this.transfers.add(player.name() + " -> " + address);
            }
        });
    }

    private List<String> shutDown(final ProxyServer server) throws Exception {
        StandInProxy.run(server, ApolloPlayerTransfer.class, "test");
        return this.transfers;
    }

    @Test
    void transfersLegacyLunarPlayersToTheFallbackProxy() throws Exception {
        // A failed transfer does not stop the next player.
        final List<Player> players = List.of(StandInProxy.connect("Broken MINECRAFT_1_8 lunar a.net"),
                StandInProxy.connect("OldLunar MINECRAFT_1_20_3 lunar a.net"),
                StandInProxy.connect("NewLunar MINECRAFT_1_20_5 lunar a.net"),
                StandInProxy.connect("OldVanilla MINECRAFT_1_8 vanilla a.net"));
        // Only OldLunar is expected: Broken's transfer throws, NewLunar is on a later version, and
        // OldVanilla is not registered with Apollo.
        assertEquals(List.of("OldLunar -> 127.0.0.1:25577"), this.shutDown(new StandInProxy(players, FALLBACK, true)));

        this.transfers.clear();
        this.shutDown(new StandInProxy(players, new ProxyAddress("127.0.0.1", 25565), true));
        // With port 25565 the expected address drops the port, whereas 25577 above keeps ':25577'.
        assertEquals(List.of("OldLunar -> 127.0.0.1"), this.transfers);
    }

    @Test
    void transfersNobodyWhenAStepBeforeThePlayersFails() throws Exception {
        final List<Player> players = List.of(StandInProxy.connect("OldLunar MINECRAFT_1_8 lunar a.net"));
        // Each of the next three runs lacks one thing a transfer needs: accept-transfers is false,
        // then the fallback address is null, then the configuration lacks both accessors.
        this.shutDown(new StandInProxy(players, FALLBACK, false));
        this.shutDown(new StandInProxy(players, null, true));
        // Plain Velocity, without getProxyAddressToUse().
        this.shutDown(new ProxyServer() {
            @Override
            public Collection<Player> getAllPlayers() {
                return players;
            }

            @Override
            public Object getConfiguration() {
                return this;
            }
        });
        // Only modules are cleared and the Apollo player stays registered, so the missing module
        // is all that blocks the last run.
        Apollo.getModuleManager().clear();
        // The Transfer module is not enabled now. The list gathers the transfers of all four runs.
        assertEquals(List.of(), this.shutDown(new StandInProxy(players, FALLBACK, true)));
    }
}
