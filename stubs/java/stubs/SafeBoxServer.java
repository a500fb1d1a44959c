/*
 * Answers one request per connection and then closes it, always sending connection: close, where
 * an HTTP/1.1 server by default keeps the connection open for further requests.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN SERVER, not part of the app: a small working replacement, on this machine, for the
 * three servers the app calls (https://storage.example, https://account.example and
 * https://auth.example), which can't be had here. It keeps real accounts, stored files and a
 * change journal in memory and answers on port 443 over TLS, one request per connection.
 * The JVM reaches it through settings only: a hosts file maps the three names to 127.0.0.1, and a
 * trust store holds the certificate made at build time (see pom.xml).
 * Google's token check is a sign-in service and is not rebuilt: a table of tokens to e-mails,
 * filled by the caller, stands in for it. The licence server always refuses.
 */
public final class SafeBoxServer {

    /** Storage quota of every account, in KB. */
    static final int QUOTA_KB = 2 * 1024 * 1024;

    private static SafeBoxServer instance;

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, String> googleTokens = new HashMap<String, String>();

    /** A stored file or folder. */
    private static final class Entry {
        final byte[] data; // null for a folder
        final long timestamp = System.currentTimeMillis() / 1000;

        Entry(byte[] data) {
            this.data = data;
        }
    }

    private static final class Account {
        final String passmd5;
        final TreeMap<String, Entry> files = new TreeMap<String, Entry>(); // paths without a trailing '/'
        final List<JSONObject> journal = new ArrayList<JSONObject>(); // change n has id n + 1

        Account(String passmd5) {
            this.passmd5 = passmd5;
        }
    }

    /** Starts the server on port 443, once for this JVM, and returns it. */
    public static synchronized SafeBoxServer start() throws Exception {
        if (instance == null) {
            SafeBoxServer server = new SafeBoxServer();
            server.listen(443);
            instance = server;
        }
        return instance;
    }

    private void listen(int port) throws Exception {
        // Conscrypt, as the provider that Robolectric puts first, so that the server works inside a test JVM too
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt == null) {
            conscrypt = org.conscrypt.Conscrypt.newProvider();
        }
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", conscrypt);
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", conscrypt);
        context.init(kmf.getKeyManagers(), null, null);
        final SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port);
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket client = socket.accept();
                        Thread worker = new Thread(new Runnable() {
                            public void run() {
                                serve(client);
                            }
                        });
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "stub-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    // ------------------------------------------------------------------ what callers set up and read

    /** Forgets every account, file and token. */
    public synchronized void reset() {
        accounts.clear();
        googleTokens.clear();
    }

    /** Creates an account, as the account server's sign-up does. */
    public synchronized void addAccount(String email, String password) {
        accounts.put(email, new Account(md5(password)));
    }

    /** The stand-in for Google's token check: this token belongs to this e-mail. */
    public synchronized void addGoogleToken(String token, String email) {
        googleTokens.put(token, email);
    }

    /** Stores a file, as an upload does, or a folder where data is null. */
    public synchronized void store(String email, String path, byte[] data) {
        Account account = accounts.get(email);
        String parent = path;
        while (parent.lastIndexOf('/') > 0) {
            parent = parent.substring(0, parent.lastIndexOf('/'));
            if (!account.files.containsKey(parent)) {
                put(account, parent, new Entry(null));
            }
        }
        put(account, path, new Entry(data));
    }

    /** Deletes a file or folder with all it holds, as the app's delete does; false if it is missing. */
    public synchronized boolean delete(String email, String path) {
        Account account = accounts.get(email);
        List<String> gone = new ArrayList<String>();
        for (String key : account.files.keySet()) {
            if (key.equals(path) || key.startsWith(path + "/")) {
                gone.add(key);
            }
        }
        for (String key : gone) {
            // a deleted folder keeps its folder attribute after the delete flag
            account.journal.add(event("File", key, account.files.remove(key).data == null ? "F=07,A=41" : "F=07", null));
        }
        return !gone.isEmpty();
    }

    /** A stored file's bytes, null if there is none. */
    public synchronized byte[] file(String email, String path) {
        Entry entry = accounts.get(email).files.get(path);
        return entry == null ? null : entry.data;
    }

    /** Whether a file or folder is stored at this path. */
    public synchronized boolean exists(String email, String path) {
        return accounts.get(email).files.containsKey(path);
    }

    private static void put(Account account, String path, Entry entry) {
        account.files.put(path, entry);
        account.journal.add(event("File", path, entry.data == null ? "A=41" : "A=20", entry));
    }

    private static JSONObject event(String key, String path, String attributes, Entry entry) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, "DATA/" + path + ".{" + attributes + "}");
            json.put("size", entry == null || entry.data == null ? 0 : entry.data.length);
            json.put("timestamp", entry == null ? System.currentTimeMillis() / 1000 : entry.timestamp);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Request {
        String method;
        String path; // raw, before '?'
        Map<String, String> query = new HashMap<String, String>();
        Map<String, String> headers = new HashMap<String, String>(); // names in lower case
        byte[] body;
    }

    private static final class Response {
        final int code;
        final byte[] body;
        final String location;

        Response(int code, String body) {
            this(code, body.getBytes(StandardCharsets.UTF_8), null);
        }

        Response(int code, byte[] body, String location) {
            this.code = code;
            this.body = body;
            this.location = location;
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            Request request = read(in);
            Response response;
            try {
                response = handle(request);
            } catch (Exception e) {
                e.printStackTrace();
                response = new Response(500, "error");
            }
            OutputStream out = client.getOutputStream();
            StringBuilder head = new StringBuilder("HTTP/1.1 " + response.code + " " + reason(response.code) + "\r\n");
            if (response.location != null) {
                // lower case, as HTTP/2 servers send it: the app looks the header up as "location"
                head.append("location: ").append(response.location).append("\r\n");
            }
            head.append("content-length: ").append(response.body.length).append("\r\n");
            head.append("connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(response.body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Codes without a case here, such as 400 and 500, get the phrase Error, not the standard Bad
     * Request or Internal Server Error.
     */
    private static String reason(int code) {
        switch (code) {
        case 200: return "OK";
        case 302: return "Found";
        case 401: return "Unauthorized";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        default: return "Error";
        }
    }

    private static Request read(InputStream in) throws IOException {
        Request request = new Request();
        String[] first = line(in).split(" ");
        request.method = first[0];
        String target = first[1];
        int question = target.indexOf('?');
        request.path = question < 0 ? target : target.substring(0, question);
        if (question >= 0) {
            for (String pair : target.substring(question + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        for (String header = line(in); header.length() > 0; header = line(in)) {
            int colon = header.indexOf(':');
            request.headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(request.headers.get("transfer-encoding"))) {
            for (int size = Integer.parseInt(line(in).trim(), 16); size > 0; size = Integer.parseInt(line(in).trim(), 16)) {
                copy(in, body, size);
                line(in);
            }
            line(in);
        } else if (request.headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(request.headers.get("content-length")));
        }
        request.body = body.toByteArray();
        return request;
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Only a newline ends a line and every carriage return is dropped wherever it appears, so
        // a bare newline also ends a header, where HTTP ends lines with CRLF.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int read = in.read(buffer, 0, Math.min(buffer.length, count));
            if (read < 0) {
                throw new IOException("body cut short");
            }
            out.write(buffer, 0, read);
            count -= read;
        }
    }

    private synchronized Response handle(Request request) throws Exception {
        String storage = "/SafeBoxAuthorizationService/user/";
        if (request.path.startsWith(storage)) {
            return storage(request, request.path.substring(storage.length()));
        } else if (request.path.equals("/lv2/account")) {
            return account(request.query);
        } else if (request.path.equals("/lv2/recover_password")) {
            String login = request.query.get("login");
            return redirect("safeboxlogin://redirect", accounts.containsKey(login)
                    ? "login=" + URLEncoder.encode(login, "UTF-8") : "error=wrong_login");
        } else if (request.path.equals("/lv2/auth")) {
            // the licence server: it always refuses
            return new Response(403, "refused");
        }
        return new Response(404, "not found");
    }

    private static Response redirect(String uri, String fragment) {
        return new Response(302, new byte[0], uri + "#" + fragment);
    }

    private Response account(Map<String, String> query) throws Exception {
        String login = query.get("login");
        if ("userpass".equals(query.get("type")) && "create".equals(query.get("action"))) {
            String error = null;
            if (login == null || !login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                error = "wrong_email";
            } else if (login.length() > 100) {
                error = "long_name";
            } else if (accounts.containsKey(login)) {
                error = "already_exists";
            }
            if (error != null) {
                return redirect(query.get("redirect_uri"), "error=" + error);
            }
            accounts.put(login, new Account(query.get("passmd5")));
            return redirect(query.get("redirect_uri"),
                    "login=" + URLEncoder.encode(login, "UTF-8") + "&passmd5=" + query.get("passmd5"));
        } else if ("google".equals(query.get("type"))) {
            String token = query.get("token");
            String email = googleTokens.get(token);
            if (email == null) {
                return new Response(401, "unknown token");
            }
            if (!accounts.containsKey(email)) {
                accounts.put(email, new Account(md5(email + ":" + token)));
            }
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("login", email);
            json.put("passmd5", accounts.get(email).passmd5);
            return new Response(200, json.toString());
        }
        // the providers' own sign-in pages are not rebuilt
        return new Response(404, "not found");
    }

    private Response storage(Request request, String rest) throws Exception {
        int slash = rest.indexOf('/');
        String user = URLDecoder.decode(slash < 0 ? rest : rest.substring(0, slash), "UTF-8");
        String call = slash < 0 ? "" : rest.substring(slash + 1);
        Account account = accounts.get(user);
        if (account == null || !authorized(request.headers.get("authorization"), user, account)) {
            return new Response(401, "unauthorized");
        }
        if (call.equals("") && request.method.equals("GET")) {
            long used = 0;
            for (Entry entry : account.files.values()) {
                used += entry.data == null ? 0 : entry.data.length;
            }
            JSONObject json = new JSONObject();
            json.put("Bucket", user);
            json.put("StorageQuota", QUOTA_KB);
            json.put("StorageUsed", (used + 1023) / 1024);
            return new Response(200, json.toString());
        } else if (call.equals("files") && request.method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Entry> file : account.files.entrySet()) {
                Entry entry = file.getValue();
                list.put(event("name", file.getKey(), entry.data == null ? "A=41" : "A=20", entry));
            }
            return new Response(200, list.toString());
        } else if (call.equals("journal/last")) {
            return new Response(200, Integer.toString(account.journal.size()));
        } else if (call.startsWith("journalex2/")) {
            JSONObject json = new JSONObject();
            JSONArray events = new JSONArray();
            int since;
            try {
                since = Integer.parseInt(call.substring("journalex2/".length()));
            } catch (NumberFormatException e) {
                since = -1;
            }
            json.put("Valid", since >= 0 && since <= account.journal.size());
            for (int id = Math.max(since, 0); json.getBoolean("Valid") && id < account.journal.size(); id++) {
                events.put(account.journal.get(id));
            }
            json.put("Events", events);
            return new Response(200, json.toString());
        } else if (call.startsWith("files/")) {
            String path = URLDecoder.decode(call.substring("files/".length()), "UTF-8");
            return file(request, user, account, path);
        } else if (call.startsWith("share/") && request.method.equals("POST")) {
            String[] parts = call.split("/", 3);
            String path = URLDecoder.decode(parts[2], "UTF-8");
            if (!account.files.containsKey(trim(path))) {
                return new Response(404, "not found");
            }
            return new Response(200, "https://storage.example/share/" + md5(user + "/" + path) + "?days=" + parts[1]);
        }
        return new Response(404, "not found");
    }

    private Response file(Request request, String user, Account account, String path) {
        if (request.method.equals("GET")) {
            Entry entry = account.files.get(path);
            if (entry == null || entry.data == null) {
                return new Response(404, "not found");
            }
            return new Response(200, entry.data, null);
        } else if (request.method.equals("DELETE")) {
            return delete(user, trim(path)) ? new Response(200, "deleted") : new Response(404, "not found");
        } else if (request.method.equals("POST")) {
            if (path.endsWith("/") && request.body.length == 0) {
                store(user, trim(path), null);
                return new Response(200, "created");
            }
            byte[] data = uploadedFile(request);
            if (data == null) {
                return new Response(400, "no file");
            }
            store(user, trim(path), data);
            return new Response(200, "stored");
        }
        return new Response(404, "not found");
    }

    /** The path without a leading or trailing '/'. */
    private static String trim(String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /** The file part of a multipart/form-data body: the part that has a file name. */
    private static byte[] uploadedFile(Request request) {
        String type = request.headers.get("content-type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd > 0 && part.substring(0, headEnd).contains("filename=")) {
                String content = part.substring(headEnd + 4, part.length() - 2); // without the CRLF before the boundary
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static boolean authorized(String header, String user, Account account) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String encoded = header.substring("Basic ".length()).trim();
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return new String(decoded, StandardCharsets.UTF_8).equals(user + ":" + account.passmd5);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
