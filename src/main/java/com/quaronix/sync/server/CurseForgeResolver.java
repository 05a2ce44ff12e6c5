/*
 * Sends a batch of Murmur2 fingerprints to the CurseForge fingerprints endpoint in one POST and
 * turns the exact matches in the JSON reply into a map from fingerprint to download URL.
 * resolveFingerprints builds the body and request, and on HTTP 200 passes the body to
 * parseCurseForgeResponse, which fills the same map in place. The static key is sent as the
 * x-api-key header when it is not blank, and setApiKey replaces it for later calls. Failures are
 * logged at debug level, so callers get an empty or partial map instead of an exception.
 */
package com.quaronix.sync.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaronix.sync.common.UrlTransformerUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves Murmur2 fingerprints to CurseForge download URLs.
 * Uses an embedded default API key, overridable via setApiKey.
 */
public final class CurseForgeResolver {

    private static final Logger LOG = LoggerFactory.getLogger("NexusSync");

    private static final String ENDPOINT = "https://api.curseforge.com/v1/fingerprints";

    /**
     * One client is shared by every call; its 8-second limit covers only connecting, and the
     * per-request timeout below covers the whole exchange.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    /** Default API key, sent as the x-api-key header. */
    private static String apiKey = "<CURSEFORGE_API_KEY>";

    private CurseForgeResolver() {}

    /**
     * A null or blank key is ignored and the previous key stays in use; otherwise the key is
     * stored without surrounding whitespace.
     */
    public static void setApiKey(String key) {
        if (key != null && !key.isBlank()) {
            apiKey = key.trim();
        }
    }

    /**
     * Resolves a batch of Murmur2 fingerprints to CurseForge direct download URLs.
     * Returns a map of murmur2Hash → direct download URL.
     */
    public static Map<Long, String> resolveFingerprints(List<Long> fingerprints) {
        Map<Long, String> result = new HashMap<>();
        // Returns before any network call; callers always receive a new mutable map.
        if (fingerprints == null || fingerprints.isEmpty()) return result;

        try {
            // Build JSON body: {"fingerprints":[id1,id2,...]}
            StringBuilder json = new StringBuilder("{\"fingerprints\":[");
            // Commas go only between items, so the list [12, 34] becomes {"fingerprints":[12,34]}.
            for (int i = 0; i < fingerprints.size(); i++) {
                if (i > 0) json.append(',');
                json.append(fingerprints.get(i));
            }
            json.append("]}");

            HttpRequest.Builder reqBuilder = HttpRequest.newBuilder(URI.create(ENDPOINT))
                .header("User-Agent", "NexusSync/1.0")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(json.toString()));

            if (apiKey != null && !apiKey.isBlank()) {
                reqBuilder.header("x-api-key", apiKey);
            }

            HttpResponse<String> resp = HTTP.send(reqBuilder.build(), HttpResponse.BodyHandlers.ofString());

            // Only status 200 is parsed; any other status, such as 403, leaves the map empty.
            if (resp.statusCode() == 200) {
                parseCurseForgeResponse(resp.body(), result);
            } else {
                LOG.debug("[CurseForgeResolver] HTTP {} (Fingerprint resolution skipped or invalid key)", resp.statusCode());
            }
        } catch (Throwable t) {
            // Restores the interrupt flag that send cleared, so code up the stack can still see
            // the interruption.
            if (t instanceof InterruptedException) Thread.currentThread().interrupt();
            LOG.debug("[CurseForgeResolver] CurseForge request failed: {}", t.toString());
        }

        return result;
    }

    /**
     * Writes into the caller's map and returns quietly when data or exactMatches is absent.
     */
    private static void parseCurseForgeResponse(String body, Map<Long, String> result) {
        if (body == null || body.isBlank()) return;
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (!json.has("data")) return;
            JsonObject data = json.getAsJsonObject("data");
            if (!data.has("exactMatches")) return;
            JsonArray matches = data.getAsJsonArray("exactMatches");

            for (JsonElement el : matches) {
                JsonObject match = el.getAsJsonObject();
                if (!match.has("file")) continue;
                JsonObject file = match.getAsJsonObject("file");

                // A missing fingerprint becomes 0 and is then dropped below, so a fingerprint of 0
                // can never appear in the result.
                long fp = file.has("fileFingerprint") ? file.get("fileFingerprint").getAsLong() : 0;
                String downloadUrl = file.has("downloadUrl") && !file.get("downloadUrl").isJsonNull()
                    ? file.get("downloadUrl").getAsString() : null;

                if (fp != 0 && downloadUrl != null && !downloadUrl.isBlank()) {
                    // Normalize to a direct download URL.
                    String directUrl = UrlTransformerUtil.transformToDirectUrl(downloadUrl);
                    // Keys come from the response, not the input list: unmatched fingerprints are
                    // simply absent, and a repeated fingerprint keeps its last URL.
                    result.put(fp, directUrl);
                }
            }
        } catch (Exception e) {
            // A non-object element or wrongly typed field stops the loop here, but entries already
            // added stay in the map.
            LOG.debug("[CurseForgeResolver] Failed to parse CurseForge response: {}", e.toString());
        }
    }
}
