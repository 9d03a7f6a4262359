/*
 * Stand-in for the VPN service's web API, its update server and the IP lookup, which can't be had
 * here. The app reaches it through the JVM's http.proxyHost/http.proxyPort settings: it answers
 * the proxy-form request by host and path, from a data folder (accounts, channel lists, .ovpn
 * files, the version file and its package), and keeps each user's exit IP in memory.
 * Run: java stubs/api/java/apistub/ApiServer.java PORT DATA_FOLDER
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ApiServer {
    private static final String[] CHANNEL_FIELDS = {"province", "city", "status", "domain", "url", "isp", "ip"};
    private final Path data;
    private final HttpServer server;
    private final Map<String, String> exitIps = new ConcurrentHashMap<String, String>();
    private final Map<String, String> domains = new ConcurrentHashMap<String, String>();
    private final Random random = new Random();
    private volatile String lastExitIp;
    private volatile String lastDomain;

    public ApiServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/api/data");
        new ApiServer(port, data).start();
        System.out.println("API stand-in on 127.0.0.1:" + port + ", data " + data.toAbsolutePath());
    }

    /** Starts serving and returns the port. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        Map<String, String> query = new HashMap<String, String>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body;
        int status = 200;
        try {
            body = route(host, uri.getPath(), query);
            if (body == null) {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (IOException | RuntimeException e) {
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] route(String host, String path, Map<String, String> query) throws IOException {
        String user = query.getOrDefault("user", "");
        String json;
        if (host.equals("api.vpnservice.example") && path.startsWith("/ovpn/")) {
            return file("ovpn/" + path.substring("/ovpn/".length()));
        } else if (host.equals("api.update-service.example") && !path.equals("/version/")) {
            return file(path.substring(1));
        } else if (host.equals("api.vpnservice.example") && path.equals("/userinfo/")) {
            String[] account = account(user);
            if (account == null || !account[1].equals(query.get("password"))) {
                json = "{\"code\":101,\"msg\":\"用户名或密码错误\"}";
            } else if (LocalDateTime.parse(account[2], DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).isBefore(LocalDateTime.now())) {
                json = "{\"code\":102,\"msg\":\"账户已过期\"}";
            } else {
                json = "{\"code\":100,\"data\":{\"expiretime\":" + quote(account[2]) + "}}";
            }
        } else if (host.equals("api.vpnservice.example") && path.equals("/serverlist/")) {
            json = "{\"code\":200,\"data\":" + channelsJson("servers.tsv") + "}";
        } else if (host.equals("api.vpnservice.example") && path.equals("/getstaticiplist2/")) {
            json = "{\"code\":100,\"data\":" + channelsJson("static.tsv") + "}";
        } else if (host.equals("api.vpnservice.example") && path.equals("/changeip/")) {
            if (account(user) == null) {
                json = "{\"code\":0,\"msg\":\"用户不存在\"}";
            } else {
                String ip;
                do {
                    ip = randomExitIp();
                } while (ip.equals(exitIps.get(user)));
                giveExitIp(user, ip, query.get("nasip"));
                json = "{\"code\":1}";
            }
        } else if (host.equals("api.vpnservice.example") && path.equals("/ip/")) {
            if (account(user) == null) {
                json = "{\"code\":0,\"msg\":\"用户不存在\"}";
            } else {
                if (!exitIps.containsKey(user)) giveExitIp(user, randomExitIp(), query.get("domain"));
                json = "{\"code\":1,\"ip\":" + quote(exitIps.get(user)) + "}";
            }
        } else if (host.equals("api.vpnservice.example") && path.equals("/setstaticip/")) {
            String[] channel = null;
            for (String[] row : rows("static.tsv")) {
                if (row[6].equals(query.get("ip"))) channel = row;
            }
            if (account(user) == null || channel == null) {
                json = "{\"code\":101,\"msg\":\"静态线路设置失败\"}";
            } else {
                giveExitIp(user, channel[6], channel[3]);
                json = "{\"code\":100,\"msg\":\"设置成功\"}";
            }
        } else if (host.equals("info.vpnservice.example") && path.equals("/offonlineapi/")) {
            String[] account = account(user);
            json = "{\"code\":" + (account != null && account[1].equals(query.get("pass")) ? 1 : 0) + "}";
        } else if (host.equals("api.update-service.example")) {
            Properties version = new Properties();
            version.load(Files.newBufferedReader(data.resolve("version.properties"), StandardCharsets.UTF_8));
            json = "{\"versionCode\":" + Integer.parseInt(version.getProperty("versionCode")) + ",\"version\":" + quote(version.getProperty("version"))
                    + ",\"link\":" + quote("http://api.update-service.example/" + version.getProperty("package")) + "}";
        } else if (host.equals("ipinfo.example") && path.equals("/YK/D/Assistant/GetIPInfo/")) {
            String[] channel = channelByDomain(lastDomain);
            json = lastExitIp == null ? "{\"success\":false}" : "{\"success\":true,\"data\":{\"Ip\":" + quote(lastExitIp)
                    + ",\"Province\":" + quote(channel == null ? "" : channel[0]) + ",\"City\":" + quote(channel == null ? "" : channel[1]) + "}}";
        } else {
            return null;
        }
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private String randomExitIp() {
        return "203.0.113." + (1 + random.nextInt(254));
    }

    private void giveExitIp(String user, String ip, String domain) {
        exitIps.put(user, ip);
        if (domain != null) domains.put(user, domain);
        lastExitIp = ip;
        lastDomain = domains.get(user);
    }

    private byte[] file(String name) throws IOException {
        Path file = data.resolve(name).normalize();
        return file.startsWith(data.normalize()) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /** Tab-separated rows of a data file; # starts a comment line. */
    private List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        return rows;
    }

    private String[] account(String user) throws IOException {
        for (String[] row : rows("accounts.tsv")) {
            if (row[0].equals(user)) return row;
        }
        return null;
    }

    private String[] channelByDomain(String domain) throws IOException {
        for (String name : new String[]{"servers.tsv", "static.tsv"}) {
            for (String[] row : rows(name)) {
                if (row[3].equals(domain)) return row;
            }
        }
        return null;
    }

    private String channelsJson(String name) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (String[] row : rows(name)) {
            if (json.length() > 1) json.append(',');
            json.append('{');
            for (int i = 0; i < row.length; i++) {
                String value = i == 4 ? "http://api.vpnservice.example/ovpn/" + row[i] : row[i];
                json.append(i > 0 ? "," : "").append(quote(CHANNEL_FIELDS[i])).append(':').append(quote(value));
            }
            json.append('}');
        }
        return json.append(']').toString();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
