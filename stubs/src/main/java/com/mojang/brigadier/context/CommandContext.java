// Stand-in for Brigadier's CommandContext (the real one is not served by a reachable registry).
package com.mojang.brigadier.context;

public class CommandContext<S> {

    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
