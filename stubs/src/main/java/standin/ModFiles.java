// Part of the stand-in host: finds the mods on the class path by their META-INF/neoforge.mods.toml,
// as the loader does, reading only what the host uses (mod ids and mixin configs).
package standin;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModFiles {

    private static final String TOML = "META-INF/neoforge.mods.toml";
    /**
     * Only double-quoted values on one line match, unlike a full TOML parser, which also reads
     * single-quoted and multi-line strings.
     */
    private static final Pattern ENTRY = Pattern.compile("^\\s*(modId|config)\\s*=\\s*\"([^\"]*)\"");

    private ModFiles() {}

    /** A mod file: the folder its toml sits in, its mod ids and its mixin configs. */
    public record ModFile(Path root, List<String> modIds, List<String> mixinConfigs) {}

    public static List<ModFile> scan() {
        List<ModFile> files = new ArrayList<>();
        try {
            for (URL url : Collections.list(ModFiles.class.getClassLoader().getResources(TOML))) {
                List<String> modIds = new ArrayList<>();
                List<String> configs = new ArrayList<>();
                String section = "";
                String toml;
                try (InputStream in = url.openStream()) {
                    toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                for (String line : toml.split("\\R")) {
                    if (line.trim().startsWith("[")) section = line.trim();
                    Matcher m = ENTRY.matcher(line);
                    if (!m.find()) continue;
                    if (section.equals("[[mods]]") && m.group(1).equals("modId")) modIds.add(m.group(2));
                    if (section.equals("[[mixins]]") && m.group(1).equals("config")) configs.add(m.group(2));
                }
                Path root = "file".equals(url.getProtocol()) ? Path.of(url.toURI()).getParent().getParent() : null;
                files.add(new ModFile(root, modIds, configs));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the mod files", e);
        }
        return files;
    }
}
