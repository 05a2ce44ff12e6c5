// Stand-in for Brigadier's CommandSyntaxException (the real one is not served by a reachable registry).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
