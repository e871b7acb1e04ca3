/*
 * Stand-in for the app's web backend, for development and tests only. Written from the app's
 * callers (EtkaMobileHttpApi, BaseApi, the request/response classes); it answers every endpoint
 * the app calls from a small data file and keeps logins, votes, reports, uploads, deletions and
 * orders in memory.
 *
 * The app calls http://dev.<etkamobile_base_url>/etkam/api/<endpoint>; point the JVM's
 * http.proxyHost/http.proxyPort at this server, which routes by path only.
 * Run: java -cp <classes>:moshi.jar:okio.jar backend.BackendStub [port, 8080] [data file, stubs/backend/data.json]
 */
package backend;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers the app's HTTP calls from one JSON data file read at start-up, recording what tests
 * later read back through the accessor methods, which return copies. A single synchronized handler
 * sends each request through route by path alone, so all in-memory state is touched by one request
 * at a time. A thrown Fail becomes a JSON body with its HTTP code, status and message, and any
 * other runtime error becomes a 400 BAD_REQUEST. Login issues a session token and a jwt that map
 * to the same Session object, and most catalogue endpoints require both headers to point at it
 * before the jwt's 30 minutes run out. Community picture URLs carry the account/user in a user
 * query parameter instead of these headers.
 */
public final class BackendStub {
    // etkamobile_etkam_url and etkamobile_api_url of src/main/res/values/strings.xml
    private static final String BASE = "/etkam", API = BASE + "/api";
    private static final long MINUTES = 30;

    public record Order(String brand, String account, String user, String comment, List<Map<String, Object>> lines) {
    }

    public record Upload(String pictureId, Map<String, String> query, String fileName, String contentType, int size) {
    }

    public record Vote(String pictureId, String user, String vote) {
    }

    public record Report(String pictureId, String user, String reason, String message) {
    }

    private record Bytes(String type, byte[] bytes) {
    }

    // one login; every session refresh adds tokens to it, logout ends them all
    private static final class Session {
        final String user;

        Session(final String user) {
            this.user = user;
        }
    }

    private static final class Fail extends RuntimeException {
        final int code;
        final String status;

        Fail(final int code, final String status, final String message) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);
    private final Map<String, Object> data;
    private final HttpServer server;
    private final Map<String, Session> sessions = new HashMap<>(), jwts = new HashMap<>();
    private final Map<String, Long> expiry = new HashMap<>();
    private final List<Map<String, Object>> pictures = new ArrayList<>();
    // "<picture id> <user>" -> vote / report reason
    private final Map<String, String> ownVotes = new HashMap<>(), blames = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<String> logouts = new ArrayList<>(), deletions = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<Vote> votes = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();
    private int uploadCount;

    private BackendStub(final int port, final String dataFile) throws IOException {
        data = m(parse(Files.readAllBytes(Paths.get(dataFile))));
        for (final Object picture : l(data.get("community"))) {
            pictures.add(new LinkedHashMap<>(m(picture)));
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendStub start(final int port) throws IOException {
        return start(port, "stubs/backend/data.json");
    }

    public static BackendStub start(final int port, final String dataFile) throws IOException {
        return new BackendStub(port, dataFile);
    }

    public static void main(final String[] args) throws IOException {
        final BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/backend/data.json");
        System.out.println("Backend stand-in listening on port " + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Order> orders() {
        return List.copyOf(orders);
    }

    // "account/user" of each logout
    public synchronized List<String> logouts() {
        return List.copyOf(logouts);
    }

    public synchronized List<Upload> uploads() {
        return List.copyOf(uploads);
    }

    public synchronized List<Vote> votes() {
        return List.copyOf(votes);
    }

    public synchronized List<Report> reports() {
        return List.copyOf(reports);
    }

    // ids of deleted pictures
    public synchronized List<String> deletions() {
        return List.copyOf(deletions);
    }

    private synchronized void handle(final HttpExchange ex) throws IOException {
        int code = 200;
        Object answer;
        try {
            final URI uri = ex.getRequestURI();
            final String host = "http://" + (uri.getAuthority() != null ? uri.getAuthority()
                    : ex.getRequestHeaders().getFirst("Host"));
            answer = route(uri.getPath(), query(uri.getRawQuery()), ex.getRequestBody().readAllBytes(),
                    ex.getRequestHeaders(), host);
        } catch (final Fail f) {
            code = f.code;
            answer = map("status", f.status, "message", f.getMessage());
        } catch (final RuntimeException e) {
            code = 400;
            answer = map("status", "BAD_REQUEST", "message", "Bad request: " + e);
        }
        final Bytes out = answer instanceof Bytes ? (Bytes) answer
                : new Bytes("application/json; charset=UTF-8", json.toJson(answer).getBytes(UTF_8));
        ex.getResponseHeaders().set("Content-Type", out.type());
        ex.sendResponseHeaders(code, out.bytes().length);
        ex.getResponseBody().write(out.bytes());
        ex.close();
    }

    private Object route(final String path, final Map<String, List<String>> q, final byte[] body, final Headers h,
                         final String host) {
        if (path.startsWith(BASE + "/pics/")) {
            return render(image(path.substring(BASE.length())), null);
        }
        if (!path.startsWith(API + "/")) {
            throw notFound("Unknown path " + path);
        }
        final String endpoint = path.substring(API.length());
        switch (endpoint) {
            case "/login":
                return login(m(parse(body)));
            case "/session":
                return ok(issue(auth(h, true)));
            case "/logout":
                return logout(h);
            case "/community/files":
                return files(q, auth(h, false).user, host);
            case "/community/upload":
                return upload(q, h.getFirst("Content-Type"), body, host);
            default:
                break;
        }
        final String[] parts = endpoint.split("/");
        if (parts.length == 4 && "community".equals(parts[1])) {
            return community(parts[2], picture(parts[3]), q, body, host);
        }
        auth(h, true);
        switch (endpoint) {
            case "/vin":
                return vin(q);
            case "/illustrations":
                return illustrations(q);
            case "/illustration":
                return illustration(q);
            case "/imageinfo":
                return imageInfo(q);
            case "/image":
                return render(image(need(q, "path")), first(q, "hit"));
            case "/cartready":
                vehicle(q);
                // a part that must be looked at first (e.g. superseded) is orderable but not cart ready
                final Map<String, Object> part = part(need(q, "tnr"));
                return ok(part.getOrDefault("cartReady", part.get("orderable")));
            case "/supersession":
                return supersession(q);
            case "/stock":
                return stock(q);
            case "/fittingparts":
                return fittingParts(q);
            case "/swpartscategories":
                final Object tabs = vehicle(q).get("swTabs");
                if (tabs == null) {
                    throw notFound("No service or wear parts for this vehicle");
                }
                return ok(map("tabs", tabs));
            case "/swparts":
                return swParts(q);
            case "/ordersubmit":
                return submit(m(parse(body)), auth(h, true).user);
            default:
                throw notFound("Unknown path " + path);
        }
    }

    // --- login and session

    private Object login(final Map<String, Object> b) {
        for (final Object o : l(data.get("accounts"))) {
            final Map<String, Object> a = m(o);
            if (a.get("account").equals(b.get("account")) && a.get("user").equals(b.get("user"))
                    && a.get("password").equals(b.get("password"))) {
                final Map<String, Object> answer = issue(new Session(a.get("account") + "/" + a.get("user")));
                answer.put("logos", data.get("logos"));
                return ok(answer);
            }
        }
        throw new Fail(401, "LOGIN_FAILED", "Wrong account, user or password");
    }

    private Map<String, Object> issue(final Session session) {
        final String token = UUID.randomUUID().toString(), jwt = "jwt." + UUID.randomUUID();
        final long expires = System.currentTimeMillis() + MINUTES * 60000;
        sessions.put(token, session);
        jwts.put(jwt, session);
        expiry.put(jwt, expires);
        return map("sessionToken", token,
                "jwt", map("token", jwt, "minutesTillInvalid", MINUTES, "expirationDateUTC", expires));
    }

    /**
     * Checks "Authorization: Bearer <jwt>" and, for the standard header set, the SessionToken of the
     * same login.
     */
    private Session auth(final Headers h, final boolean withSessionToken) {
        final String bearer = h.getFirst("Authorization");
        final String jwt = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : "";
        final Session session = jwts.get(jwt);
        if (session == null || expiry.get(jwt) < System.currentTimeMillis()
                || withSessionToken && sessions.get(h.getFirst("SessionToken")) != session) {
            throw new Fail(401, "UNAUTHORIZED", "Not logged in or session expired");
        }
        return session;
    }

    private Object logout(final Headers h) {
        final Session session = sessions.get(h.getFirst("SessionToken"));
        if (session == null) {
            throw new Fail(401, "UNAUTHORIZED", "Not logged in");
        }
        sessions.values().removeIf(s -> s == session);
        jwts.values().removeIf(s -> s == session);
        expiry.keySet().retainAll(jwts.keySet());
        logouts.add(session.user);
        return ok(map());
    }

    // --- catalogue

    private Object vin(final Map<String, List<String>> q) {
        final Map<String, Object> v = vehicle(q);
        final Map<String, Object> vehicle = new LinkedHashMap<>(m(v.get("vehicle")));
        vehicle.put("vin", v.get("vin"));
        if (v.containsKey("episTypes")) {
            // ambiguous: EPIS type, market and model are chosen one after another
            final String[][] steps = {{"epis", "episTypes", "episType", "Please choose the EPIS type"},
                    {"market", "markets", "marketCode", "Please choose the market"},
                    {"modelId", "models", "modelId", "Please choose the model"}};
            for (final String[] step : steps) {
                final String chosen = first(q, step[0]);
                if (chosen == null) {
                    return map("status", "SUCCESS", "message", step[3],
                            "data", map("vehicleIdentified", false, step[1], v.get(step[1])));
                }
                if (l(v.get(step[1])).stream().noneMatch(o -> chosen.equals(m(o).get(step[2])))) {
                    throw notFound("Unknown choice " + step[0] + "=" + chosen);
                }
            }
            vehicle.put("epis", Long.parseLong(first(q, "epis")));
            vehicle.put("market", first(q, "market"));
            vehicle.put("modelId", Long.parseLong(first(q, "modelId")));
        }
        return ok(map("vehicleIdentified", true, "vehicle", vehicle, "mainGroups", l(v.get("mainGroups")),
                "zones", l(v.get("zones")), "imageConfigs", v.get("imageConfigs")));
    }

    private Object illustrations(final Map<String, List<String>> q) {
        final Map<String, Object> v = vehicle(q);
        final String group = first(q, "maingroup"), category = first(q, "category"), text = first(q, "text");
        if (group == null && category == null && text == null) {
            throw new Fail(400, "BAD_REQUEST", "No main group, category or search text");
        }
        final List<Object> found = new ArrayList<>();
        for (final Object o : l(v.get("illustrations"))) {
            final Map<String, Object> ill = m(o);
            if (group != null && !group.equals(s(ill.get("mainGroup")))
                    || category != null && !l(ill.get("zones")).contains(category)
                    || text != null && !matches(ill, text)) {
                continue;
            }
            found.add(map("btref", ill.get("btref"), "normalizedBt", ill.get("normalizedBt"), "name", ill.get("name"),
                    "description", ill.get("description"), "model", ill.get("model"), "notice", ill.get("notice"),
                    "imgUrl", ill.get("imgUrl")));
        }
        if (found.isEmpty()) {
            throw notFound("No illustrations found");
        }
        return ok(map("illustrations", found));
    }

    // search text in names, descriptions, reference and part numbers/names, ignoring case and spaces
    private boolean matches(final Map<String, Object> ill, final String text) {
        final StringBuilder all = new StringBuilder().append(ill.get("name")).append(ill.get("description"))
                .append(ill.get("btref"));
        for (final Object p : l(ill.get("positions"))) {
            final String tnr = s(m(p).get("tnr"));
            all.append(tnr).append(m(m(data.get("parts")).get(tnr)).get("name"));
        }
        return all.toString().toLowerCase().replace(" ", "").contains(text.toLowerCase().replace(" ", ""));
    }

    private Object illustration(final Map<String, List<String>> q) {
        final Map<String, Object> v = vehicle(q);
        final String bt = need(q, "bt");
        for (final Object o : l(v.get("illustrations"))) {
            final Map<String, Object> ill = m(o);
            if (bt.equals(ill.get("btref"))) {
                final List<Object> positions = new ArrayList<>();
                for (final Object p : l(ill.get("positions"))) {
                    positions.add(position(m(p), bt, v));
                }
                return ok(map("imgUrl", ill.get("imgUrl"), "positions", positions));
            }
        }
        throw notFound("Unknown illustration " + bt);
    }

    private Object imageInfo(final Map<String, List<String>> q) {
        final String path = need(q, "path"), x = first(q, "x"), y = first(q, "y");
        final Map<String, Object> img = image(path);
        final List<String> hits = new ArrayList<>();
        if (x != null && y != null) {
            final int px = Integer.parseInt(x), py = Integer.parseInt(y);
            for (final Object o : l(img.get("hotspots"))) {
                final Map<String, Object> r = m(o);
                if (px >= i(r.get("x")) && px < i(r.get("x")) + i(r.get("w"))
                        && py >= i(r.get("y")) && py < i(r.get("y")) + i(r.get("h"))) {
                    hits.add(s(r.get("id")));
                }
            }
        }
        return ok(map("imgUrl", "path=" + enc(path) + (hits.isEmpty() ? "" : "&hit=" + enc(String.join(",", hits))),
                "hitIds", hits));
    }

    private Object supersession(final Map<String, List<String>> q) {
        final Map<String, Object> v = vehicle(q);
        final Map<String, Object> s = m(part(need(q, "tnr")).get("supersession"));
        if (s == null) {
            // no interpretation text: the part is not superseded
            return ok(map("positions", List.of()));
        }
        final List<Object> positions = new ArrayList<>();
        for (final Object tnr : l(s.get("by"))) {
            positions.add(position(map("tnr", tnr, "pos", "1", "quantity", List.of("1")), "", v));
        }
        return ok(map("interpretationStatus", s.get("status"), "interpretationText", s.get("text"),
                "positions", positions));
    }

    private Object stock(final Map<String, List<String>> q) {
        final List<String> tnrs = q.getOrDefault("tnr", List.of());
        final List<Object> depot = new ArrayList<>();
        for (final String tnr : tnrs) {
            final Map<String, Object> part = m(m(data.get("parts")).get(tnr.replace(" ", "")));
            if (part != null) {
                depot.add(map("partNr", tnr, "availability", part.get("depot")));
            }
        }
        if (depot.isEmpty()) {
            throw notFound("Unknown part number " + String.join(", ", tnrs));
        }
        return ok(depot);
    }

    private Object fittingParts(final Map<String, List<String>> q) {
        final Map<String, Object> v = vehicle(q);
        final String tnr = need(q, "tnr"), bt = first(q, "bt");
        final List<Object> fitting = l(part(tnr).get("fitting"));
        if (fitting.isEmpty()) {
            // no message: the app shows nothing for a part without fitting parts
            throw new Fail(404, "NOT_FOUND", null);
        }
        final List<Object> positions = new ArrayList<>();
        for (final Object o : fitting) {
            final Map<String, Object> f = m(o);
            final Map<String, Object> p = position(f, bt == null ? "" : bt, v);
            p.put("btPos", f.get("pos"));
            p.put("btstk", s(l(f.get("quantity")).get(0)));
            p.put("optional", Boolean.TRUE.equals(f.get("optional")));
            p.put("isInvalid", false);
            p.put("type", "O");
            positions.add(p);
        }
        return ok(map("positions", positions));
    }

    private Object swParts(final Map<String, List<String>> q) {
        final Map<String, Object> v = vehicle(q);
        final String tab = need(q, "tabId"), type = first(q, "type");
        final List<Object> positions = new ArrayList<>();
        for (final Object o : l(v.get("swParts"))) {
            final Map<String, Object> sw = m(o);
            if (tab.equals(s(sw.get("tabId"))) && (type == null || type.isBlank() || type.equals(sw.get("type")))) {
                final Map<String, Object> p = position(sw, s(sw.get("btref")), v);
                p.put("btps", sw.get("pos"));
                p.put("chosenQuantity", 1);
                positions.add(p);
            }
        }
        if (positions.isEmpty()) {
            throw notFound("No parts in this category");
        }
        return ok(map("positions", positions));
    }

    private Object submit(final Map<String, Object> b, final String user) {
        final String account = s(b.get("account")), name = s(b.get("user"));
        if (!user.equals(account + "/" + name) || l(data.get("accounts")).stream().noneMatch(o ->
                m(o).get("account").equals(account) && m(o).get("user").equals(name)
                        && m(o).get("password").equals(b.get("password")))) {
            throw new Fail(401, "UNAUTHORIZED", "Wrong account, user or password");
        }
        final List<Map<String, Object>> lines = new ArrayList<>();
        for (final Object o : l(b.get("orderLines"))) {
            part(s(m(o).get("partnumber")));
            lines.add(m(o));
        }
        if (lines.isEmpty()) {
            throw new Fail(400, "BAD_REQUEST", "No order lines");
        }
        orders.add(new Order(s(b.get("brand")), account, name, s(b.get("comment")), lines));
        return ok(map("message", "Order " + orders.size() + " received"));
    }

    private Map<String, Object> position(final Map<String, Object> ref, final String btref,
                                         final Map<String, Object> vehicle) {
        final String tnr = s(ref.get("tnr"));
        final Map<String, Object> part = part(tnr);
        return map("tnr", tnr, "formattedTnr", part.get("formattedTnr"), "actualFormattedTnr", part.get("formattedTnr"),
                "positionId", btref + "/" + ref.get("pos"), "name", part.get("name"), "price", part.get("price"),
                "currency", part.get("currency"), "imageUrl", part.get("imageUrl"),
                "brandCode", m(vehicle.get("vehicle")).get("brandCode"), "btref", btref, "illustrationLink", btref,
                "pos", ref.get("pos"), "quantity", ref.get("quantity"), "hotspotIds", ref.get("hotspotIds"),
                "orderable", part.get("orderable"), "interpretation", part.containsKey("supersession"),
                "hasFittingParts", part.containsKey("fitting"));
    }

    // --- community pictures

    private Object files(final Map<String, List<String>> q, final String user, final String host) {
        final String tnr = need(q, "tnr");
        part(tnr);
        final List<Object> files = new ArrayList<>();
        for (final Map<String, Object> picture : pictures) {
            if (tnr.equals(picture.get("tnr"))) {
                files.add(pictureJson(picture, user, host));
            }
        }
        return ok(map("uploadUrl", host + API + "/community/upload?user=" + enc(user), "files", files));
    }

    private Object upload(final Map<String, List<String>> q, final String contentType, final byte[] body,
                          final String host) {
        final String user = user(q), tnr = need(q, "partnumber");
        part(tnr);
        final Map<String, Object> file = filePart(contentType, body);
        final Map<String, Object> picture = map("id", "u" + ++uploadCount, "tnr", tnr, "owner", user,
                "contentType", file.get("contentType"), "bytes", file.get("bytes"));
        pictures.add(picture);
        final Map<String, String> values = new LinkedHashMap<>();
        q.forEach((k, v) -> values.put(k, v.get(0)));
        uploads.add(new Upload(s(picture.get("id")), values, s(file.get("fileName")), s(file.get("contentType")),
                ((byte[]) file.get("bytes")).length));
        return ok(pictureJson(picture, user, host));
    }

    // the "file" part of a multipart/form-data body
    private static Map<String, Object> filePart(final String contentType, final byte[] body) {
        final int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new Fail(400, "BAD_REQUEST", "Expected multipart/form-data");
        }
        final String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        for (final String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            final int end = part.indexOf("\r\n\r\n");
            final String head = end < 0 ? "" : part.substring(0, end);
            if (head.contains("name=\"file\"")) {
                final Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                final Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
                return map("fileName", name.find() ? name.group(1) : "",
                        "contentType", type.find() ? type.group(1) : "application/octet-stream",
                        "bytes", part.substring(end + 4, part.lastIndexOf("\r\n")).getBytes(ISO_8859_1));
            }
        }
        throw new Fail(400, "BAD_REQUEST", "No file part");
    }

    private Object community(final String action, final Map<String, Object> picture, final Map<String, List<String>> q,
                             final byte[] body, final String host) {
        if ("pic".equals(action)) {
            return picture.containsKey("bytes") ? new Bytes(s(picture.get("contentType")), (byte[]) picture.get("bytes"))
                    : render(picture, null);
        }
        final String user = user(q), id = s(picture.get("id"));
        final String category = category(picture, user);
        switch (action) {
            case "vote":
                final String vote = s(m(parse(body)).get("vote"));
                if (!"community".equals(category) || !List.of("up", "down", "none").contains(vote)) {
                    throw new Fail(400, "BAD_REQUEST", "Picture cannot be rated so");
                }
                ownVotes.put(id + " " + user, vote);
                votes.add(new Vote(id, user, vote));
                return ok(pictureJson(picture, user, host));
            case "blame":
                final Map<String, Object> b = m(parse(body));
                final String reason = s(b.get("reason"));
                if (!"community".equals(category) || !List.of("spam", "inappropriate", "none").contains(reason)) {
                    throw new Fail(400, "BAD_REQUEST", "Picture cannot be reported so");
                }
                blames.put(id + " " + user, reason);
                reports.add(new Report(id, user, reason, s(b.get("message"))));
                return ok(pictureJson(picture, user, host));
            case "delete":
                if (!"own".equals(category)) {
                    throw new Fail(403, "FORBIDDEN", "Only the owner can delete this picture");
                }
                pictures.remove(picture);
                deletions.add(id);
                return map("status", "SUCCESS");
            default:
                throw notFound("Unknown community action " + action);
        }
    }

    // the "account/user" a community URL was handed out to
    private String user(final Map<String, List<String>> q) {
        final String user = need(q, "user");
        if (l(data.get("accounts")).stream().noneMatch(o -> user.equals(m(o).get("account") + "/" + m(o).get("user")))) {
            throw new Fail(401, "UNAUTHORIZED", "Unknown user " + user);
        }
        return user;
    }

    private static String category(final Map<String, Object> picture, final String user) {
        // a picture's "category" in the data stands for one the backend may send beyond these three
        return picture.containsKey("category") ? s(picture.get("category")) : picture.get("owner") == null ? "oem"
                : picture.get("owner").equals(user) ? "own" : "community";
    }

    private Map<String, Object> pictureJson(final Map<String, Object> picture, final String user, final String host) {
        final String id = s(picture.get("id")), key = id + " " + user, category = category(picture, user);
        int up = picture.get("up") == null ? 0 : i(picture.get("up")), down = picture.get("down") == null ? 0
                : i(picture.get("down"));
        for (final Map.Entry<String, String> vote : ownVotes.entrySet()) {
            if (vote.getKey().startsWith(id + " ")) {
                up += "up".equals(vote.getValue()) ? 1 : 0;
                down += "down".equals(vote.getValue()) ? 1 : 0;
            }
        }
        final String url = host + API + "/community/", query = "/" + id + "?user=" + enc(user);
        return map("id", id, "contentType", picture.getOrDefault("contentType", "image/png"),
                "url", url + "pic/" + id, "thumbUrl", url + "pic/" + id, "category", category,
                "ownVote", ownVotes.getOrDefault(key, "none"), "upVotes", up, "downVotes", down,
                "deleteable", "own".equals(category), "rateable", "community".equals(category),
                "blameable", "community".equals(category),
                "blamedByUser", !"none".equals(blames.getOrDefault(key, "none")),
                "rateUrl", url + "vote" + query, "blameUrl", url + "blame" + query, "deleteUrl", url + "delete" + query);
    }

    private Map<String, Object> picture(final String id) {
        for (final Map<String, Object> picture : pictures) {
            if (id.equals(picture.get("id"))) {
                return picture;
            }
        }
        throw notFound("Unknown picture " + id);
    }

    // --- data lookups

    private Map<String, Object> vehicle(final Map<String, List<String>> q) {
        final String vin = need(q, "vin").trim().toUpperCase();
        for (final Object v : l(data.get("vehicles"))) {
            if (vin.equals(m(v).get("vin"))) {
                return m(v);
            }
        }
        throw notFound("Unknown VIN " + vin);
    }

    private Map<String, Object> part(final String tnr) {
        final Map<String, Object> part = m(m(data.get("parts")).get(tnr.replace(" ", "")));
        if (part == null) {
            throw notFound("Unknown part number " + tnr);
        }
        return part;
    }

    private Map<String, Object> image(final String path) {
        final Map<String, Object> img = m(m(data.get("images")).get(path));
        if (img == null) {
            throw notFound("Unknown image " + path);
        }
        return img;
    }

    // a solid PNG of the image's size and colour; hotspots darker, the hit ones red
    private static Bytes render(final Map<String, Object> img, final String hit) {
        final int base = Integer.parseInt(s(img.get("color")).substring(1), 16);
        final BufferedImage pic = new BufferedImage(i(img.get("w")), i(img.get("h")), BufferedImage.TYPE_INT_RGB);
        fill(pic, 0, 0, pic.getWidth(), pic.getHeight(), base);
        final List<String> hits = hit == null ? List.of() : List.of(hit.split(","));
        for (final Object o : l(img.get("hotspots"))) {
            final Map<String, Object> r = m(o);
            fill(pic, i(r.get("x")), i(r.get("y")), i(r.get("w")), i(r.get("h")),
                    hits.contains(s(r.get("id"))) ? 0xE03030 : base >> 1 & 0x7F7F7F);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(pic, "png", out);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Bytes("image/png", out.toByteArray());
    }

    private static void fill(final BufferedImage pic, final int x, final int y, final int w, final int h,
                             final int rgb) {
        for (int py = Math.max(0, y); py < Math.min(pic.getHeight(), y + h); py++) {
            for (int px = Math.max(0, x); px < Math.min(pic.getWidth(), x + w); px++) {
                pic.setRGB(px, py, rgb);
            }
        }
    }

    // --- helpers

    private static Map<String, Object> ok(final Object data) {
        return map("status", "SUCCESS", "data", data);
    }

    private static Fail notFound(final String message) {
        return new Fail(404, "NOT_FOUND", message);
    }

    // JSON with whole numbers as Long, so they are written without ".0"
    private Object parse(final byte[] body) {
        try {
            return whole(json.fromJson(new String(body, UTF_8)));
        } catch (final IOException e) {
            throw new Fail(400, "BAD_REQUEST", "Invalid JSON: " + e.getMessage());
        }
    }

    private static Object whole(final Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
            return ((Double) o).longValue();
        }
        if (o instanceof Map) {
            final Map<String, Object> out = new LinkedHashMap<>();
            m(o).forEach((k, v) -> out.put(k, whole(v)));
            return out;
        }
        if (o instanceof List) {
            final List<Object> out = new ArrayList<>();
            l(o).forEach(v -> out.add(whole(v)));
            return out;
        }
        return o;
    }

    private static Map<String, List<String>> query(final String raw) {
        final Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (final String pair : raw.split("&")) {
                final String[] kv = pair.split("=", 2);
                q.computeIfAbsent(URLDecoder.decode(kv[0], UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
        return q;
    }

    private static String first(final Map<String, List<String>> q, final String key) {
        return q.containsKey(key) ? q.get(key).get(0) : null;
    }

    private static String need(final Map<String, List<String>> q, final String key) {
        final String value = first(q, key);
        if (value == null) {
            throw new Fail(400, "BAD_REQUEST", "Missing parameter " + key);
        }
        return value;
    }

    // key/value pairs; null values are left out
    private static Map<String, Object> map(final Object... kv) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (int n = 0; n < kv.length; n += 2) {
            if (kv[n + 1] != null) {
                map.put((String) kv[n], kv[n + 1]);
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> m(final Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> l(final Object o) {
        return o == null ? List.of() : (List<Object>) o;
    }

    private static String s(final Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static int i(final Object o) {
        return ((Number) o).intValue();
    }

    private static String enc(final String s) {
        return URLEncoder.encode(s, UTF_8);
    }
}
