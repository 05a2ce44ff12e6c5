package com.quaronix.sync.common;

/**
 * Représentation immuable d'un mod : nom de fichier, SHA-1 et taille.
 */
public record ModEntry(String fileName, String sha1, long fileSize) {
}
