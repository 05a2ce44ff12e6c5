package com.quaronix.sync.common;

/**
 * Représentation immuable d'un mod : nom de fichier, SHA-1 et taille, empreinte Murmur2, source
 * et lien de téléchargement, page et nom affiché.
 */
public record ModEntry(String fileName, String sha1, long fileSize, long murmur2, String source, String url,
                       boolean autoResolved, boolean optional, String pageUrl, String displayName) {

    /** Entrée sans source connue : url et page vides, nom affiché = nom de fichier. */
    public ModEntry(String fileName, String sha1, long fileSize) {
        // Murmur2 is 0L and source is the "UNKNOWN" marker; such an entry is neither auto-resolved
        // nor optional.
        this(fileName, sha1, fileSize, 0L, "UNKNOWN", "", false, false, "", fileName);
    }
}
