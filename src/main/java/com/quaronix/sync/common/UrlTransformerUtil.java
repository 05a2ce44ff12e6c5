package com.quaronix.sync.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns share links into links that give the file itself.
 */
public final class UrlTransformerUtil {

    private static final Pattern DRIVE_FILE = Pattern.compile("drive\\.google\\.com/file/d/([A-Za-z0-9_-]+)");
    /**
     * Also matches when id= follows other parameters, as in open?usp=x&id=abc.
     */
    private static final Pattern DRIVE_OPEN = Pattern.compile("drive\\.google\\.com/open\\?(?:.*&)?id=([A-Za-z0-9_-]+)");

    private UrlTransformerUtil() {}

    /**
     * A Google Drive share link becomes its direct download link; anything else, null or blank
     * comes back as it was.
     */
    public static String transformToDirectUrl(String url) {
        if (url == null || url.isBlank()) return url;
        // find() searches anywhere in the text, so the scheme and any trailing /view?usp=sharing
        // do not matter. The /file/d/ form is tried first.
        for (Pattern p : new Pattern[]{DRIVE_FILE, DRIVE_OPEN}) {
            Matcher m = p.matcher(url);
            if (m.find()) return "https://drive.google.com/uc?export=download&id=" + m.group(1);
        }
        return url;
    }
}
