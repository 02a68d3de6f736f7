package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for Amazon Cognito Identity (cognito-identity.<region>.amazonaws.com), the sign-in
 * service behind the app's CognitoCachingCredentialsProvider: GetId hands out an identity id for
 * the pool, GetCredentialsForIdentity temporary credentials for any identity id (valid one hour;
 * an id cached by the app from an earlier run is honoured too). The S3 stand-in does not check
 * signatures, so any credentials serve.
 */
final class CognitoServer {

    synchronized void handle(Servers.Call c) throws IOException {
        String target = String.valueOf(c.header("X-Amz-Target"));
        Object parsed = c.bodyJson();
        Map<?, ?> body = parsed instanceof Map ? (Map<?, ?>) parsed : new HashMap<>();
        String type = "application/x-amz-json-1.1";
        if (target.endsWith(".GetId")) {
            String pool = String.valueOf(body.get("IdentityPoolId"));
            String region = c.host.replace("cognito-identity.", "").replace(".amazonaws.com", "");
            String id = region + ":" + UUID.randomUUID();
            Servers.log("Cognito identity " + id + " for pool " + pool);
            c.send(200, type, Json.write(Json.obj("IdentityId", id)).getBytes("UTF-8"));
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            String id = String.valueOf(body.get("IdentityId"));
            Map<String, Object> credentials = Json.obj(
                    "AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(),
                    "SecretKey", UUID.randomUUID().toString().replace("-", ""),
                    "SessionToken", UUID.randomUUID().toString() + UUID.randomUUID(),
                    "Expiration", System.currentTimeMillis() / 1000 + 3600);
            c.send(200, type, Json.write(Json.obj("IdentityId", id, "Credentials", credentials)).getBytes("UTF-8"));
        } else {
            c.send(400, type, Json.write(Json.obj("__type", "UnknownOperationException",
                    "message", "Unsupported operation " + target)).getBytes("UTF-8"));
        }
    }
}
