/*
 * Stand-in for Facebook's Graph API, its picture hosts and YouTube's watch page, which can't be
 * had here. A small HTTP server on loopback that the app reaches through the JVM's standard
 * http.proxyHost/http.proxyPort settings, so every http:// call of the app comes here. Every
 * answer is computed from the JSON data set it is given (users, posts, albums, photos, comments,
 * likes, videos, pictures), and POSTs change that data set.
 */
package graphserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphServer {
    private static final String GRAPH = "http://graph.facebook.com/";
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final JSONObject data;
    private final HttpServer server;
    private int nextId = 1;

    /** Starts serving the data set on a free loopback port and points the JVM's http proxy at it. */
    public static GraphServer start(JSONObject data) throws IOException {
        GraphServer graph = new GraphServer(data);
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        // The port was picked by the system from 0; these properties are JVM-wide, and stop clears
        // them.
        System.setProperty("http.proxyPort", String.valueOf(graph.server.getAddress().getPort()));
        return graph;
    }

    private GraphServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The data set as it stands, with what the app has posted. */
    public JSONObject data() {
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // A proxied request carries the absolute URL, so the host comes from it; otherwise the
        // Host header gives it.
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String url = "http://" + host + uri.getRawPath();
        Map<String, String> params = parse(uri.getRawQuery());
        if ("POST".equals(exchange.getRequestMethod()))
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            // All routing runs under this lock, as POSTs change data and nextId.
            synchronized (data) {
                String path = uri.getPath().replaceAll("^/+", "");
                // Picture URLs are tried first, on any host, before the Graph routing below.
                byte[] picture = picture(url);
                if (picture != null) {
                    body = picture;
                    type = "image/png";
                } else if ("graph.facebook.com".equals(host) && path.matches("[^/]+/picture")) {
                    body = picture(user(path.split("/")[0]).optString("picture"));
                    if (body == null) throw new NotFound();
                    type = "image/png";
                } else if ("www.youtube.com".equals(host) && path.equals("watch")) {
                    body = watchPage(params.get("v")).getBytes("UTF-8");
                    type = "text/html";
                } else if (!"graph.facebook.com".equals(host)) {
                    throw new NotFound();
                } else if (params.get("access_token") == null) {
                    status = 400;
                    body = error("An active access token must be used to query information about the current user.",
                            "OAuthException", 2500).getBytes("UTF-8");
                } else {
                    body = graph(exchange.getRequestMethod(), path, params).getBytes("UTF-8");
                }
            }
        } catch (NotFound e) {
            status = 404;
            body = error("Unsupported get request.", "GraphMethodException", 100).getBytes("UTF-8");
        } catch (JSONException e) {
            status = 500;
            body = error(String.valueOf(e.getMessage()), "Exception", 1).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private String graph(String method, String path, Map<String, String> params) throws JSONException {
        String[] parts = path.split("/");
        String me = data.getString("me");
        String id = parts[0].equals("me") ? me : parts[0];
        String edge = parts.length > 1 ? parts[1] : null;
        if ("POST".equals(method)) {
            if ("comments".equals(edge)) {
                JSONObject comment = new JSONObject().put("id", id + "_c" + nextId++).put("from", me)
                        .put("message", params.get("message")).put("created_time", now());
                list(map("comments"), id).put(comment);
                return new JSONObject().put("id", comment.getString("id")).toString();
            } else if ("likes".equals(edge)) {
                list(map("likes"), id).put(me);
                return "true";
            } else if ("feed".equals(edge)) {
                JSONObject post = new JSONObject().put("id", id + "_" + nextId++).put("from", me).put("to", id)
                        .put("type", "link").put("message", params.get("message")).put("link", params.get("link"))
                        .put("created_time", now());
                data.getJSONArray("posts").put(post);
                return new JSONObject().put("id", post.getString("id")).toString();
            }
            throw new NotFound();
        }
        if (edge == null) {
            JSONObject album = map("albums").optJSONObject(id);
            if (album != null) {
                JSONObject answer = new JSONObject(album.toString()).put("id", id).put("count", albumPhotos(id).size());
                return answer.put("from", from(album.getString("from"))).toString();
            }
            return new JSONObject(user(id).toString()).put("id", id).toString();
        } else if (edge.equals("home") || edge.equals("feed")) {
            return feed(path, edge.equals("home") ? null : id, params);
        } else if (edge.equals("photos")) {
            return photos(id, params);
        } else if (edge.equals("comments")) {
            return comments(id, params);
        }
        throw new NotFound();
    }

    /** Posts newest first, of one wall or (wall null) all of them, between since and until. */
    private String feed(String path, String wall, Map<String, String> params) throws JSONException {
        long since = time(params.get("since"), Long.MIN_VALUE);
        long until = time(params.get("until"), Long.MAX_VALUE);
        int limit = limit(params);
        List<JSONObject> posts = new ArrayList<>();
        JSONArray all = data.getJSONArray("posts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = all.getJSONObject(i);
            long created = time(post.getString("created_time"), 0);
            // Posts without "to" count as on their author's wall; since is exclusive and until
            // inclusive.
            if ((wall == null || wall.equals(post.optString("to", post.getString("from")))) && created > since && created <= until)
                posts.add(post);
        }
        posts.sort((a, b) -> Long.compare(time(b.optString("created_time"), 0), time(a.optString("created_time"), 0)));
        JSONArray page = new JSONArray();
        for (JSONObject post : posts.subList(0, Math.min(limit, posts.size()))) {
            JSONObject item = new JSONObject(post.toString()).put("from", from(post.getString("from")));
            item.remove("to");
            page.put(item.put("comments", new JSONObject().put("count", list(map("comments"), post.getString("id")).length())));
        }
        JSONObject answer = new JSONObject().put("data", page);
        if (posts.size() > limit) {
            // The next page's until is one second before the last post shown: with limit 2 and
            // posts at 100, 90 and 80 s, next asks until=89 and gets the post at 80.
            long oldest = time(posts.get(limit - 1).getString("created_time"), 0) / 1000 - 1;
            answer.put("paging", new JSONObject().put("next", GRAPH + path + "?limit=" + limit + "&until=" + oldest));
        }
        return answer.toString();
    }

    private List<JSONObject> albumPhotos(String albumId) throws JSONException {
        List<JSONObject> photos = new ArrayList<>();
        JSONArray all = data.optJSONArray("photos") == null ? new JSONArray() : data.getJSONArray("photos");
        for (int i = 0; i < all.length(); i++)
            if (albumId.equals(all.getJSONObject(i).optString("album")))
                photos.add(all.getJSONObject(i));
        return photos;
    }

    /** An album's photos in the data set's order, limit at a time, after the photo id "after". */
    private String photos(String albumId, Map<String, String> params) throws JSONException {
        List<JSONObject> photos = albumPhotos(albumId);
        int start = 0;
        for (int i = 0; i < photos.size(); i++)
            if (photos.get(i).getString("id").equals(params.get("after")))
                start = i + 1;
        int end = Math.min(photos.size(), start + limit(params));
        JSONArray page = new JSONArray();
        for (JSONObject photo : photos.subList(start, end)) {
            JSONObject item = new JSONObject(photo.toString()).put("from", from(photo.getString("from")));
            item.remove("album");
            page.put(item.put("comments", new JSONObject().put("data", commentPage(list(map("comments"), photo.getString("id")), 0, Integer.MAX_VALUE))));
        }
        JSONObject answer = new JSONObject().put("data", page);
        if (end < photos.size()) {
            String after = photos.get(end - 1).getString("id");
            answer.put("paging", new JSONObject().put("cursors", new JSONObject().put("after", after))
                    .put("next", GRAPH + albumId + "/photos?limit=" + params.get("limit") + "&after=" + after));
        }
        return answer.toString();
    }

    /** Comments oldest first, from offset (or after the comment __after_id), limit at a time; paging.next while more remain. */
    private String comments(String id, Map<String, String> params) throws JSONException {
        JSONArray all = list(map("comments"), id);
        // A found __after_id overrides offset.
        int start = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("id").equals(params.get("__after_id")))
                start = i + 1;
        int limit = limit(params);
        JSONArray page = commentPage(all, start, limit);
        JSONObject paging = new JSONObject();
        if (page.length() > 0)
            paging.put("cursors", new JSONObject().put("before", page.getJSONObject(0).getString("id"))
                    .put("after", page.getJSONObject(page.length() - 1).getString("id")));
        int end = Math.min(all.length(), start + limit);
        if (end < all.length())
            paging.put("next", GRAPH + id + "/comments?limit=" + limit + "&offset=" + end
                    + "&__after_id=" + all.getJSONObject(end - 1).getString("id"));
        return new JSONObject().put("data", page).put("paging", paging).toString();
    }

    private JSONArray commentPage(JSONArray all, int start, int limit) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = start; i < all.length() && i - start < limit; i++) {
            JSONObject comment = all.getJSONObject(i);
            page.put(new JSONObject(comment.toString()).put("from", from(comment.getString("from"))));
        }
        return page;
    }

    /** The watch page's stream map: each stream's url and sig percent-encoded twice, as the page has them. */
    private String watchPage(String videoId) throws JSONException {
        JSONObject streams = map("videos").optJSONObject(videoId);
        if (streams == null)
            return "<html><body>This video is unavailable.</body></html>";
        StringBuilder map = new StringBuilder();
        for (java.util.Iterator<String> it = streams.keys(); it.hasNext(); ) {
            String itag = it.next();
            JSONObject stream = streams.getJSONObject(itag);
            if (map.length() > 0) map.append(',');
            map.append("itag=").append(itag).append("\\u0026url=").append(encode(encode(stream.getString("url"))))
                    .append("\\u0026sig=").append(encode(encode(stream.getString("sig"))));
        }
        return "<html><script>var ytplayer = {\"args\": {\"url_encoded_fmt_stream_map\": \"" + map + "\"}};</script></html>";
    }

    private byte[] picture(String url) {
        JSONObject pictures = map("pictures");
        if (url == null) return null;
        String bytes = pictures.optString(url, null);
        if (bytes == null) {
            // FbQueryFormat.formatPhotoLink asks for a size: ".../sNNNxNNN/<name with s turned to n>".
            String plain = url.replaceFirst("/s\\d+x\\d+/", "/");
            if (!plain.equals(url))
                for (java.util.Iterator<String> it = pictures.keys(); it.hasNext(); ) {
                    String key = it.next();
                    int slash = key.lastIndexOf('/');
                    if (plain.equals(key.substring(0, slash + 1) + key.substring(slash + 1).replace("s", "n")))
                        bytes = pictures.optString(key);
                }
        }
        // Stored pictures are Base64 text; an unknown URL gives null.
        return bytes == null ? null : Base64.getDecoder().decode(bytes);
    }

    /** One part of the data set, made empty where the data set has none. */
    private JSONObject map(String name) {
        try {
            // A part that was missing is stored as it is created, so later puts into it persist.
            if (data.optJSONObject(name) == null) data.put(name, new JSONObject());
            return data.getJSONObject(name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray list(JSONObject map, String key) throws JSONException {
        if (map.optJSONArray(key) == null) map.put(key, new JSONArray());
        return map.getJSONArray(key);
    }

    private JSONObject user(String id) throws JSONException {
        JSONObject user = data.getJSONObject("users").optJSONObject(id);
        if (user == null) throw new NotFound();
        return user;
    }

    private JSONObject from(String id) throws JSONException {
        return new JSONObject().put("id", id).put("name", user(id).getString("name"));
    }

    private static String now() {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date());
    }

    /** A time in milliseconds from unix seconds or a "yyyy-MM-dd'T'HH:mm:ssZ" date; absent gives the fallback. */
    private static long time(String value, long fallback) {
        if (value == null || value.isEmpty()) return fallback;
        // Plain digits are unix seconds, e.g. 100 gives 100000 ms.
        if (value.matches("-?\\d+")) return Long.parseLong(value) * 1000;
        try {
            return new SimpleDateFormat(TIME_FORMAT).parse(value).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The page size asked for, 25 by default. */
    private static int limit(Map<String, String> params) {
        return Integer.parseInt(params.getOrDefault("limit", "25"));
    }

    private static String error(String message, String type, int code) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without a name or '=' is skipped, and a repeated name keeps its last value,
            // so POST body values override the query's.
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class NotFound extends RuntimeException {
    }
}
