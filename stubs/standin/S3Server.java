package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Amazon S3 as the AWS SDK's TransferUtility and the app's picture URLs use it.
 * Buckets are named by the host (bucket.s3[-.]region.amazonaws.com) or by the first path segment
 * (s3[-.]region.amazonaws.com/bucket/key). HEAD/GET on a bucket answers its region in
 * x-amz-bucket-region; PUT stores the object (an aws-chunked body is decoded) and answers the ETag
 * the SDK checks (quoted MD5 hex of the stored bytes); GET and HEAD on a key serve what was stored.
 */
final class S3Server {

    /** Every bucket the app names lives in this region (see its picture URLs). */
    private static final String REGION = "ap-northeast-1";

    private static final class StoredObject {
        final byte[] data;
        final String type;
        final String etag;

        StoredObject(byte[] data, String type, String etag) {
            this.data = data;
            this.type = type;
            this.etag = etag;
        }
    }

    private final Map<String, StoredObject> objects = new HashMap<>();

    synchronized void handle(Servers.Call c) throws IOException, NoSuchAlgorithmException {
        String bucket;
        String key;
        String path = c.path.startsWith("/") ? c.path.substring(1) : c.path;
        int s3 = c.host.indexOf(".s3");
        if (s3 > 0) {
            bucket = c.host.substring(0, s3);
            key = path;
        } else {
            int slash = path.indexOf('/');
            bucket = slash < 0 ? path : path.substring(0, slash);
            key = slash < 0 ? "" : path.substring(slash + 1);
        }
        key = Servers.Call.decode(key.replace("+", "%2B"));
        if (bucket.isEmpty()) {
            c.xml(400, error("InvalidBucketName", "No bucket named"));
            return;
        }
        if (key.isEmpty()) {
            // the SDK asks a bucket for its region before the first upload
            c.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult><Name>" + bucket
                    + "</Name></ListBucketResult>", "x-amz-bucket-region", REGION);
            return;
        }
        String id = bucket + "/" + key;
        switch (c.method) {
            case "PUT": {
                byte[] data = c.body;
                String encoding = String.valueOf(c.header("Content-Encoding"));
                String sha = String.valueOf(c.header("x-amz-content-sha256"));
                if (encoding.contains("aws-chunked") || sha.startsWith("STREAMING-")) {
                    data = unchunk(data);
                }
                String type = c.header("Content-Type");
                String etag = "\"" + md5(data) + "\"";
                objects.put(id, new StoredObject(data, type == null ? "application/octet-stream" : type, etag));
                Servers.log("S3 stored " + id + " (" + data.length + " bytes)");
                c.send(200, null, null, "ETag", etag, "x-amz-request-id", Long.toHexString(System.nanoTime()));
                return;
            }
            case "GET":
            case "HEAD": {
                StoredObject o = objects.get(id);
                if (o == null) {
                    c.xml(404, error("NoSuchKey", "The specified key does not exist: " + key));
                } else {
                    c.send(200, o.type, o.data, "ETag", o.etag);
                }
                return;
            }
            case "DELETE":
                objects.remove(id);
                c.send(204, null, null);
                return;
            default:
                c.xml(405, error("MethodNotAllowed", c.method));
        }
    }

    /** Decodes an aws-chunked body: "hex-size;chunk-signature=...\r\n" data "\r\n", up to size 0. */
    private static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int lineEnd = pos;
            while (lineEnd + 1 < in.length && !(in[lineEnd] == '\r' && in[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(in, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int semi = header.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? header : header.substring(0, semi)).trim(), 16);
            pos = lineEnd + 2;
            if (size == 0) {
                break;
            }
            out.write(in, pos, Math.min(size, in.length - pos));
            pos += size + 2;
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String error(String code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</Message></Error>";
    }
}
