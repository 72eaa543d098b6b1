// Stand-in for the app's servers, which cannot be had here, and for the translation service, which
// is not rebuilt: one HTTP server on this machine, reached through the JVM's proxy setting
// (http.proxyHost/http.proxyPort), that answers under /englishbook/ on any of the code's host names.
// https URLs reach the same answers through a CONNECT tunnel (https.proxyHost/https.proxyPort) and a
// TLS server whose certificate for those names is data/stubserver.p12 (password stubserver); a
// request that carries a password, and version2.txt, are answered only over TLS.
// Book lists come from data/catalogue.txt, texts and covers from data/books and data/images, the
// update from data/version2.txt; users, purchases and feedback live in memory. translate.php turns
// each English word found in data/words.txt into Chinese and leaves the other words as they are.
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    /** ClassActivity's categories: bookclassN.php lists the Nth. */
    private static final String[] CLASSES = {"畅销", "名著", "短篇", "情感", "其他"};
    private static final Pattern WORD = Pattern.compile("[A-Za-z]+");

    private final File data;
    private final HttpServer server;
    private final HttpsServer tls;
    private final ServerSocket tunnel;
    private final List<String[]> catalogue = new ArrayList<>();
    private final Map<String, String> words = new HashMap<>();
    private final Map<String, Integer> loads = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    /** What feedback has come in: name, time and text, one entry each. */
    public final List<String> suggestions = Collections.synchronizedList(new ArrayList<>());
    /** The body of version2.txt. */
    public volatile String version;

    private static class User {
        String password;
        float money;
        Set<String> bought = new HashSet<>();
    }

    public StubServer(File data, int port, int tunnelPort) throws IOException, GeneralSecurityException {
        this.data = data;
        for (String line : lines("catalogue.txt"))
            catalogue.add(line.split("\t"));
        for (String line : lines("words.txt"))
            words.put(line.split("\t")[0], line.split("\t")[1]);
        version = new String(Files.readAllBytes(new File(data, "version2.txt").toPath()), StandardCharsets.UTF_8).trim();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(context(new File(data, "stubserver.p12"))));
        tls.createContext("/", this::handle);
        tls.start();
        tunnel = new ServerSocket(tunnelPort, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::accept).start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        tls.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    private static SSLContext context(File store) throws IOException, GeneralSecurityException {
        char[] password = "stubserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private void accept() {
        while (true) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> connect(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers a proxy CONNECT and joins the client to the TLS server until either side closes. */
    private void connect(Socket client) {
        try (client; Socket target = new Socket("127.0.0.1", tls.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int ends = 0, b; ends < 4 && (b = in.read()) >= 0;)
                ends = b == '\r' || b == '\n' ? ends + 1 : 0;
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try {
                    in.transferTo(target.getOutputStream());
                    target.shutdownOutput();
                } catch (IOException ignored) {
                }
            }).start();
            target.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private List<String> lines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8))
            if (!line.startsWith("#") && !line.trim().isEmpty())
                lines.add(line);
        return lines;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        String name = path.startsWith("/englishbook/") ? path.substring("/englishbook/".length()) : "";
        if (!(exchange instanceof HttpsExchange) && (params.containsKey("password") || name.equals("version2.txt"))) {
            send(exchange, 403, "text/plain", "httpsRequired");
            return;
        }
        Matcher classList = Pattern.compile("bookclass([1-5])\\.php").matcher(name);
        if (name.equals("freebook.php") || name.equals("goodbook.php") || name.equals("paybook2.php")
                || classList.matches()) {
            send(exchange, 200, "application/json", bookList(name, classList));
        } else if (name.startsWith("images/") && new File(data, name).isFile()) {
            send(exchange, 200, "image/jpeg", Files.readAllBytes(new File(data, name).toPath()));
        } else if (name.startsWith("books/")) {
            sendBook(exchange, name.substring("books/".length()), params);
        } else if (name.equals("user.php")) {
            send(exchange, 200, "text/plain", user(params));
        } else if (name.equals("suggest.php")) {
            send(exchange, 200, "text/plain", suggest(params));
        } else if (name.equals("translate.php")) {
            send(exchange, 200, "text/plain", translate(params.getOrDefault("q", "")));
        } else if (name.equals("version2.txt")) {
            send(exchange, 200, "text/plain", version);
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private String bookList(String name, Matcher classList) {
        List<Map<String, Object>> books = new ArrayList<>();
        for (String[] book : catalogue) {
            float price = Float.parseFloat(book[4]);
            boolean listed = name.equals("freebook.php") ? price == 0
                    : name.equals("paybook2.php") ? price > 0
                    : name.equals("goodbook.php") ? book[5].equals("1")
                    : book[2].equals(CLASSES[Integer.parseInt(classList.group(1)) - 1]);
            if (listed) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("book_id", Integer.parseInt(book[0]));
                row.put("book_name", book[1]);
                row.put("book_class", book[2]);
                row.put("book_file", book[3]);
                row.put("book_price", price);
                synchronized (loads) {
                    row.put("book_load", loads.getOrDefault(book[3], 0));
                }
                books.add(row);
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("state", "success");
        reply.put("book", books);
        return new Gson().toJson(reply);
    }

    /** A paid book's text goes only to a user who bought it. */
    private void sendBook(HttpExchange exchange, String fileName, Map<String, String> params) throws IOException {
        String file = fileName.replaceAll("\\.txt$", "");
        String[] book = find(file);
        if (book == null) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        if (Float.parseFloat(book[4]) > 0) {
            synchronized (users) {
                User user = signedIn(params);
                if (user == null || !user.bought.contains(file)) {
                    send(exchange, 403, "text/plain", "notBought");
                    return;
                }
            }
        }
        synchronized (loads) {
            loads.merge(file, 1, Integer::sum);
        }
        send(exchange, 200, "text/plain", Files.readAllBytes(new File(data, "books/" + file + ".txt").toPath()));
    }

    private String[] find(String file) {
        for (String[] book : catalogue)
            if (book[3].equals(file))
                return book;
        return null;
    }

    private User signedIn(Map<String, String> params) {
        User user = users.get(params.getOrDefault("username", ""));
        return user != null && user.password.equals(params.get("password")) ? user : null;
    }

    private String user(Map<String, String> params) {
        String cmd = params.getOrDefault("cmd", "");
        String username = params.getOrDefault("username", "");
        synchronized (users) {
            if (cmd.equals("register")) {
                if (username.isEmpty() || params.getOrDefault("password", "").isEmpty())
                    return "registerFail";
                if (users.containsKey(username))
                    return "oldUser";
                User user = new User();
                user.password = params.get("password");
                users.put(username, user);
                return "registerSuccess";
            }
            User user = signedIn(params);
            switch (cmd) {
            case "login":
                return user != null ? "loginSuccess" : "loginFail";
            case "getUser":
                if (user == null)
                    return "getUserFail";
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("user_name", username);
                row.put("money", user.money);
                return new Gson().toJson(Collections.singletonMap("userList", Collections.singletonList(row)));
            case "updatePwd":
                if (user == null || params.getOrDefault("newpassword", "").isEmpty())
                    return "updateFail";
                user.password = params.get("newpassword");
                return "updateSuccess";
            case "updateMoney":
                float money = parse(params.get("money"));
                if (user == null || !(money > 0))
                    return "updateMoneyFail";
                user.money += money;
                return "updateMoneySuccess";
            case "buyBook":
                String[] book = find(params.getOrDefault("book_file", ""));
                if (user == null || book == null)
                    return "buyFail";
                if (user.bought.contains(book[3]))
                    return "bought";
                float price = Float.parseFloat(book[4]);
                if (user.money < price)
                    return "moneyNotEnough";
                user.money -= price;
                user.bought.add(book[3]);
                return "buySuccess";
            default:
                return "unknownCmd";
            }
        }
    }

    private static float parse(String number) {
        try {
            return Float.parseFloat(number);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private String suggest(Map<String, String> params) {
        String text = params.getOrDefault("suggest", "");
        if (!"addSuggest".equals(params.get("cmd")) || text.isEmpty())
            return "addSuggestFail";
        String entry = params.getOrDefault("username", "") + "\t" + params.getOrDefault("time", "") + "\t" + text;
        suggestions.add(entry);
        System.out.println("suggest.php: " + entry);
        return "addSuggestSuccess";
    }

    private String translate(String text) {
        Matcher matcher = WORD.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String chinese = words.get(matcher.group().toLowerCase());
            matcher.appendReplacement(out, Matcher.quoteReplacement(chinese != null ? chinese : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
