// Stand-in for the school's web service (MyWebService.asmx), which can't be had here: a small
// HTTP server on 127.0.0.1 port 80 that computes every answer from data.json beside it, by the
// request's parameters, and serves the placeholder images and files of files/. Answers are the
// service's XML <string> element holding JSON, or -1 alone for none / not available / no more
// pages; the marks page is HTML.
package schoolservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolServer {
    private static final String SERVICE = "mywebservice.asmx/";
    private static final String[] ACCOUNT_DATA = {"notifications", "agenda", "attendance", "marks"};
    private static HttpServer server;

    private final File dir;
    private final JSONObject data;

    SchoolServer(File dir) throws IOException, JSONException {
        this.dir = dir;
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Runs the server alone: `mvn -q test-compile exec:java` (see the README). */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("School web service on http://127.0.0.1:80/MyWebService.asmx");
        Thread.currentThread().join();
    }

    /** Starts the server in this JVM unless one already listens on the port. */
    public static synchronized void start() throws IOException, JSONException {
        if (server != null) {
            return;
        }
        SchoolServer school = new SchoolServer(new File(System.getProperty("schoolservice.data", "stubs/server")));
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        } catch (BindException e) {
            return; // already running
        }
        server.createContext("/", exchange -> {
            try {
                school.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "school-service");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        // from the raw URI: a path that starts with "//" would be read as a host name
        String path = URLDecoder.decode(exchange.getRequestURI().toString().replaceAll("^/+|\\?.*$", ""), StandardCharsets.UTF_8);
        if (!path.toLowerCase().startsWith(SERVICE)) {
            File file = new File(new File(dir, "files"), new File(path).getName());
            if (!file.isFile()) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, file.getName().endsWith(".png") ? "image/png" : "text/plain",
                        Files.readAllBytes(file.toPath()));
            }
            return;
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String method = path.substring(SERVICE.length()).toLowerCase();
        if (method.equals("getstudentmarks")) {
            String page = marks(params);
            send(exchange, 200, "text/html; charset=utf-8", (page == null ? envelope("-1") : page).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String answer = answer(method, params);
        if (answer == null) {
            send(exchange, 404, "text/plain", ("Unknown method " + method).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "text/xml; charset=utf-8", envelope(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON text of a service method's answer, "-1" for none, or null for an unknown method. */
    private String answer(String method, Map<String, String> p) throws JSONException {
        switch (method) {
            case "login":
                return login(p.get("UserName"), p.get("Password"));
            case "getnotificationnew":
                return notifications(p, 1);
            case "getnotificationwithpaging":
                return notifications(p, Integer.parseInt(p.get("PageIndex")));
            case "getstudentagenda":
                return student(p, "agenda", "StudentAgenda");
            case "getstudentattendance":
                return student(p, "attendance", "Attendance");
            case "getevents":
                JSONObject school = school(p.get("SchoolID"));
                return school == null || !school.has("events") ? "-1" : records(school.getJSONArray("events"));
            default:
                return null;
        }
    }

    /** The user's accounts sorted by school, each with its school's data. */
    private String login(String userName, String password) throws JSONException {
        JSONObject user = user(userName, password);
        if (user == null) {
            return "-1";
        }
        List<JSONObject> accounts = new ArrayList<>();
        JSONArray all = user.getJSONArray("accounts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject account = all.getJSONObject(i);
            JSONObject record = new JSONObject();
            JSONObject school = school(account.getString("SchoolID"));
            for (Iterator<String> keys = school.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("events")) {
                    record.put(key, school.get(key));
                }
            }
            for (Iterator<String> keys = account.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!isAccountData(key)) {
                    record.put(key, account.get(key));
                }
            }
            accounts.add(record);
        }
        accounts.sort((a, b) -> a.optString("SchoolName").compareTo(b.optString("SchoolName")));
        return records(new JSONArray(accounts));
    }

    /** One page of the account's notifications, newest first; -1 past the last page. */
    private String notifications(Map<String, String> p, int page) throws JSONException {
        JSONObject account = account(p.get("SchoolID"), p.get("UserID"));
        if (account == null || !account.getString("UserType").equals(p.get("UserCategory"))) {
            return "-1";
        }
        JSONArray all = account.getJSONArray("notifications");
        int size = data.getInt("pageSize");
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.length(), page * size); i++) {
            result.put(all.get(i));
        }
        return page > 1 && result.length() == 0 ? "-1" : records(result);
    }

    /** A student account's agenda or attendance under the given name; -1 for other accounts or none. */
    private String student(Map<String, String> p, String key, String name) throws JSONException {
        JSONObject account = account(p.get("SchoolID"), p.get("UserID"));
        if (account == null || !account.getString("UserType").equals("Student") || !account.has(key)) {
            return "-1";
        }
        return new JSONObject().put(name, account.get(key)).toString();
    }

    /** The marks page of a student whose login owns the account; null otherwise. */
    private String marks(Map<String, String> p) throws JSONException {
        JSONObject user = user(p.get("UserName"), p.get("Password"));
        JSONObject account = user == null ? null : find(user.getJSONArray("accounts"), p.get("SchoolID"), p.get("UserID"));
        if (account == null || !account.getString("UserType").equals("Student") || !account.has("marks")) {
            return null;
        }
        StringBuilder page = new StringBuilder("<html><body><h2>Marks of ")
                .append(account.getString("UserFName")).append("</h2><table>");
        JSONArray marks = account.getJSONArray("marks");
        for (int i = 0; i < marks.length(); i++) {
            page.append("<tr><td>").append(marks.getJSONObject(i).getString("Subject"))
                    .append("</td><td>").append(marks.getJSONObject(i).getString("Mark")).append("</td></tr>");
        }
        return page.append("</table></body></html>").toString();
    }

    private static boolean isAccountData(String key) {
        for (String k : ACCOUNT_DATA) {
            if (k.equals(key)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject user(String userName, String password) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("UserName").equals(userName) && user.getString("Password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject account(String schoolId, String userId) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        JSONObject account = null;
        for (int i = 0; i < users.length() && account == null; i++) {
            account = find(users.getJSONObject(i).getJSONArray("accounts"), schoolId, userId);
        }
        return account;
    }

    private static JSONObject find(JSONArray accounts, String schoolId, String userId) throws JSONException {
        for (int j = 0; j < accounts.length(); j++) {
            JSONObject account = accounts.getJSONObject(j);
            if (account.getString("SchoolID").equals(schoolId) && account.getString("UserID").equals(userId)) {
                return account;
            }
        }
        return null;
    }

    private JSONObject school(String schoolId) throws JSONException {
        JSONArray schools = data.getJSONArray("schools");
        for (int i = 0; i < schools.length(); i++) {
            if (schools.getJSONObject(i).getString("SchoolID").equals(schoolId)) {
                return schools.getJSONObject(i);
            }
        }
        return null;
    }

    private static String records(JSONArray records) throws JSONException {
        return new JSONObject().put("Recordes", records).toString();
    }

    private static String envelope(String text) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">" + text + "</string>";
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
