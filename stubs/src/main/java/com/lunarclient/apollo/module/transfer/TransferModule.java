package com.lunarclient.apollo.module.transfer;

import com.lunarclient.apollo.player.ApolloPlayer;

/**
 * Stand-in for Lunar Client's Apollo API: sends a client to another server. This one prints the
 * transfer in place of the packet to the client.
 */
public class TransferModule {

    public void transfer(final ApolloPlayer player, final String address) {
        System.out.println("[Apollo] transfer " + player.name() + " -> " + address);
    }
}
