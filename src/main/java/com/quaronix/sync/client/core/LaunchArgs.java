package com.quaronix.sync.client.core;

import java.util.List;

/**
 * Stockage statique des arguments de lancement du jeu.
 */
public final class LaunchArgs {

    private LaunchArgs() {}

    /** Arguments du jeu de CE lancement (capturés), vide tant que non vus. */
    public static volatile List<String> GAME_ARGS = List.of();
}
