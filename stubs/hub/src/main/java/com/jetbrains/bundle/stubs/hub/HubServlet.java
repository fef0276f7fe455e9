/* Stand-in for the JetBrains Hub server's REST API: written from the Hub client's callers, not the original. */
package com.jetbrains.bundle.stubs.hub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Hub REST API under {@code <hub>/api/rest}, kept in memory. Paths:
 * <ul>
 *     <li>{@code GET oauth2/scope}: {@code {"scope": <id of Hub's own service>}}</li>
 *     <li>{@code POST services}, {@code GET|POST|DELETE services/<id>}: create, read, update (set fields only), delete</li>
 *     <li>{@code GET users/guest}, {@code POST users/<id>}; {@code GET usergroups/root}</li>
 * </ul>
 * Reads take a {@code fields} selector such as {@code id,licenseSettings(licenseKey)}; secrets are never returned.
 * In the bundle the data is kept in {@code hub-data.json} of the web app's {@code data-dir}, across restarts.
 * Requests may be anonymous; a request with HTTP Basic credentials (service id, secret) is refused with 401 and error
 * {@code unknown_service} or {@code wrong_secret} unless they match a stored service.
 * Errors are {@code {"error": code, "error_description": text}}.
 */
public class HubServlet extends HttpServlet {
    public static final String HUB_SERVICE_ID = "0-0-0-0-0";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Services, the guest user and the root group live in these fields and, where there is a
     * data-dir, are saved to one JSON file after each request that is not a GET. Hub itself keeps
     * them in its own database.
     */
    private final Map<String, ObjectNode> services = new LinkedHashMap<>();
    private final Map<String, ObjectNode> users = new HashMap<>();
    private final ObjectNode guest = MAPPER.createObjectNode();
    private final ObjectNode rootGroup = MAPPER.createObjectNode();
    /** Null where there is no {@code data-dir}: the data is then in memory only. */
    private File dataFile;

    public HubServlet() {
        ObjectNode hub = MAPPER.createObjectNode();
        hub.put("id", HUB_SERVICE_ID).put("secret", UUID.randomUUID().toString()).put("name", "Hub")
                .put("applicationName", "Hub").put("trusted", true);
        services.put(HUB_SERVICE_ID, hub);
        guest.put("id", UUID.randomUUID().toString()).put("login", "guest").put("banned", false);
        users.put(guest.get("id").asText(), guest);
        rootGroup.put("id", UUID.randomUUID().toString()).put("name", "All Users");
    }

    /** In the bundle, Hub's home URL is the {@code base-url} of its configuration, which the web app has as init parameter. */
    @Override
    public void init() throws ServletException {
        String dataDir = getServletContext().getInitParameter("data-dir");
        if (dataDir != null) {
            dataFile = new File(dataDir, "hub-data.json");
            if (dataFile.exists()) {
                load();
            }
        }
        String baseUrl = getServletContext().getInitParameter("base-url");
        if (baseUrl != null) {
            services.get(HUB_SERVICE_ID).put("homeUrl", baseUrl);
        }
    }

    @Override
    protected synchronized void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] path = String.valueOf(request.getPathInfo()).replaceAll("^/+|/+$", "").split("/");
        String route = request.getMethod() + " " + path[0] + (path.length > 1 ? " {id}" : "");
        String id = path.length > 1 ? path[1] : null;
        String authError = checkCredentials(request.getHeader("Authorization"));
        if (authError != null) {
            error(response, HttpServletResponse.SC_UNAUTHORIZED, authError, "Service credentials are not accepted");
            return;
        }
        JsonNode body;
        try {
            body = "POST".equals(request.getMethod()) ? MAPPER.readTree(request.getInputStream()) : null;
        } catch (IOException e) {
            error(response, HttpServletResponse.SC_BAD_REQUEST, "bad_request", e.getMessage());
            return;
        }
        String fields = request.getParameter("fields");
        switch (route) {
            case "GET oauth2 {id}":
                if ("scope".equals(id)) {
                    write(response, MAPPER.createObjectNode().put("scope", HUB_SERVICE_ID), null);
                } else {
                    error(response, HttpServletResponse.SC_NOT_FOUND, "not_found", "No such resource");
                }
                break;
            case "POST services":
                String newId = body.hasNonNull("id") ? body.get("id").asText() : UUID.randomUUID().toString();
                if (services.containsKey(newId)) {
                    error(response, HttpServletResponse.SC_CONFLICT, "conflict", "Service " + newId + " already exists");
                } else {
                    ObjectNode service = MAPPER.createObjectNode().put("id", newId).put("trusted", false);
                    services.put(newId, merge(service, body));
                    write(response, service, fields);
                }
                break;
            case "GET services {id}":
                writeFound(response, services.get(id), fields);
                break;
            case "POST services {id}":
                writeFound(response, services.containsKey(id) ? merge(services.get(id), body) : null, fields);
                break;
            case "DELETE services {id}":
                if (HUB_SERVICE_ID.equals(id)) {
                    error(response, HttpServletResponse.SC_FORBIDDEN, "forbidden", "Hub's own service cannot be deleted");
                } else {
                    writeFound(response, services.remove(id), "id");
                }
                break;
            case "GET users {id}":
                writeFound(response, "guest".equals(id) ? guest : users.get(id), fields);
                break;
            case "POST users {id}":
                writeFound(response, users.containsKey(id) ? merge(users.get(id), body) : null, fields);
                break;
            case "GET usergroups {id}":
                writeFound(response, "root".equals(id) || rootGroup.get("id").asText().equals(id) ? rootGroup : null, fields);
                break;
            // Any route not listed above gets 404 from this stub. Hub serves many more resources,
            // such as lists of users and user groups.
            default:
                error(response, HttpServletResponse.SC_NOT_FOUND, "not_found", "No such resource");
        }
        if (dataFile != null && !"GET".equals(request.getMethod())) {
            ObjectNode data = MAPPER.createObjectNode();
            data.putArray("services").addAll(services.values());
            data.set("guest", guest);
            data.set("rootGroup", rootGroup);
            dataFile.getParentFile().mkdirs();
            MAPPER.writeValue(dataFile, data);
        }
    }

    private void load() throws ServletException {
        try {
            JsonNode data = MAPPER.readTree(dataFile);
            services.clear();
            data.get("services").forEach(service -> services.put(service.get("id").asText(), (ObjectNode) service));
            users.clear();
            guest.setAll((ObjectNode) data.get("guest"));
            users.put(guest.get("id").asText(), guest);
            rootGroup.setAll((ObjectNode) data.get("rootGroup"));
        } catch (IOException e) {
            throw new ServletException("Cannot read " + dataFile, e);
        }
    }

    /** @return the error code if Basic credentials are given and do not match a service, else null */
    @Nullable
    private String checkCredentials(@Nullable String authorization) {
        // This stub passes requests without Basic credentials with no check. Hub refuses changes,
        // such as creating a service, from a caller that lacks the permission for them.
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] idAndSecret = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        ObjectNode service = services.get(idAndSecret[0]);
        if (service == null) {
            return "unknown_service";
        }
        return idAndSecret.length == 2 && idAndSecret[1].equals(service.path("secret").asText(null)) ? null : "wrong_secret";
    }

    private static ObjectNode merge(@NotNull ObjectNode target, @NotNull JsonNode changes) {
        changes.fields().forEachRemaining(field -> {
            if (!field.getKey().equals("id") && !field.getValue().isNull()) {
                target.set(field.getKey(), field.getValue());
            }
        });
        return target;
    }

    private static void writeFound(HttpServletResponse response, @Nullable ObjectNode entity, @Nullable String fields) throws IOException {
        if (entity == null) {
            error(response, HttpServletResponse.SC_NOT_FOUND, "not_found", "No such entity");
        } else {
            write(response, entity, fields);
        }
    }

    private static void write(HttpServletResponse response, @NotNull ObjectNode entity, @Nullable String fields) throws IOException {
        ObjectNode shown = entity.deepCopy();
        shown.remove("secret");
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        MAPPER.writeValue(response.getOutputStream(), fields == null ? shown : select(shown, parseFields(fields, new int[1])));
    }

    private static void error(HttpServletResponse response, int status, String error, String description) throws IOException {
        response.setStatus(status);
        write(response, MAPPER.createObjectNode().put("error", error).put("error_description", description), null);
    }

    /**
     * Parses {@code a,b(c,d)} from {@code position[0]} up to a closing parenthesis: field name to sub-fields (null = all);
     * a field given twice gets the union of its sub-fields.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseFields(String fields, int[] position) {
        Map<String, Object> result = new LinkedHashMap<>();
        StringBuilder name = new StringBuilder();
        while (position[0] < fields.length()) {
            char c = fields.charAt(position[0]++);
            if (c == '(') {
                String key = name.toString().trim();
                Map<String, Object> subFields = parseFields(fields, position);
                if (result.get(key) instanceof Map) {
                    ((Map<String, Object>) result.get(key)).putAll(subFields);
                } else if (!result.containsKey(key)) {
                    result.put(key, subFields);
                }
                name.setLength(0);
            } else if (c == ',' || c == ')') {
                if (name.toString().trim().length() > 0) {
                    result.put(name.toString().trim(), null);
                }
                name.setLength(0);
                if (c == ')') {
                    return result;
                }
            } else {
                name.append(c);
            }
        }
        if (name.toString().trim().length() > 0) {
            result.put(name.toString().trim(), null);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static JsonNode select(JsonNode node, @Nullable Map<String, Object> fields) {
        if (fields == null) {
            return node;
        } else if (node.isArray()) {
            ArrayNode result = MAPPER.createArrayNode();
            node.forEach(element -> result.add(select(element, fields)));
            return result;
        } else if (!node.isObject()) {
            return node;
        }
        ObjectNode result = MAPPER.createObjectNode();
        fields.forEach((name, subFields) -> {
            if (node.has(name)) {
                result.set(name, select(node.get(name), (Map<String, Object>) subFields));
            }
        });
        return result;
    }
}
