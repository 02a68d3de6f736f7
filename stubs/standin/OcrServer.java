package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the business-card OCR service (cloud.ocrsdk.com) as abbyyOCR.Client calls it,
 * HTTP Basic authenticated, XML answers: GET /activateNewInstallation?deviceId= gives an
 * installation id (authToken); POST /processBusinessCard?language=&amp;exportFormat=xml with the
 * image as body creates a Queued task; GET /getTaskStatus?taskId= reports it Completed with its
 * resultUrl; GET /result/{id} serves the recognized card: a businessCard element whose "field"
 * elements (type attribute, "value" child) are what was read. It recognises no text, so the card
 * has no fields.
 */
final class OcrServer {

    private static final class Task {
        final String id = UUID.randomUUID().toString();
        final String registered = Instant.now().toString();
        String status = "Queued";
    }

    private final Map<String, Task> tasks = new HashMap<>();

    synchronized void handle(Servers.Call c) throws IOException {
        if (c.method.equals("GET") && c.path.startsWith("/result/")) {
            Task task = tasks.get(c.path.substring("/result/".length()));
            if (task == null || !task.status.equals("Completed")) {
                c.xml(404, error("No result for " + c.path));
            } else {
                c.xml(200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<document>\n"
                        + "  <businessCard imageRotation=\"noRotation\"/>\n</document>\n");
            }
            return;
        }
        if (!authenticated(c.header("Authorization"))) {
            c.xml(401, error("Authentication failed: application id and password are required"));
            return;
        }
        switch (c.path) {
            case "/activateNewInstallation": {
                String deviceId = c.query.get("deviceId");
                if (deviceId == null || deviceId.isEmpty()) {
                    c.xml(400, error("deviceId is required"));
                    return;
                }
                String installation = UUID.nameUUIDFromBytes(deviceId.getBytes(StandardCharsets.UTF_8)).toString();
                c.xml(200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response><authToken>" + installation
                        + "</authToken></response>");
                return;
            }
            case "/processBusinessCard": {
                String format = c.query.getOrDefault("exportFormat", "xml");
                if (!c.method.equals("POST") || c.body.length == 0) {
                    c.xml(400, error("POST the card image as the request body"));
                } else if (!format.equals("xml")) {
                    c.xml(400, error("Unsupported export format " + format));
                } else {
                    Task task = new Task();
                    tasks.put(task.id, task);
                    Servers.log("OCR task " + task.id + ": " + c.body.length + " bytes, language " + c.query.get("language"));
                    c.xml(200, taskXml(task));
                }
                return;
            }
            case "/getTaskStatus": {
                Task task = tasks.get(String.valueOf(c.query.get("taskId")));
                if (task == null) {
                    c.xml(404, error("No task " + c.query.get("taskId")));
                    return;
                }
                task.status = "Completed";
                c.xml(200, taskXml(task));
                return;
            }
            default:
                c.xml(404, error("Unknown method " + c.path));
        }
    }

    private static boolean authenticated(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon > 0 && colon < pair.length() - 1;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String taskXml(Task task) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response><task id=\"" + task.id
                + "\" registrationTime=\"" + task.registered + "\" statusChangeTime=\"" + Instant.now()
                + "\" status=\"" + task.status + "\" filesCount=\"1\" credits=\"0\""
                + (task.status.equals("Completed") ? " resultUrl=\"https://cloud.ocrsdk.com/result/" + task.id + "\"" : "")
                + "/></response>";
    }

    private static String error(String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<error><message>" + message.replace("&", "&amp;").replace("<", "&lt;")
                + "</message></error>";
    }
}
