// Stand-in for Minecraft's Util (the real game is not served by a reachable registry).
package net.minecraft;

import java.net.URI;

public final class Util {

    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static final class OS {
        /** No browser here: the address is printed. */
        public void openUri(URI uri) {
            System.out.println("[open] " + uri);
        }
    }
}
