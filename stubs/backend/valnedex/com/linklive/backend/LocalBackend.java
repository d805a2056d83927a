/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on this machine
 * that answers the paths the app calls, in the reply envelope bean.HttpResponse reads
 * ({"code","msg","status","data","currentPage","totalPage","accessToken"}). It keeps its state in
 * memory, seeded from data.json beside it, and does the work for real: accounts signed in by SMS
 * code (the code is printed, standing in for the SMS gateway), access tokens, and the stored
 * records each path lists back. The app is pointed at it with -Dlinklive.server=http://127.0.0.1:PORT.
 */
package valnedex.com.linklive.backend;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

public class LocalBackend {

    public static final String DATA_FILE = "stubs/backend/data.json";
    public static final String WWW_DIR = "stubs/backend/www";
    static final String CODE_OK = "0000";
    static final String CODE_FAIL = "0001";
    static final String CODE_LOGIN_EXPIRE = "0007";

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final SecureRandom mRandom = new SecureRandom();
    private final HttpServer mServer;
    /** Tables seeded from data.json: communities, accounts, … each a list of records. */
    final Map<String, List<Map<String, Object>>> mTables;
    private final Map<String, String> mSmsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private final Map<String, Handler> mHandlers = new LinkedHashMap<>();

    /** Every path runs under the backend's lock. A path's work: the request body and the caller's account (null without a valid token). */
    interface Handler extends BiFunction<Map<String, Object>, Map<String, Object>, Map<String, Object>> {
    }

    public static void main(String[] args) throws IOException {
        LocalBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("local backend on http://127.0.0.1:" + backend.getPort());
    }

    /** Starts on the given port of 127.0.0.1 (0 for a free one). */
    public static LocalBackend start(int port) throws IOException {
        return new LocalBackend(port);
    }

    private LocalBackend(int port) throws IOException {
        mTables = MAPPER.readValue(new File(DATA_FILE),
                new TypeReference<Map<String, List<Map<String, Object>>>>() { });
        registerAccountPaths();
        HomePaths.register(this);
        ActivityPaths.register(this);
        KeyPaths.register(this);
        VisitorPaths.register(this);
        BillPaths.register(this);
        ServicePaths.register(this);
        VehicleFacePaths.register(this);
        MomentPaths.register(this);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getOrigin() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The code last sent by SMS to this telephone, as the SMS gateway would deliver it. */
    public String getSmsCode(String telephone) {
        return mSmsCodes.get(telephone);
    }

    private long mNextId = 1000;

    /** A new record id. */
    long nextId() {
        return mNextId++;
    }

    void register(String path, Handler handler) {
        mHandlers.put(path, handler);
    }

    /** A table of the backend's state, as the admin side would change it. */
    public List<Map<String, Object>> table(String name) {
        return mTables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Files stored by key: uploads, kept in memory. */
    final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        String type = "application/json;charset=utf-8";
        try (InputStream in = exchange.getRequestBody()) {
            byte[] raw = in.readAllBytes();
            String text = new String(raw, StandardCharsets.UTF_8);
            if ("/".equals(path) && "POST".equals(exchange.getRequestMethod())) {
                upload(exchange, raw);
                return;
            }
            Handler handler = mHandlers.get(path);
            if (handler == null) {
                serveFile(exchange, path.substring(1));
                return;
            }
            Map<String, Object> body = text.trim().isEmpty() ? new LinkedHashMap<>()
                    : MAPPER.readValue(text, new TypeReference<Map<String, Object>>() { });
            Map<String, Object> result;
            synchronized (this) {
                result = handler.apply(body, accountOf(str(body.get("accessToken"))));
            }
            reply = MAPPER.writeValueAsBytes(result);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = MAPPER.writeValueAsBytes(fail("服务器错误"));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private final Map<String, Long> mUploadTokens = new ConcurrentHashMap<>();

    /** An upload token of Qiniu's shape (access key, signature, encoded policy), valid for an hour. */
    private String issueUploadToken() {
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        String policy = java.util.Base64.getUrlEncoder().encodeToString(
                ("{\"scope\":\"linklive\",\"deadline\":" + deadline + "}").getBytes(StandardCharsets.UTF_8));
        // The middle part is a random id rather than the HMAC-SHA1 of the encoded policy that
        // Qiniu signs with the secret key, so a token is good here only because this map remembers
        // it.
        String token = "local:" + UUID.randomUUID().toString().replace("-", "") + ":" + policy;
        mUploadTokens.put(token, deadline);
        return token;
    }

    /**
     * Qiniu's form upload: multipart fields token, key and file; the file is kept under its key
     * when the token is one this backend issued and it has not expired.
     */
    private void upload(HttpExchange exchange, byte[] raw) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> fields = new LinkedHashMap<>();
        if (type != null && type.contains("boundary=")) {
            byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
            int start = indexOf(raw, boundary, 0);
            while (start >= 0) {
                int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
                int next = indexOf(raw, boundary, start + boundary.length);
                if (headerEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(raw, start, headerEnd - start, StandardCharsets.UTF_8);
                int nameAt = headers.indexOf("name=\"");
                if (nameAt >= 0) {
                    String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                    fields.put(name, java.util.Arrays.copyOfRange(raw, headerEnd + 4, next - 2));
                }
                start = next;
            }
        }
        String token = fields.containsKey("token") ? new String(fields.get("token"), StandardCharsets.UTF_8) : "";
        String key = fields.containsKey("key") ? new String(fields.get("key"), StandardCharsets.UTF_8) : "";
        Long deadline = mUploadTokens.get(token);
        Map<String, Object> reply = new LinkedHashMap<>();
        int status;
        if (deadline == null || deadline < System.currentTimeMillis() / 1000) {
            status = 401;
            reply.put("error", "bad token");
        } else if (key.isEmpty() || !fields.containsKey("file")) {
            status = 400;
            reply.put("error", "file or key missing");
        } else {
            mFiles.put(key, fields.get("file"));
            status = 200;
            reply.put("key", key);
            // The hash is the hex of Java's Arrays.hashCode of the bytes, unlike Qiniu, which
            // replies with the file's etag, a SHA-1 based content hash.
            reply.put("hash", Integer.toHexString(java.util.Arrays.hashCode(fields.get("file"))));
        }
        byte[] body = MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** An uploaded file by its key, or null. */
    public byte[] getFile(String key) {
        return mFiles.get(key);
    }

    /**
     * A stored file by its key (an upload, or a page or image of the www folder beside this
     * file); image-processing queries are ignored.
     */
    private void serveFile(HttpExchange exchange, String key) throws IOException {
        byte[] file = mFiles.get(key);
        File www = new File(WWW_DIR, key);
        if (file == null && www.isFile() && www.getCanonicalPath().startsWith(new File(WWW_DIR).getCanonicalPath())) {
            file = Files.readAllBytes(www.toPath());
        }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = key.endsWith(".html") ? "text/html;charset=utf-8"
                : key.endsWith(".json") ? "application/json;charset=utf-8" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file);
        }
    }

    // ---- envelope ----

    static Map<String, Object> ok(Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", CODE_OK);
        reply.put("msg", "成功");
        reply.put("status", "200");
        reply.put("data", data);
        return reply;
    }

    static Map<String, Object> fail(String msg) {
        return fail(CODE_FAIL, msg);
    }

    static Map<String, Object> fail(String code, String msg) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("status", "200");
        return reply;
    }

    static Map<String, Object> expired() {
        return fail(CODE_LOGIN_EXPIRE, "登录已过期，请重新登录");
    }

    /** One page of the list: 1-based "page", "pageSize"; without them the whole list. */
    static Map<String, Object> page(List<Map<String, Object>> list, Map<String, Object> body) {
        int size = body.containsKey("pageSize") ? Integer.parseInt(str(body.get("pageSize"))) : Math.max(1, list.size());
        int page = body.containsKey("page") ? Integer.parseInt(str(body.get("page"))) : 1;
        int from = Math.min(list.size(), (page - 1) * size);
        Map<String, Object> reply = ok(new ArrayList<>(list.subList(from, Math.min(list.size(), from + size))));
        reply.put("currentPage", page);
        reply.put("totalPage", Math.max(1, (list.size() + size - 1) / size));
        return reply;
    }

    static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    // ---- accounts ----

    Map<String, Object> accountOf(String token) {
        String id = token.isEmpty() ? null : mTokens.get(token);
        return id == null ? null : find("accounts", "id", id);
    }

    Map<String, Object> find(String table, String key, Object value) {
        for (Map<String, Object> row : table(table)) {
            if (str(value).equals(str(row.get(key)))) {
                return row;
            }
        }
        return null;
    }

    /** The caller's rows of a table, in the order they were added. */
    List<Map<String, Object>> owned(String table, Map<String, Object> account) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            if (str(row.get("accountId")).equals(str(account.get("id")))) {
                list.add(row);
            }
        }
        return list;
    }

    /** The rows of a table whose key holds the value, newest first. */
    List<Map<String, Object>> newestWhere(String table, String key, Object value) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            if (str(value).equals(str(row.get(key)))) {
                list.add(0, row);
            }
        }
        return list;
    }

    /** Deletes the rows named in idList, all of which must be the caller's. */
    Map<String, Object> deleteOwned(String table, Map<String, Object> body, Map<String, Object> account, String notFound) {
        if (account == null) {
            return expired();
        }
        List<Map<String, Object>> own = owned(table, account);
        for (Object id : (List<?>) body.get("idList")) {
            Map<String, Object> row = find(table, "id", id);
            if (row == null || !own.contains(row)) {
                return fail(notFound);
            }
            table(table).remove(row);
        }
        return ok(null);
    }

    private static final String[] ACCOUNT_FIELDS = {"id", "account", "telephone", "headImage", "gender", "region", "deviceToken"};

    static Map<String, Object> accountData(Map<String, Object> account) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (String field : ACCOUNT_FIELDS) {
            data.put(field, account.get(field));
        }
        return data;
    }

    private void registerAccountPaths() {
        register("/account/mobile/sendCode.do", (body, account) -> {
            String telephone = str(body.get("telephone"));
            if (!telephone.matches("1[3-9]\\d{9}")) {
                return fail("手机号码不正确");
            }
            String code = String.format("%06d", mRandom.nextInt(1000000));
            mSmsCodes.put(telephone, code);
            System.out.println("SMS to " + telephone + ": " + code);
            return ok(null);
        });
        register("/account/mobile/smsLogin.do", (body, account) -> {
            String telephone = str(body.get("telephone"));
            String code = mSmsCodes.get(telephone);
            if (code == null || !code.equals(str(body.get("passCode")))) {
                return fail("验证码错误");
            }
            mSmsCodes.remove(telephone);
            Map<String, Object> user = find("accounts", "telephone", telephone);
            if (user == null) {
                user = new LinkedHashMap<>();
                user.put("id", UUID.randomUUID().toString().replace("-", ""));
                user.put("telephone", telephone);
                user.put("account", telephone.substring(0, 3) + "****" + telephone.substring(7));
                table("accounts").add(user);
            }
            String token = UUID.randomUUID().toString();
            mTokens.put(token, str(user.get("id")));
            Map<String, Object> reply = ok(accountData(user));
            reply.put("accessToken", token);
            return reply;
        });
        register("/account/mobile/updateInfo.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            for (String field : new String[]{"account", "gender", "region", "headImage", "cid"}) {
                if (body.containsKey(field)) {
                    account.put(field, body.get(field));
                }
            }
            return ok(accountData(account));
        });
        register("/property/qiniu/getToken.do", (body, account) -> ok(issueUploadToken()));
        register("/property/community/queryList.do", (body, account) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> community : table("communities")) {
                if (!body.containsKey("id") || str(body.get("id")).equals(str(community.get("id")))) {
                    list.add(community);
                }
            }
            return page(list, body);
        });
    }
}
