// Stand-in for Minecraft's Language (the real game is not served by a reachable registry):
// en_us.json of each mod found on the class path.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import standin.ModFiles;

public final class Language {

    private static volatile Language instance;

    private final Map<String, String> table = new HashMap<>();

    private Language() {
        for (ModFiles.ModFile file : ModFiles.scan()) {
            for (String modId : file.modIds()) {
                try (InputStream in = ModFiles.class.getClassLoader()
                        .getResourceAsStream("assets/" + modId + "/lang/en_us.json")) {
                    if (in == null) continue;
                    Map<String, String> entries = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                            new TypeToken<Map<String, String>>() {}.getType());
                    table.putAll(entries);
                } catch (Exception e) {
                    System.err.println("[lang] " + modId + ": " + e);
                }
            }
        }
    }

    public static Language getInstance() {
        // Built on the first call here; Minecraft's Language starts with a default made when the
        // class loads and is replaced when resources reload.
        if (instance == null) instance = new Language();
        return instance;
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }
}
