// Stand-in for the video server (setting ekismid.video.url) and its processing callback: POST {url} multipart (file,
// animal_id) keeps the file in memory and answers its new id; once the app has written the ad market/{animal_id}, the
// video counts as processed there (video = {cloudflare_id, is_processing: false}, through the Firestore stand-in, as
// the real service does through the app's backend). DELETE {url}/{id} removes it, GET {url}/{id} is a watch page
// playing {url}/{id}/file, and GET {url}/{id}/thumbnails/... is the placeholder stubs/servers/thumbnail.png.
// Started on this machine by the test runner (AppTestRunner).
package servers;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class VideoServer {
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final Map<String, String> types = new ConcurrentHashMap<>();
    private static byte[] thumbnail;
    private static String path;

    /** Serves on the host, port and path of url, unless that port is taken. */
    public static void start(String url) throws IOException {
        thumbnail = Files.readAllBytes(Paths.get("stubs/servers/thumbnail.png"));
        URI uri = URI.create(url);
        path = uri.getPath();
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort()), 0);
        } catch (IOException taken) {
            return;
        }
        server.createContext(path, VideoServer::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] rest = exchange.getRequestURI().getPath().substring(path.length()).replaceAll("^/", "").split("/");
        String id = rest[0];
        if (method.equals("POST") && id.isEmpty()) {
            upload(exchange);
        } else if (!files.containsKey(id)) {
            send(exchange, 404, "text/plain", "No video " + id);
        } else if (method.equals("DELETE") && rest.length == 1) {
            files.remove(id);
            types.remove(id);
            send(exchange, 200, "text/plain", id);
        } else if (method.equals("GET") && rest.length == 1) {
            send(exchange, 200, "text/html", "<!DOCTYPE html><html><body style=\"margin:0;background:#000\">"
                + "<video src=\"" + path + "/" + id + "/file\" controls autoplay playsinline style=\"width:100%;height:100%\">"
                + "</video></body></html>");
        } else if (method.equals("GET") && rest.length == 2 && rest[1].equals("file")) {
            send(exchange, 200, types.get(id), files.get(id));
        } else if (method.equals("GET") && rest.length == 3 && rest[1].equals("thumbnails")) {
            send(exchange, 200, "image/png", thumbnail);
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    /** Reads the multipart body (ISO-8859-1 keeps every byte as one char): its file part and animal_id field. */
    private static void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType == null ? null : contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String animalId = null;
        byte[] file = null;
        String type = "application/octet-stream";
        if (boundary != null) for (String part : body.split("\r\n--" + Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String headers = part.substring(0, end);
            String name = headers.replaceAll("(?s).*?[;\\s]name=\"([^\"]*)\".*", "$1");
            String content = part.substring(end + 4);
            if (name.equals("animal_id")) animalId = content;
            if (name.equals("file")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
                if (headers.matches("(?is).*content-type:.*")) type = headers.replaceAll("(?is).*content-type:\\s*([^\r\n]+).*", "$1");
            }
        }
        if (file == null || animalId == null) {
            send(exchange, 400, "text/plain", "Expected a multipart body with file and animal_id");
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        files.put(id, file);
        types.put(id, type);
        processed(FirebaseFirestore.getInstance().collection("market").document(animalId), id);
        send(exchange, 200, "text/plain", id);
    }

    /**
     * Marks the video processed on the ad once the app has written it with this upload pending (is_processing), as
     * the app writes the ad after the upload's answer: the first snapshot, taken before that answer, is not it.
     */
    private static void processed(DocumentReference ad, String id) {
        ListenerRegistration[] registration = new ListenerRegistration[1];
        boolean[] first = {true};
        registration[0] = ad.addSnapshotListener((DocumentSnapshot snapshot, FirebaseFirestoreException error) -> {
            Map<?, ?> video = snapshot.exists() && snapshot.get("video") instanceof Map ? (Map<?, ?>) snapshot.get("video") : null;
            if (!first[0] && video != null && Boolean.TRUE.equals(video.get("is_processing"))) {
                registration[0].remove();
                Map<String, Object> done = new HashMap<>();
                done.put("cloudflare_id", id);
                done.put("is_processing", false);
                ad.update("video", done);
            }
            first[0] = false;
        });
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
