// Stand-in for the app's server, which can't be had here: every script the app calls under
// /siirler/<lang>/dbf/, answering in the shapes the app parses, over in-memory data seeded from the
// files of stubs/server/data; likes, comments, users, devices, updates and purchases are stored as
// they come, and counts, liked states, favourites, trending and search are computed from them.
// Author pictures: one placeholder image for any name under /siirler/images/authors/.
// A plain HTTP/1.1 loop on a ServerSocket: the app sends non-ASCII characters raw in its URLs,
// which the JDK's HttpServer refuses.
// Start alone: java stubs/server/src/stubserver/PoemServer.java PORT [DATA_DIR]
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class PoemServer {
    static final long HOUR = 3600_000L;

    public static class Author {
        String id, name, year;
    }

    public static class Poem {
        String id, authorId, name, text;
    }

    public static class Like {
        String objType, objId, devId, fbId;
        long time;
    }

    public static class Comment {
        String id, dateTime, poemId, devId, text, author, fbId;
    }

    public static class User {
        String id, mail, username, image, fbId;
    }

    public static class Device {
        public String token = "", country = "", fbId = "", timeZone = "", notifState = "1", notifTime = "", language = "";
    }

    /** One language's poems, with the likes and comments they got. */
    static class Catalogue {
        final Locale locale;
        final Map<String, Author> authors = new LinkedHashMap<>();
        final Map<String, Poem> poems = new LinkedHashMap<>();
        final List<Like> likes = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();

        Catalogue(String lang) {
            locale = new Locale(lang);
        }
    }

    final Map<String, Catalogue> catalogues = new HashMap<>();
    public final Map<String, Device> devices = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final List<String[]> updates = new ArrayList<>();
    public final List<String[]> purchases = new ArrayList<>();
    /** Each script called, as "lang/script", in order. */
    public final List<String> calls = new ArrayList<>();
    String adsFrequency = "0";
    int nextId = 1;
    private final byte[] authorImage;
    private final ServerSocket socket;

    public PoemServer(int port, Path data) throws IOException {
        for (String[] row : rows(data.resolve("authors.tsv"))) {
            Author a = new Author();
            a.id = row[1];
            a.name = row[2];
            a.year = row[3];
            catalogue(row[0]).authors.put(a.id, a);
        }
        for (String[] row : rows(data.resolve("poems.tsv"))) {
            Poem p = new Poem();
            p.id = row[1];
            p.authorId = row[2];
            p.name = row[3];
            p.text = row[4].replace("\\n", "\n");
            catalogue(row[0]).poems.put(p.id, p);
        }
        long now = System.currentTimeMillis();
        for (String[] row : rows(data.resolve("likes.tsv"))) {
            catalogue(row[0]).likes.add(like(row[1], row[2], row[3], "", now - Long.parseLong(row[4]) * HOUR));
        }
        updates.addAll(rows(data.resolve("updates.tsv")));
        for (String[] row : rows(data.resolve("settings.tsv"))) {
            if (row[0].equals("ads_frequency")) {
                adsFrequency = row[1];
            }
        }
        authorImage = Files.readAllBytes(data.resolve("author.png"));
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread loop = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    handle(client);
                } catch (IOException e) {
                    // a closed socket ends the loop; a broken request ends only its connection
                }
            }
        }, "PoemServer");
        loop.setDaemon(true);
        loop.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new PoemServer(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("Server stand-in on http://127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** A newer version for get_updates, as the server's operators would add one. */
    public synchronized void addUpdate(String version, String changes, String isForce) {
        updates.add(new String[]{version, changes, isForce});
    }

    private static List<String[]> rows(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        return lines.subList(1, lines.size()).stream().filter(l -> !l.isEmpty())
                .map(l -> l.split("\t", -1)).collect(Collectors.toList());
    }

    private Catalogue catalogue(String lang) {
        return catalogues.computeIfAbsent(lang, Catalogue::new);
    }

    private static Like like(String objType, String objId, String devId, String fbId, long time) {
        Like l = new Like();
        l.objType = objType;
        l.objId = objId;
        l.devId = devId;
        l.fbId = fbId;
        l.time = time;
        return l;
    }

    private void handle(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        String requestLine = line(in);
        while (!line(in).isEmpty()) {
            // headers: nothing in them is needed
        }
        String target = requestLine.split(" ")[1];
        int q = target.indexOf('?');
        String[] path = (q < 0 ? target : target.substring(0, q)).split("/");
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        if (path.length == 5 && path[2].equals("images") && path[3].equals("authors")) {
            body = authorImage;
            type = "image/png";
        } else if (path.length == 5 && path[3].equals("dbf") && catalogues.containsKey(path[2])) {
            synchronized (this) {
                String reply = script(path[2], path[4].replace(".php", ""), query(q < 0 ? "" : target.substring(q + 1)));
                body = reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
            }
        }
        OutputStream out = client.getOutputStream();
        out.write(((body == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n"
                : "HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n")
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }

    /** One line of the request, its bytes read as UTF-8. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                bytes.write(b);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The app URL-encodes its comments, searches and sign-in values and sends the rest raw, so each is decoded leniently. */
    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] raw = value.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '%' && i + 2 < raw.length && Character.digit(raw[i + 1], 16) >= 0 && Character.digit(raw[i + 2], 16) >= 0) {
                bytes.write(Character.digit(raw[i + 1], 16) * 16 + Character.digit(raw[i + 2], 16));
                i += 2;
            } else {
                bytes.write(raw[i]);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private String script(String lang, String name, Map<String, String> p) {
        Catalogue c = catalogues.get(lang);
        calls.add(lang + "/" + name);
        String devId = p.getOrDefault("devid", "");
        String fbId = p.getOrDefault("fbid", "");
        switch (name) {
            case "get_single_poem_info": {
                Poem poem = c.poems.get(p.get("poemid"));
                if (poem == null) {
                    return "";
                }
                return obj("poem_data", json("PoemID", poem.id, "PoemName", poem.name, "AuthorName", c.authors.get(poem.authorId).name,
                        "AuthorID", poem.authorId, "LikeCount", count(c, "2", poem.id), "IsLiked", liked(c, "2", poem.id, devId, fbId), "Text", poem.text));
            }
            case "set_like_fav": {
                String objType = p.get("objtype"), objId = p.get("objid");
                if (!(objType.equals("2") ? c.poems : c.authors).containsKey(objId)) {
                    return "error";
                }
                boolean isLiked = liked(c, objType, objId, devId, fbId).equals("1");
                if (p.get("liketype").equals("1") && !isLiked) {
                    c.likes.add(like(objType, objId, devId, fbId, System.currentTimeMillis()));
                } else if (!p.get("liketype").equals("1")) {
                    c.likes.removeIf(mine(objType, objId, devId, fbId));
                }
                return count(c, objType, objId);
            }
            case "get_daily_quotes": {
                List<Poem> poems = new ArrayList<>(c.poems.values());
                Collections.shuffle(poems, new Random(LocalDate.now().toEpochDay()));
                return obj("daily_quotes", page(poems, p).stream().map(poem -> json("Name", poem.name, "PoemID", poem.id, "Text", poem.text,
                        "LikeCount", count(c, "2", poem.id), "authorID", poem.authorId, "authorName", c.authors.get(poem.authorId).name,
                        "isLiked", liked(c, "2", poem.id, devId, fbId))).collect(Collectors.toList()));
            }
            case "get_random_quote": {
                List<Poem> poems = new ArrayList<>(c.poems.values());
                Collections.shuffle(poems);
                return obj("random_quote", poems.subList(0, Math.min(poems.size(), Integer.parseInt(p.get("count")))).stream()
                        .map(poem -> json("Name", poem.name, "Text", poem.text, "ID", poem.id, "LikeCount", count(c, "2", poem.id),
                                "isLiked", liked(c, "2", poem.id, devId, fbId), "AuthorName", c.authors.get(poem.authorId).name))
                        .collect(Collectors.toList()));
            }
            case "search": {
                String text = p.getOrDefault("searchtext", "").toLowerCase(c.locale);
                if (p.get("type").equals("1")) {
                    return obj("authors", page(sortedAuthors(c).stream().filter(a -> a.name.toLowerCase(c.locale).contains(text))
                            .collect(Collectors.toList()), p).stream().map(this::authorRow).collect(Collectors.toList()));
                }
                return obj("poems", page(c.poems.values().stream().filter(poem -> (poem.name + "\n" + poem.text).toLowerCase(c.locale).contains(text))
                        .collect(Collectors.toList()), p).stream().map(poem -> json("PoemName", poem.name, "PoemID", poem.id, "Text", poem.text,
                        "AuthorID", poem.authorId, "LikeCount", count(c, "2", poem.id), "AuthorName", c.authors.get(poem.authorId).name,
                        "isLiked", liked(c, "2", poem.id, devId, fbId))).collect(Collectors.toList()));
            }
            case "get_trending": {
                int poemType = Integer.parseInt(p.getOrDefault("poemtype", "0"));
                long since = new long[]{0, System.currentTimeMillis() - 24 * HOUR, System.currentTimeMillis() - 7 * 24 * HOUR}[poemType];
                String objType = p.get("type");
                Map<String, Long> counts = c.likes.stream().filter(l -> l.objType.equals(objType) && l.time >= since)
                        .collect(Collectors.groupingBy(l -> l.objId, LinkedHashMap::new, Collectors.counting()));
                List<String> ids = new ArrayList<>(counts.keySet());
                ids.sort(Comparator.comparing((String id) -> -counts.get(id)).thenComparing(id -> Integer.parseInt(id)));
                List<String> shown = page(ids, p);
                if (empty(shown, p)) {
                    return "";
                }
                if (objType.equals("1")) {
                    return obj("fav_authors", shown.stream().map(id -> json("Name", c.authors.get(id).name, "AuthorID", id, "Year", c.authors.get(id).year,
                            "LikeCount", String.valueOf(counts.get(id)), "isLiked", liked(c, "1", id, devId, fbId))).collect(Collectors.toList()));
                }
                return obj(new String[]{"fav_quotes", "fav_quotes_daily", "fav_quotes_weekly"}[poemType],
                        shown.stream().map(id -> poemRow(c, c.poems.get(id), String.valueOf(counts.get(id)))
                                .append(",\"isLiked\":\"").append(liked(c, "2", id, devId, fbId)).append("\"}").toString()).collect(Collectors.toList()));
            }
            case "get_favorites": {
                String type = p.get("type");
                String myFbId = p.getOrDefault("myfbid", "");
                List<Like> mine = c.likes.stream().filter(l -> l.objType.equals(type) && mine(type, l.objId, devId, myFbId).test(l))
                        .collect(Collectors.toList());
                Collections.reverse(mine);
                List<Like> shown = page(mine, p);
                if (empty(shown, p)) {
                    return "";
                }
                if (type.equals("1")) {
                    return obj("fav_authors", shown.stream().map(l -> json("AuthorName", c.authors.get(l.objId).name, "AuthorID", l.objId,
                            "Year", c.authors.get(l.objId).year)).collect(Collectors.toList()));
                }
                return obj("fav_poems", shown.stream().map(l -> poemRow(c, c.poems.get(l.objId), count(c, "2", l.objId)).append("}").toString())
                        .collect(Collectors.toList()));
            }
            case "get_authors":
                return obj("authors", sortedAuthors(c).stream().map(this::authorRow).collect(Collectors.toList()));
            case "get_poems_by_authorid": {
                String authorId = p.get("authorid");
                Author author = c.authors.get(authorId);
                if (author == null) {
                    return "";
                }
                Collator collator = Collator.getInstance(c.locale);
                List<String> poems = c.poems.values().stream().filter(poem -> poem.authorId.equals(authorId))
                        .sorted((a, b) -> collator.compare(a.name, b.name)).map(poem -> json("Name", poem.name, "PoemID", poem.id))
                        .collect(Collectors.toList());
                return "{\"data\":[{\"poem_data\":[" + String.join(",", poems) + "],\"author_data\":[" + json("Year", author.year,
                        "IsLiked", liked(c, "1", authorId, devId, fbId), "LikeCount", count(c, "1", authorId)) + "]}]}";
            }
            case "get_comments": {
                List<Comment> comments = c.comments.stream().filter(co -> co.poemId.equals(p.get("poemid"))).collect(Collectors.toList());
                Collections.reverse(comments);
                return obj("comments", page(comments, p).stream().map(co -> {
                    User user = users.get(co.fbId);
                    return json("ID", co.id, "DateTime", co.dateTime, "PoemID", co.poemId, "DeviceID", co.devId, "Comment", co.text,
                            "Username", user != null ? user.username : co.author.isEmpty() ? "null" : co.author,
                            "Image", user != null && !user.image.isEmpty() ? user.image : "null", "FirebaseID", co.fbId.isEmpty() ? "null" : co.fbId);
                }).collect(Collectors.toList()));
            }
            case "get_comment_count":
                return String.valueOf(c.comments.stream().filter(co -> co.poemId.equals(p.get("poemid"))).count());
            case "set_comment": {
                String text = p.getOrDefault("comment", "").trim();
                if (!c.poems.containsKey(p.get("poemid")) || text.isEmpty()) {
                    return "error";
                }
                Comment co = new Comment();
                co.id = String.valueOf(nextId++);
                co.dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                co.poemId = p.get("poemid");
                co.devId = devId;
                co.text = text;
                co.author = p.getOrDefault("author", "");
                co.fbId = fbId;
                c.comments.add(co);
                return co.id;
            }
            case "delete_comment":
                return c.comments.removeIf(co -> co.id.equals(p.get("comid"))) ? "ok" : "error";
            case "get_user_comment_count":
                return String.valueOf(c.comments.stream().filter(co -> !fbId.isEmpty() && co.fbId.equals(fbId)).count());
            case "get_user_comments": {
                List<Comment> comments = c.comments.stream().filter(co -> !fbId.isEmpty() && co.fbId.equals(fbId)).collect(Collectors.toList());
                Collections.reverse(comments);
                return obj("comments", comments.stream().map(co -> json("PoemID", co.poemId, "Name", c.poems.get(co.poemId).name,
                        "Comment", co.text, "AuthorID", c.poems.get(co.poemId).authorId)).collect(Collectors.toList()));
            }
            case "sign_in2": {
                User user = users.get(fbId);
                if (user != null) {
                    return "existing#" + user.id + "#" + user.username + "#" + user.image;
                }
                user = new User();
                user.id = String.valueOf(nextId++);
                user.mail = p.getOrDefault("mail", "");
                user.username = p.getOrDefault("username", "");
                user.image = p.getOrDefault("image", "");
                user.fbId = fbId;
                users.put(fbId, user);
                return "new#" + user.id;
            }
            case "get_main_user_info": {
                User user = users.get(p.getOrDefault("firebaseid", ""));
                return user == null ? "" : obj("user_data", json("ID", user.id, "Mail", user.mail, "Username", user.username, "Image", user.image));
            }
            case "set_device_info": {
                Device device = devices.computeIfAbsent(devId, id -> new Device());
                device.token = p.getOrDefault("token", "");
                device.country = p.getOrDefault("country", "");
                device.fbId = fbId;
                device.timeZone = p.getOrDefault("timezone", "");
                device.language = lang;
                return "ok";
            }
            case "update_device_info":
                devices.computeIfAbsent(devId, id -> new Device()).fbId = fbId;
                return "ok";
            case "get_notif_state": {
                Device device = devices.computeIfAbsent(devId, id -> new Device());
                return "{\"State\":[" + json("State", device.notifState, "Time", device.notifTime) + "]}";
            }
            case "set_notif_state":
                devices.computeIfAbsent(devId, id -> new Device()).notifState = p.getOrDefault("status", "");
                return "ok";
            case "set_notif_time":
                devices.computeIfAbsent(devId, id -> new Device()).notifTime = p.getOrDefault("notificationtime", "");
                return "ok";
            case "change_notif_language":
                // The app calls it on the language it is leaving, so the device moves to the other.
                devices.computeIfAbsent(devId, id -> new Device()).language = lang.equals("tr") ? "en" : "tr";
                return "ok";
            case "get_updates": {
                List<String> rows = updates.stream().map(u -> json("Version", u[0], "Changes", u[1], "IsForce", u[2])).collect(Collectors.toList());
                Collections.reverse(rows);
                return obj("updates", rows);
            }
            case "get_ads_frequency":
                return adsFrequency;
            case "purchase":
                purchases.add(new String[]{devId, p.getOrDefault("type", "")});
                return "ok";
            default:
                return null;
        }
    }

    private static Predicate<Like> mine(String objType, String objId, String devId, String fbId) {
        return l -> l.objType.equals(objType) && l.objId.equals(objId) && (fbId.isEmpty() ? l.fbId.isEmpty() && l.devId.equals(devId) : l.fbId.equals(fbId));
    }

    private static String count(Catalogue c, String objType, String objId) {
        return String.valueOf(c.likes.stream().filter(l -> l.objType.equals(objType) && l.objId.equals(objId)).count());
    }

    private static String liked(Catalogue c, String objType, String objId, String devId, String fbId) {
        return c.likes.stream().anyMatch(mine(objType, objId, devId, fbId)) ? "1" : "0";
    }

    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int from = Math.min(all.size(), Integer.parseInt(p.getOrDefault("from", "0")));
        return all.subList(from, Math.min(all.size(), from + Integer.parseInt(p.getOrDefault("count", "10"))));
    }

    /** A first page with no rows: those screens show their "none" panel only on an empty reply. */
    private static boolean empty(List<?> shown, Map<String, String> p) {
        return shown.isEmpty() && p.getOrDefault("from", "0").equals("0");
    }

    private static List<Author> sortedAuthors(Catalogue c) {
        Collator collator = Collator.getInstance(c.locale);
        List<Author> authors = new ArrayList<>(c.authors.values());
        authors.sort((a, b) -> collator.compare(a.name, b.name));
        return authors;
    }

    private String authorRow(Author a) {
        return json("ID", a.id, "Name", a.name, "Year", a.year);
    }

    /** A poem row of trending and favourites, left open for the fields that follow. */
    private static StringBuilder poemRow(Catalogue c, Poem poem, String likeCount) {
        String row = json("PoemName", poem.name, "PID", poem.id, "Text", poem.text, "AuthorID", poem.authorId,
                "LikeCount", likeCount, "AuthorName", c.authors.get(poem.authorId).name);
        return new StringBuilder(row.substring(0, row.length() - 1));
    }

    private static String obj(String key, List<String> rows) {
        return "{\"" + key + "\":[" + String.join(",", rows) + "]}";
    }

    private static String obj(String key, String value) {
        return "{\"" + key + "\":" + value + "}";
    }

    static String json(String... keyValues) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            out.append(i == 0 ? "" : ",").append(quote(keyValues[i])).append(':').append(quote(keyValues[i + 1]));
        }
        return out.append('}').toString();
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }
}
