/*
 * Looks up Modrinth projects by id in a single GET request and sorts each one into server-only,
 * client-only or both from its client_side and server_side values. resolveServerSide calls
 * resolveProjectSideInfo, which removes duplicate ids, packs them into a URL-encoded JSON array
 * for the ids query parameter, and sends the request with the class's shared HttpClient. On HTTP
 * 200 the body goes to parseProjects, which cuts out each top-level JSON object by counting braces
 * and reads three string fields with strField. Network errors, non-200 codes and parse failures do
 * not throw; the caller gets an empty or partly filled map instead.
 */
package com.quaronix.sync.server;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModrinthProjectResolver {

    private ModrinthProjectResolver() {}

    private static final Logger LOG = LoggerFactory.getLogger("NexusSync");

    /**
     * serverOnly is true when client_side is "unsupported", and clientOnly is true when
     * server_side is; the two raw strings are kept as read and are null when the field is missing
     * or not a string.
     */
    public record ProjectSideInfo(
        boolean serverOnly,
        boolean clientOnly,
        String serverSide,
        String clientSide
    ) {}

    /**
     * One client is shared by every call, with an 8-second connect timeout; NORMAL follows
     * redirects except from https to http.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();



    /**
     * Батчевый запрос к Modrinth Projects API.
     *
     * @param projectIds коллекция project_id (не version_id), например ["AANobbMI","gvQqBUqZ"]
     * @return {@code Map<projectId, ServerSupport>}
     */
    public static Map<String, ModrinthBulkResolver.ServerSupport> resolveServerSide(
            Collection<String> projectIds) {
        // Projects missing from the response get no entry here, so callers must pick their own
        // default, as parseResponse does with UNKNOWN.
        Map<String, ProjectSideInfo> detailed = resolveProjectSideInfo(projectIds);
        Map<String, ModrinthBulkResolver.ServerSupport> result = new HashMap<>();
        
        for (var entry : detailed.entrySet()) {
            // serverOnly is checked first, so a project whose two sides are both "unsupported"
            // maps to SERVER_ONLY.
            if (entry.getValue().serverOnly()) {
                result.put(entry.getKey(), ModrinthBulkResolver.ServerSupport.SERVER_ONLY);
            } else if (entry.getValue().clientOnly()) {
                result.put(entry.getKey(), ModrinthBulkResolver.ServerSupport.CLIENT_ONLY);
            } else {
                result.put(entry.getKey(), ModrinthBulkResolver.ServerSupport.BOTH);
            }
        }
        return result;
    }

    public static Map<String, ProjectSideInfo> resolveProjectSideInfo(
            Collection<String> projectIds) {
        Map<String, ProjectSideInfo> result = new HashMap<>();
        // Null or empty input returns an empty mutable map without any network call.
        if (projectIds == null || projectIds.isEmpty()) return result;

        // Убираем возможные дубликаты
        Set<String> unique = new LinkedHashSet<>(projectIds);

        try {
            // Строим JSON-массив идентификаторов
            StringBuilder jsonArr = new StringBuilder("[");
            // For ids AANobbMI and gvQqBUqZ the loop builds ["AANobbMI","gvQqBUqZ"], and
            // URLEncoder then turns the brackets, quotes and comma into %5B, %22 and %2C.
            boolean first = true;
            for (String id : unique) {
                if (!first) jsonArr.append(',');
                jsonArr.append('"').append(id).append('"');
                first = false;
            }
            jsonArr.append(']');

            // encode всего JSON-массива для параметра ids=
            String encoded = URLEncoder.encode(jsonArr.toString(), StandardCharsets.UTF_8);

            HttpRequest request = HttpRequest.newBuilder(
                    URI.create("https://api.modrinth.com/v2/projects?ids=" + encoded))
                    .header("User-Agent", "NexusSync/1.0")
                    .timeout(Duration.ofSeconds(20))
                    .GET()
                    .build();

            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // Any other status leaves the map empty and is not logged.
            if (response.statusCode() == 200) {
                parseProjects(response.body(), result);
            }
        } catch (Throwable t) {
            LOG.debug("[NexusSync] Ошибка запроса к Modrinth projects API: {}", t.toString());
        }
        return result;
    }

    private static void parseProjects(String json,
            Map<String, ProjectSideInfo> result) {
        if (json == null || json.isBlank()) return;

        // depth counts open braces seen outside strings, objectStart marks the brace that opened
        // the current top-level object, and prev lets an escaped quote stay inside a string.
        int depth = 0;
        int objectStart = -1;
        boolean inString = false;
        char prev = 0;

        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '"' && prev != '\\') inString = false;
            } else {
                if (c == '"') {
                    inString = true;
                } else if (c == '{') {
                    // Only a brace at depth 0 records a start, so nested objects stay inside their
                    // enclosing project's slice.
                    if (depth == 0) objectStart = i;
                    depth++;
                } else if (c == '}') {
                    depth--;
                    // Returning to depth 0 closes one whole project object, from objectStart
                    // through this brace.
                    if (depth == 0 && objectStart >= 0) {
                        String projectJson = json.substring(objectStart, i + 1);
                        String id         = strField(projectJson, "id");
                        String serverSide = strField(projectJson, "server_side");
                        String clientSide = strField(projectJson, "client_side");
                        
                        if (id != null) {
                            // Клиент не поддерживается → мод только серверный, и наоборот
                            boolean isServerOnly = "unsupported".equalsIgnoreCase(clientSide);
                            boolean isClientOnly = "unsupported".equalsIgnoreCase(serverSide);
                            // For client_side "unsupported" and server_side "required" this stores
                            // (true, false, "required", "unsupported"); a later object with the
                            // same id replaces the earlier entry.
                            result.put(id, new ProjectSideInfo(isServerOnly, isClientOnly, serverSide, clientSide));
                        }
                        objectStart = -1;
                    }
                }
            }
            prev = c;
        }
    }

    /**
     * Returns the value after the first quoted occurrence of the field name in the slice, nested
     * objects included, but only when a string follows the colon, skipping spaces and tabs. For
     * "server_side": "optional" it returns optional, and a null or numeric value gives null.
     */
    private static String strField(String json, String field) {
        String needle = "\"" + field + "\"";
        int idx = json.indexOf(needle);
        if (idx < 0) return null;
        int colon = json.indexOf(':', idx + needle.length());
        if (colon < 0) return null;
        int i = colon + 1;
        while (i < json.length() && (json.charAt(i) == ' ' || json.charAt(i) == '\t')) i++;
        if (i >= json.length() || json.charAt(i) != '"') return null;
        int end = json.indexOf('"', i + 1);
        return end < 0 ? null : json.substring(i + 1, end);
    }
}
