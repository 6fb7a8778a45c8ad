/*
 * Each reply waits on the held latch; hold swaps in a new latch, and release or stop opens it.
 * answer is synchronized because contribute changes the shared expList, which later logins return.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small working replacement for the app's server (RequestUtils.API_ADDRESS), on loopback. It takes
 * the form field "request" holding a JSON object and replies 202 with a JSON object:
 * action.login gives the lists of its data file, leaving out each hashed list whose md5 equals the
 * request's "&lt;list&gt;_hash"; action.contribute records a floor's exp and gives the updated
 * expList; any other action gives an error object. In the data file, NOW, NOW+n and NOW-n stand
 * for epoch seconds at start, n seconds later or earlier.
 */
public class ApiServer implements HttpHandler {
    private static final String[] HASHED_LISTS = { "floorList", "stageList", "storyList", "monsterList", "stageBonus" };
    private static final String[] OTHER_LISTS = { "towerList", "suggested_exp", "constantStageList", "constantFloorList", "policy" };

    private final HttpServer server;
    private final JSONObject data;
    private final JSONObject expList;
    private volatile CountDownLatch held = new CountDownLatch(0);

    private ApiServer(String dataFile) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        long now = System.currentTimeMillis() / 1000;
        Matcher m = Pattern.compile("NOW([+-]\\d+)?").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            long offset = m.group(1) == null ? 0 : Long.parseLong(m.group(1).replace("+", ""));
            m.appendReplacement(sb, String.valueOf(now + offset));
        }
        m.appendTail(sb);
        data = new JSONObject(sb.toString());
        expList = data.getJSONObject("expList");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
    }

    /** Starts a server on a free loopback port with the given data file. */
    public static ApiServer start(String dataFile) throws IOException, JSONException {
        ApiServer apiServer = new ApiServer(dataFile);
        apiServer.server.start();
        return apiServer;
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Holds every reply until release(), as a slow network does. */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        held.countDown();
    }

    public void stop() {
        release();
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String reply;
        try {
            reply = answer(body).toString();
        } catch (JSONException e) {
            reply = error("bad request: " + e.getMessage());
        }
        try {
            held.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(202, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized Object answer(String body) throws JSONException, IOException {
        String request = null;
        for (String pair : body.split("&")) {
            if (pair.startsWith("request=")) {
                request = URLDecoder.decode(pair.substring("request=".length()), "UTF-8");
            }
        }
        if (request == null) {
            return error("no request");
        }
        JSONObject json = new JSONObject(request);
        String action = json.optString("action");
        JSONObject response = new JSONObject();
        response.put("action", "action.response");
        if (action.equals("action.login")) {
            for (String key : HASHED_LISTS) {
                String list = data.get(key).toString();
                if (!md5(list).equals(json.optString(key + "_hash"))) {
                    response.put(key, list);
                }
            }
            for (String key : OTHER_LISTS) {
                response.put(key, data.get(key).toString());
            }
            response.put("expList", expList.toString());
        } else if (action.equals("action.contribute")) {
            expList.put(String.valueOf(json.getLong("floor_id")), json.getInt("exp"));
            response.put("expList", expList.toString());
        } else {
            return error("unknown action: " + action);
        }
        return response;
    }

    private static String error(String msg) {
        return "{\"action\":\"action.error\",\"error_msg\":" + JSONObject.quote(msg) + "}";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        ApiServer apiServer = start(args.length > 0 ? args[0] : "stubs/server/data.json");
        System.out.println("listening at " + apiServer.getAddress());
    }
}
