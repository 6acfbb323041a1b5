/*
 * Stand-in for the publisher's content server, which can't be had here: a small local HTTP
 * server (JDK com.sun.net.httpserver) that serves the files under stubs/server/data and answers
 * the app's calls from what it holds and what it is sent. It binds to 127.0.0.1 only.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request goes through handle, which builds a name from the URI, merges query and body
 * parameters, and asks answer for a reply; a null reply means the name is served as a file from
 * the data folder instead. answer keeps per-account purchases, receipts and subscriptions, posted
 * tweets and received posts in memory, so they last only as long as the instance, while digital-ID
 * accounts, subscription products and search text are reread from files under data on each call.
 * answer and received() are synchronized on the server, which guards the plain lists; the maps are
 * concurrent. The port is fixed at construction, so baseUrl is valid even before start.
 */
public class ContentServer {
    /** The free subscription plan's issue id, as the app registers it. */
    static final String FREE_SUBSCRIPTION_ISSUE = "9999";

    private final HttpServer server;
    private final Path data;
    /** Issue ids registered as bought, per account. */
    final Map<String, Set<String>> purchases = new ConcurrentHashMap<>();
    /** Receipts (purchase data) per account and issue. */
    final Map<String, Map<String, String>> receipts = new ConcurrentHashMap<>();
    /** Accounts that hold a subscription, with its start time. */
    final Map<String, Long> subscribers = new ConcurrentHashMap<>();
    /** Log lines and other posts received, in order. */
    final List<String> received = new ArrayList<>();
    /** Tweets posted, as the JSON entries the list call answers with. */
    final List<String[]> tweets = new ArrayList<>();

    public ContentServer(Path data) throws IOException {
        this.data = data;
        // Port 0 lets the system pick a free port; baseUrl reads the one it picked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for exchanges in progress.
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Copied under the same lock that answer holds while appending, so a caller gets a consistent
     * snapshot.
     */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /**
     * Splits on '&' and URL-decodes both sides, so '+' becomes a space; a pair without '=' gets an
     * empty value and a repeated key keeps its last value, e.g. "a=1&b&a=2" gives {a=2, b=""}.
     */
    static Map<String, String> form(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
        return params;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // A doubled slash ("//region/...") reads as an authority; it is part of the path here.
            String authority = exchange.getRequestURI().getRawAuthority();
            // For "//region/x" the authority is "region" and the path "/x", giving "/region/x",
            // and stripping leading slashes gives "region/x".
            String name = ((authority != null ? "/" + authority : "") + exchange.getRequestURI().getPath()).replaceFirst("^/+", "");
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            String body = readAll(exchange.getRequestBody());
            // A JSON body is kept whole under "json"; a form body is merged over the query
            // parameters, so its values win on a repeated key.
            if (body.startsWith("{")) {
                params.put("json", body);
            } else {
                params.putAll(form(body));
            }
            String answer = answer(name, params);
            if (answer != null) {
                send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Normalizing before the startsWith check below means a name like "../x" resolves
            // outside data and gets 404.
            Path file = data.resolve(name).normalize();
            if (name.equals("catalog.json") || name.equals("config.json")) {
                // The files name covers and banner images under covers/; the app reads full addresses.
                send(exchange, 200, Files.readString(file).replace("\"covers/", "\"" + baseUrl() + "covers/").getBytes(StandardCharsets.UTF_8));
            } else if (file.startsWith(data) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells the JDK server there is no response body, so an empty body is never
        // opened or written.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped; the other order would double the
     * backslashes added for quotes, e.g. a"b must become "a\"b".
     */
    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Keeps the set's iteration order, which for the LinkedHashSet used in purchases is the order
     * of registration, e.g. {"7","3"} gives ["7","3"].
     */
    private static String ids(Set<String> issues) {
        List<String> quoted = new ArrayList<>();
        for (String issue : issues) {
            quoted.add(quote(issue));
        }
        return "[" + String.join(",", quoted) + "]";
    }

    private String subscription(String account) {
        Long start = subscribers.get(account);
        // The end is the start plus 30 days in milliseconds (2,592,000,000), e.g. a start of 1000
        // gives an end of 2592001000.
        return start == null ? "{\"subscribed\":false}"
                : "{\"subscribed\":true,\"name\":\"Monthly\",\"start\":" + start + ",\"end\":" + (start + 30L * 24 * 3600 * 1000) + "}";
    }

    /** The answer of a call, or null when the name is a file to serve. */
    synchronized String answer(String name, Map<String, String> params) throws IOException {
        // A missing account becomes the empty string, so calls without one share the "" entry in
        // each map.
        String account = params.getOrDefault("account", "");
        switch (name) {
            case "RegisterPurchase.php": {
                // issue_id takes precedence; product_id is used only when issue_id is absent.
                String issueId = params.getOrDefault("issue_id", params.getOrDefault("product_id", ""));
                // Without an account only the free plan is accepted; anything else gets result 1
                // and records nothing.
                if (account.isEmpty() && !FREE_SUBSCRIPTION_ISSUE.equals(issueId)) {
                    return "{\"result\":\"1\"}";
                }
                // The free plan or a product listed in the catalog as a subscription restarts the
                // subscription clock; any other id is a bought issue, where a repeat keeps one set
                // entry and replaces the stored receipt.
                if (FREE_SUBSCRIPTION_ISSUE.equals(issueId) || isSubscriptionProduct(params.getOrDefault("product_id", ""))) {
                    subscribers.put(account, System.currentTimeMillis());
                } else {
                    purchases.computeIfAbsent(account, a -> new LinkedHashSet<>()).add(issueId);
                    receipts.computeIfAbsent(account, a -> new LinkedHashMap<>()).put(issueId, params.getOrDefault("purchase_data", ""));
                }
                return "{\"result\":\"0\",\"subscription\":" + subscription(account) + "}";
            }
            case "GetPurchaseList.php":
                // An account that bought nothing gets an empty list with result 0, not an error.
                return "{\"result\":\"0\",\"issues\":" + ids(purchases.getOrDefault(account, Set.of())) + "}";
            case "GetReceipt.php": {
                List<String> list = new ArrayList<>();
                // Receipts come out in the order their issues were first registered, each with an
                // empty signature.
                for (Map.Entry<String, String> receipt : receipts.getOrDefault(account, Map.of()).entrySet()) {
                    list.add("{\"issue_id\":" + quote(receipt.getKey()) + ",\"purchase_data\":" + quote(receipt.getValue()) + ",\"signature\":\"\"}");
                }
                return "{\"result\":\"0\",\"receipts\":[" + String.join(",", list) + "]}";
            }
            case "GetSubscription.php":
                return "{\"result\":\"0\",\"subscription\":" + subscription(account) + "}";
            case "VerifyAccount.php":
                // Any non-empty account passes; only a missing or empty one fails with result 1.
                return account.isEmpty() ? "{\"result\":\"1\"}" : "{\"result\":\"0\"}";
            case "GetNiconicoIssueList.php":
                // Opened without a token (in the app's web view) it is the digital-ID sign-in page.
                return params.containsKey("refresh_token_id") ? digitalIdIssues(params.get("refresh_token_id"))
                        : "<html><body><form method=\"post\" action=\"digitalid/callback\"><input name=\"id\">"
                        + "<input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>";
            case "digitalid/callback":
                // The page the sign-in ends on: its oauthCallback() gives the account's issues.
                return "<html><body><script>window.oauthCallback = function() { return "
                        + registerAccount(params.getOrDefault("id", ""), params.getOrDefault("password", "")) + "; };</script></body></html>";
            case "RegisterAccount.php":
                return registerAccount(params.getOrDefault("id", ""), params.getOrDefault("password", ""));
            case "search/GetSearchIssue.php":
                return searchIssue(params.getOrDefault("issue_id", ""), params.getOrDefault("search", ""));
            case "mortweet/api/admin/info":
                return "{\"error\":{\"error_code\":0,\"error_message\":\"\"},\"issue_info\":{\"issue_id\":" + quote(params.getOrDefault("issue_id", ""))
                        + ",\"title\":\"\",\"acl\":{}},\"publisher_info\":{\"name\":\"Sample Publishing\",\"publisher_id\":\"1\","
                        + "\"account_info\":{\"accounts\":[],\"attributes\":[]}}}";
            case "mortweet/api/twitter/tweet":
                // A tweet needs both a signed-in id and a message, otherwise error code 1 and
                // nothing is stored.
                if (params.getOrDefault("mortweet_id", "").isEmpty() || params.getOrDefault("message", "").isEmpty()) {
                    return "{\"error\":{\"error_code\":1,\"error_message\":\"not signed in\"}}";
                }
                // The id is one more than the count so far, so the first tweet is "1"; the array
                // holds id, book_code, page_no, area, screen name and message, in the indices the
                // list call reads.
                tweets.add(new String[]{String.valueOf(tweets.size() + 1), params.getOrDefault("book_code", ""), params.getOrDefault("page_no", ""),
                        params.getOrDefault("area", ""), params.get("mortweet_id"), params.get("message")});
                return "{\"error\":{\"error_code\":0,\"error_message\":\"\"}}";
            case "mortweet/api/twitter/list": {
                // page_no may name several pages, e.g. "3,4" matches tweets on either page of the
                // same book_code.
                List<String> pagesAsked = List.of(params.getOrDefault("page_no", "").split(","));
                List<String> list = new ArrayList<>();
                for (String[] t : tweets) {
                    if (t[1].equals(params.getOrDefault("book_code", "")) && pagesAsked.contains(t[2])) {
                        // The area splits on 'x' into its two coordinates, e.g. "120x45" gives
                        // area_x 120 and area_y 45, while "120" gives area_x 120 and an empty
                        // area_y.
                        String[] area = (t[3] + "x").split("x");
                        list.add("{\"t_tweet_id\":" + quote(t[0]) + ",\"book_code\":" + quote(t[1]) + ",\"page_no\":" + quote(t[2])
                                + ",\"area\":" + quote(t[3]) + ",\"area_x\":" + quote(area[0]) + ",\"area_y\":" + quote(area.length > 1 ? area[1] : "")
                                + ",\"screen_name\":" + quote(t[4]) + ",\"message\":" + quote(t[5]) + ",\"icon_url\":\"\",\"account_type\":\"0\","
                                + "\"created_at\":\"2026-01-01 00:00:00\"}");
                    }
                }
                // total_count is sent as a string and the page and limit are fixed, as all matches
                // come back in one reply.
                return "{\"result\":true,\"error\":{\"error_code\":0,\"error_message\":\"\"},\"data\":{\"total_count\":\"" + list.size()
                        + "\",\"page\":\"1\",\"limit\":\"100\",\"tweets\":[" + String.join(",", list) + "]}}";
            }
            case "PostBannerTap.php":
            case "PostLog.php":
            case "SyncPurchases.php":
            case "RegisterDevice.php":
                // Each post is logged as its name followed by the map's printed form, e.g.
                // "PostLog.php {account=a}", for received() to return.
                received.add(name + " " + params);
                return "{\"result\":\"0\"}";
            default:
                // Null sends handle on to serve the name as a file.
                return null;
        }
    }

    private boolean isSubscriptionProduct(String productId) throws IOException {
        // A plain text search of catalog.json, so the product must appear exactly as
        // {"product_id": "id"} with one space after the colon; other spacing is not found.
        return !productId.isEmpty() && Files.readString(data.resolve("catalog.json")).contains("{\"product_id\": " + quote(productId) + "}");
    }

    /** The digital-ID accounts the server holds: id, password and the issues each one gives. */
    private List<String[]> digitalIds() throws IOException {
        List<String[]> accounts = new ArrayList<>();
        // The pattern needs the exact spacing and key order shown; group 3 is the raw inside of
        // the issues array, e.g. "101", "102".
        Matcher m = Pattern.compile("\\{\"id\": \"([^\"]*)\", \"password\": \"([^\"]*)\", \"issues\": \\[([^\\]]*)\\]\\}")
                .matcher(Files.readString(data.resolve("digital_ids.json")));
        while (m.find()) {
            accounts.add(new String[]{m.group(1), m.group(2), m.group(3)});
        }
        return accounts;
    }

    private static String issueList(String quotedIds) {
        List<String> entries = new ArrayList<>();
        // Each quoted string becomes one entry, e.g. "101", "102" gives two issues marked not
        // removed; an empty array gives [].
        for (Matcher m = Pattern.compile("\"([^\"]+)\"").matcher(quotedIds); m.find(); ) {
            entries.add("{\"issue_id\":" + quote(m.group(1)) + ",\"removed\":false}");
        }
        return "[" + String.join(",", entries) + "]";
    }

    /** A token is "token-" and the account id; an unknown token has expired (2002). */
    private String digitalIdIssues(String token) throws IOException {
        // The token holds no secret: "token-" plus the id is accepted for any account in the file,
        // and the first match wins.
        for (String[] account : digitalIds()) {
            if (token.equals("token-" + account[0])) {
                return "{\"result\":\"0\",\"refresh_token_id\":" + quote(token) + ",\"issues\":" + issueList(account[2]) + "}";
            }
        }
        return "{\"result\":\"2002\"}";
    }

    private String registerAccount(String id, String password) throws IOException {
        // An unknown id gives 1001 and a wrong password 1002; success returns the token that
        // digitalIdIssues later accepts.
        for (String[] account : digitalIds()) {
            if (account[0].equals(id)) {
                return account[1].equals(password)
                        ? "{\"result\":\"0\",\"refresh_token_id\":" + quote("token-" + id) + ",\"issues\":" + issueList(account[2]) + "}"
                        : "{\"result\":\"1002\"}";
            }
        }
        return "{\"result\":\"1001\"}";
    }

    /**
     * Matches the search words in the issue's page text (its strings.xml): each page with a match,
     * its thumbnail, and the text around each match.
     */
    private String searchIssue(String issueId, String search) throws IOException {
        // Normalizing then checking startsWith keeps the issue id from reaching outside data; a
        // missing file or blank search still answers result 0 with no pages.
        Path strings = data.resolve("issues").resolve(issueId).resolve("strings.xml").normalize();
        List<String> pages = new ArrayList<>();
        if (strings.startsWith(data) && Files.isRegularFile(strings) && !search.isBlank()) {
            // Each string element is one page's text; its region attribute is matched but not
            // used.
            Matcher m = Pattern.compile("<string page=\"([^\"]*)\" region=\"[^\"]*\">([^<]*)</string>").matcher(Files.readString(strings));
            while (m.find()) {
                String text = m.group(2);
                List<String> matches = new ArrayList<>();
                // Each word is searched separately and case-insensitively, and only its first
                // occurrence on a page is reported; the match text is cut from the original, so it
                // keeps the page's case.
                for (String word : search.trim().split("\\s+")) {
                    int at = text.toLowerCase().indexOf(word.toLowerCase());
                    if (at >= 0) {
                        matches.add("{\"before\":" + quote(text.substring(0, at)) + ",\"match\":" + quote(text.substring(at, at + word.length()))
                                + ",\"after\":" + quote(text.substring(at + word.length())) + "}");
                    }
                }
                if (!matches.isEmpty()) {
                    // The thumbnail address is built from the page number, e.g. page 3 of issue
                    // 101 gives issues/101/thumbs/3.png under the base URL, which handle then
                    // serves as a file.
                    pages.add("{\"page_no\":" + quote(m.group(1)) + ",\"thumbnail\":" + quote(baseUrl() + "issues/" + issueId + "/thumbs/" + m.group(1) + ".png")
                            + ",\"matches\":[" + String.join(",", matches) + "]}");
                }
            }
        }
        return "{\"result\":0,\"issue_id\":" + quote(issueId) + ",\"pages\":[" + String.join(",", pages) + "]}";
    }

    /** Runs the server until the process ends; prints its base URL. */
    public static void main(String[] args) throws IOException {
        // Without an argument the data folder is taken relative to the working directory, so it
        // must be started from the folder that holds stubs.
        ContentServer server = new ContentServer(Paths.get(args.length > 0 ? args[0] : "stubs/server/data").toAbsolutePath());
        server.start();
        System.out.println(server.baseUrl());
    }
}
