package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for LinkedIn's REST API v1 (api.linkedin.com) as the app calls it through the
 * LinkedIn SDK's APIHelper: GET /v1/people/~[:(field,...)] answers the signed-in account's profile
 * in LinkedIn's JSON form (firstName, positions {_total, values}, pictureUrls {_total, values}, ...)
 * with the fields asked for; POST /v1/people/~/shares stores the share and answers its update key.
 * The account is read, on every request, from the account file beside this class
 * (stubs/standin/linkedin-account.json, or -Dstandin.linkedin=path), which the person running the
 * stand-in fills with LinkedIn's field names.
 */
final class LinkedInServer {

    private final List<Object> shares = new ArrayList<>();

    synchronized void handle(Servers.Call c) throws IOException {
        String path = Servers.Call.decode(c.path);
        Path file = Paths.get(System.getProperty("standin.linkedin", "stubs/standin/linkedin-account.json"));
        Object account = Files.exists(file) ? Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : null;
        if (!(account instanceof Map)) {
            c.json(401, Json.obj("errorCode", 0, "message", "No account: fill " + file.toAbsolutePath(), "status", 401));
            return;
        }
        Map<?, ?> profile = (Map<?, ?>) account;
        if (c.method.equals("POST") && path.equals("/v1/people/~/shares")) {
            shares.add(c.bodyJson());
            String key = "UPDATE-" + profile.get("id") + "-" + shares.size();
            Servers.log("LinkedIn share " + key + ": " + c.bodyText());
            c.json(201, Json.obj("updateKey", key, "updateUrl", "https://www.linkedin.com/updates?topic=" + shares.size()));
            return;
        }
        if (!c.method.equals("GET") || !path.startsWith("/v1/people/~")) {
            c.json(404, Json.obj("errorCode", 0, "message", "Unknown resource " + path, "status", 404));
            return;
        }
        List<String> fields = new ArrayList<>();
        int open = path.indexOf(":(");
        if (open >= 0) {
            int depth = 0;
            StringBuilder field = new StringBuilder();
            for (char ch : path.substring(open + 2, path.lastIndexOf(')')).toCharArray()) {
                depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
                if (ch == ',' && depth == 0) {
                    fields.add(field.toString());
                    field.setLength(0);
                } else {
                    field.append(ch);
                }
            }
            fields.add(field.toString());
        } else {
            for (Object k : profile.keySet()) {
                fields.add(String.valueOf(k));
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        for (String f : fields) {
            String name = f.split(":")[0].trim();
            Object value = profile.get(name);
            if (value == null) {
                continue;
            }
            if (name.equals("positions") && value instanceof List) {
                List<Object> values = new ArrayList<>();
                for (Object p : (List<?>) value) {
                    Map<?, ?> position = (Map<?, ?>) p;
                    values.add(Json.obj("title", position.get("title"),
                            "company", Json.obj("name", position.get("company")),
                            "isCurrent", Boolean.TRUE.equals(position.get("is-current"))));
                }
                value = Json.obj("_total", values.size(), "values", values);
            } else if (value instanceof List) {
                value = Json.obj("_total", ((List<?>) value).size(), "values", value);
            }
            reply.put(camel(name), value);
        }
        c.json(200, reply);
    }

    private static String camel(String name) {
        StringBuilder b = new StringBuilder();
        boolean up = false;
        for (char ch : name.toCharArray()) {
            if (ch == '-') {
                up = true;
            } else {
                b.append(up ? Character.toUpperCase(ch) : ch);
                up = false;
            }
        }
        return b.toString();
    }
}
