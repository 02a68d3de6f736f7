package standin;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Branch's deep-link service (api.branch.io, cdn.branch.io) as the Branch SDK calls
 * it: /v1/url makes a short link that stands for the data, feature, channel and tags it is given
 * (the same request gives the same link); /v1/install and /v1/open start a session and, when the
 * app was opened with one of those links, give back its data the way Branch does (link data plus
 * "~feature", "~channel", ..., "+clicked_branch_link"); /v1/close ends it;
 * GET cdn.branch.io/sdk/uriskiplist_v1.json answers an empty skip list.
 */
final class BranchServer {

    static final String LINK_HOST = "cardapp.app.link";

    private static final class Link {
        final String code;
        final String url;
        final Map<?, ?> request;

        Link(String code, Map<?, ?> request) {
            this.code = code;
            this.url = "https://" + LINK_HOST + "/" + code;
            this.request = request;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Link> links = new HashMap<>();
    private final Map<String, Link> linksByRequest = new HashMap<>();

    synchronized void handle(Servers.Call c) throws IOException {
        if (c.host.equals("cdn.branch.io")) {
            if (c.path.equals("/sdk/uriskiplist_v1.json")) {
                c.json(200, Json.obj("version", 0, "uri_skip_list", List.of()));
            } else {
                c.json(404, error(404, "Not found"));
            }
            return;
        }
        Object parsed = c.bodyJson();
        Map<?, ?> body = parsed instanceof Map ? (Map<?, ?>) parsed : new HashMap<>();
        switch (c.path) {
            case "/v1/url": {
                Map<String, Object> linkRequest = new LinkedHashMap<>();
                for (String k : List.of("data", "feature", "channel", "campaign", "stage", "tags", "alias", "type")) {
                    Object v = body.get(k);
                    linkRequest.put(k, v instanceof String && k.equals("data") ? Json.parse((String) v) : v);
                }
                String requestKey = Json.write(linkRequest);
                Link link = linksByRequest.get(requestKey);
                if (link == null) {
                    String alias = body.get("alias") instanceof String ? (String) body.get("alias") : "";
                    if (!alias.isEmpty() && links.containsKey(alias)) {
                        c.json(409, error(409, "Resource conflict: alias " + alias + " is taken"));
                        return;
                    }
                    link = new Link(alias.isEmpty() ? newCode() : alias, linkRequest);
                    links.put(link.code, link);
                    linksByRequest.put(requestKey, link);
                    Servers.log("Branch link " + link.url + " for " + requestKey);
                }
                c.json(200, Json.obj("url", link.url));
                return;
            }
            case "/v1/install":
            case "/v1/open": {
                boolean install = c.path.equals("/v1/install");
                Link link = findLink(body);
                Map<String, Object> data = new LinkedHashMap<>();
                if (link != null) {
                    Map<?, ?> r = link.request;
                    if (r.get("data") instanceof Map) {
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) r.get("data")).entrySet()) {
                            data.put(String.valueOf(e.getKey()), e.getValue());
                        }
                    }
                    for (String k : List.of("feature", "channel", "campaign", "stage", "tags")) {
                        if (r.get(k) != null) {
                            data.put("~" + k, r.get(k));
                        }
                    }
                    data.put("~id", link.code);
                    data.put("~referring_link", link.url);
                    data.put("+match_guaranteed", true);
                    data.put("+click_timestamp", System.currentTimeMillis() / 1000);
                }
                data.put("+clicked_branch_link", link != null);
                data.put("+is_first_session", install);
                String identity = body.get("identity_id") instanceof String ? (String) body.get("identity_id") : newNumber();
                String fingerprint = body.get("device_fingerprint_id") instanceof String
                        ? (String) body.get("device_fingerprint_id") : newNumber();
                Map<String, Object> reply = Json.obj(
                        "session_id", newNumber(),
                        "identity_id", identity,
                        "device_fingerprint_id", fingerprint,
                        "link", "https://" + LINK_HOST + "/a/" + body.get("branch_key") + "?%24identity_id=" + identity,
                        "data", Json.write(data));
                if (link != null) {
                    reply.put("link_click_id", link.code);
                    Servers.log("Branch " + c.path + " opened by " + link.url);
                }
                c.json(200, reply);
                return;
            }
            case "/v1/close":
                c.json(200, Json.obj());
                return;
            default:
                c.json(404, error(404, "No such endpoint " + c.path));
        }
    }

    /** The link the app was opened with: its code as link_click_id, or its URL in any field. */
    private Link findLink(Map<?, ?> body) {
        for (Object v : body.values()) {
            if (!(v instanceof String)) {
                continue;
            }
            String s = (String) v;
            if (links.containsKey(s)) {
                return links.get(s);
            }
            int at = s.indexOf(LINK_HOST + "/");
            if (at >= 0) {
                String code = s.substring(at + LINK_HOST.length() + 1).split("[?#/]")[0];
                if (links.containsKey(code)) {
                    return links.get(code);
                }
            }
        }
        return null;
    }

    private String newCode() {
        String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < 11; k++) {
            b.append(chars.charAt(random.nextInt(chars.length())));
        }
        return links.containsKey(b.toString()) ? newCode() : b.toString();
    }

    private String newNumber() {
        return String.valueOf(100000000000000000L + (random.nextLong() & Long.MAX_VALUE) % 800000000000000000L);
    }

    private static Map<String, Object> error(int code, String message) {
        return Json.obj("error", Json.obj("code", code, "message", message));
    }
}
