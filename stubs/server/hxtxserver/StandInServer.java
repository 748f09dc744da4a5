/*
 * Stand-in for the app's backend server, which can't be had here: a small working replacement on the
 * JDK's com.sun.net.httpserver, bound to 127.0.0.1 on the port that the app's address strings name.
 * It serves the road file, the system API (XML, root HXTX), the enterprise API (JSON), the ads'
 * images and the new build's download, all computed from the request and its data file
 * (standin-data.json beside this file). What a request changes (unbind, password) lasts while it runs.
 * Binding happens on a web page that this stand-in doesn't serve: bind(..) stands in for it.
 */
package hxtxserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Loads the data file once, adds to each account a passwordMd5 (the lowercase hex MD5 of its
 * password), and then answers every request from that shared JSONObject, changing it in place.
 * Only start creates and binds the HttpServer that stop shuts down. handle, bind and
 * boundEnterprise are synchronized on the instance, so requests and test calls read and change the
 * data one at a time. GET requests are served by path. Any other method has its body parsed by
 * readForm into name/value pairs in the order sent, and is routed by prefix to the XML system API
 * or the JSON enterprise API. Each API first requires a check code equal to the uppercased MD5 of
 * the other values joined in that order plus the salt. A JSONException from missing data becomes a
 * 500 reply carrying the exception text.
 */
public class StandInServer {
    public static final int PORT = 18631;
    public static final File DEFAULT_DATA = new File("stubs/server/hxtxserver/standin-data.json");
    /** The salt that the app's ComFunc.GetCheckCode signs with. */
    private static final String CHECK_CODE_SALT = "YOUR_CHECK_CODE_SALT";

    /** The ads' images: the folder beside this file, whichever data file the server was handed. */
    private static final File IMAGE_DIR = DEFAULT_DATA.getParentFile();
    private final JSONObject data;
    private HttpServer server;

    public StandInServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++)
            accounts.getJSONObject(i).put("passwordMd5", md5(accounts.getJSONObject(i).getString("password")));
    }

    public static StandInServer start(File dataFile) throws IOException, JSONException {
        StandInServer standIn = new StandInServer(dataFile);
        standIn.server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** Stands in for the bind web page: the account of that phone is bound to that enterprise. */
    public synchronized void bind(String phone, String enterpriseNumber) throws JSONException {
        account("phone", phone).put("enterprise", enterpriseNumber)
                .put("otherPass", enterprise(enterpriseNumber).getString("password"));
    }

    /** The enterprise number that the account of that phone is bound to, "" when none. */
    public synchronized String boundEnterprise(String phone) throws JSONException {
        return account("phone", phone).getString("enterprise");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                if (path.equals("/road/hxtx.json") && data.has("road")) {
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    reply(exchange, 200, data.getJSONObject("road").toString().getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/ad/")) {
                    File image = new File(IMAGE_DIR, path.substring("/ad/".length()));
                    reply(exchange, image.isFile() ? 200 : 404, image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0]);
                } else if (path.equals("/download/hxtx.apk")) {
                    reply(exchange, 200, newBuild());
                } else {
                    reply(exchange, 404, new byte[0]);
                }
                return;
            }
            List<String[]> form = readForm(exchange.getRequestBody());
            byte[] body;
            if (path.startsWith("/sys/api/")) {
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                body = systemApi(path.substring("/sys/api/".length()), form).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/openapi/other/")) {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                body = enterpriseApi(path.substring("/openapi/other/".length()), form).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                reply(exchange, 404, new byte[0]);
                return;
            }
            reply(exchange, 200, body);
        } catch (JSONException e) {
            reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- system API: XML under HXTX

    private String systemApi(String command, List<String[]> form) throws JSONException {
        if (!checkCodeMatches(form, "CheckCode"))
            return hxtx("<ERRNUM>0</ERRNUM><ERRDESC>校验码错误</ERRDESC>");
        switch (command) {
            case "login":
                return login(value(form, "LoginName"), value(form, "LoginPass"));
            case "unband": {
                JSONObject account = account("memnum", value(form, "Memnum"));
                if (account == null)
                    return hxtx("<ERRNUM>0</ERRNUM><ERRDESC>会员不存在</ERRDESC>");
                account.put("enterprise", "").put("otherPass", "");
                return hxtx("<ERRNUM>1</ERRNUM><ERRDESC>解除绑定成功</ERRDESC>");
            }
            case "modipass": {
                JSONObject account = account("memnum", value(form, "MemNum"));
                if (account == null || !account.getString("passwordMd5").equalsIgnoreCase(value(form, "OldPass")))
                    return hxtx("<ERRNUM>0</ERRNUM><ERRDESC>原密码错误</ERRDESC>");
                account.put("passwordMd5", value(form, "LoginPass"));
                return hxtx("<ERRNUM>1</ERRNUM><ERRDESC>密码修改成功</ERRDESC>");
            }
            case "ad":
                return ads(value(form, "BillType"), value(form, "XZQH"));
            default:
                return hxtx("<ERRNUM>0</ERRNUM><ERRDESC>未知命令</ERRDESC>");
        }
    }

    private String login(String loginName, String loginPass) throws JSONException {
        JSONObject account = account("phone", loginName);
        if (account == null)
            return hxtx("<ERRNUM>0</ERRNUM><ERRDESC>账号不存在</ERRDESC>");
        if (!account.getString("passwordMd5").equalsIgnoreCase(loginPass))
            return hxtx("<ERRNUM>0</ERRNUM><ERRDESC>密码错误</ERRDESC>");
        String number = account.getString("enterprise");
        JSONObject enterprise = number.isEmpty() ? null : enterprise(number);
        JSONObject version = data.getJSONObject("version");
        String base = "http://127.0.0.1:" + PORT;
        StringBuilder xml = new StringBuilder();
        xml.append(tag("ERRNUM", enterprise == null ? "1" : "2")).append(tag("ERRDESC", "登录成功"))
                .append(tag("MEMNUM", account.getString("memnum")))
                .append(tag("OTHERNUM", enterprise == null ? "" : number))
                .append(tag("SYSTEMXZQH", account.getString("xzqh")))
                .append(tag("SYSTEMXZQHMS", account.getString("xzqhms")))
                .append(tag("NEWVERSION", version.getString("newVersion")))
                .append(tag("ISMUST", version.getString("isMust")))
                .append(tag("DOWNURL", base + "/download/hxtx.apk"))
                .append(tag("OPENURL", base + "/open"))
                .append(tag("OPENURLAPI", base + "/openapi"))
                .append(tag("OTHERPASS", enterprise == null ? "" : account.getString("otherPass")))
                .append(tag("INNERPAGEVERSION", version.getString("innerPageVersion")))
                .append(tag("OPTIP", account.optString("opTip")))
                .append(tag("OPTYPE", account.optString("opType", "0")));
        return hxtx(xml.toString());
    }

    private String ads(String billType, String region) throws JSONException {
        StringBuilder rows = new StringBuilder();
        int count = 0;
        JSONArray ads = data.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (!ad.getString("type").equals(billType) || !ad.getString("region").startsWith(region))
                continue;
            count++;
            rows.append("<Row>").append(cdata("BillIndex", ad.getString("index")))
                    .append(cdata("ImageUrl", base64("http://127.0.0.1:" + PORT + "/ad/" + ad.getString("image"))))
                    .append(cdata("OpType", ad.getString("opType")))
                    .append(cdata("LinkUrl", base64(ad.getString("link"))))
                    .append(ad.has("content") ? cdata("Content", base64(ad.getString("content"))) : "").append("</Row>");
        }
        return "<HXTX><ErrNum>1</ErrNum><ErrDesc>" + cdataText("") + "</ErrDesc><BillVer>" + cdataText(data.getString("adVersion"))
                + "</BillVer><RowCount>" + count + "</RowCount><Data>" + rows + "</Data></HXTX>";
    }

    // ---------------------------------------------------------------- enterprise API: JSON

    private JSONObject enterpriseApi(String command, List<String[]> form) throws JSONException {
        if (!checkCodeMatches(form, "JYM"))
            return failure("校验码错误");
        if (command.equals("customerservice")) {
            JSONObject reply = new JSONObject().put("ERRNUM", "1").put("ERRDESC", "查询成功");
            JSONArray entries = data.getJSONArray("customerService");
            for (int i = 0; i < entries.length(); i++)
                reply.put(entries.getJSONObject(i).getString("name"), entries.getJSONObject(i).getString("value"));
            return reply;
        }
        JSONObject enterprise = enterprise(value(form, "QYBH"));
        if (enterprise == null)
            return failure("企业不存在");
        JSONObject record = enterprise.getJSONObject("record");
        switch (command) {
            case "login": {
                JSONObject operator = operator(enterprise, value(form, "SJH"));
                if (!enterprise.getString("password").equals(value(form, "QYMM")))
                    return failure("企业密码错误，请重新绑定企业");
                if (operator == null)
                    return failure("您不是该企业的操作员");
                return new JSONObject().put("ERRNUM", "1").put("ERRDESC", "登录成功")
                        .put("QYMC", record.getString("QYMC")).put("DJMS", enterprise.getString("djms"))
                        .put("JXCJH", enterprise.getString("jxcjh")).put("OPERID", operator.getString("id"))
                        .put("QYPCS", enterprise.getString("qypcs")).put("BBH", enterprise.getString("bbh"))
                        .put("OPERXM", operator.getString("name"));
            }
            case "encount":
                return counts(enterprise);
            case "enterprise": {
                JSONObject reply = new JSONObject().put("ERRNUM", "1").put("ERRDESC", "查询成功");
                for (String key : new String[]{"QYMC", "QYDZ", "FRXM", "LXDH", "SSPCS", "LGDWDH", "FRSFZH", "YYZZBH", "FRZJLBMS", "APPRQ"})
                    reply.put(key, record.getString(key));
                return reply;
            }
            default:
                return failure("未知命令");
        }
    }

    /** Counts from the enterprise's vehicle records, whose days are given back from the server's today. */
    private JSONObject counts(JSONObject enterprise) throws JSONException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String today = day.format(daysAgo(0).getTime());
        String yesterday = day.format(daysAgo(1).getTime());
        int inRepair = 0, todayCount = 0, yesterdayCount = 0, unread = 0;
        String latest = "";
        JSONArray vehicles = enterprise.getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            String date = day.format(daysAgo(vehicle.getInt("daysAgo")).getTime());
            String time = date + " " + vehicle.getString("time");
            if (vehicle.getBoolean("inRepair")) inRepair++;
            if (date.equals(today)) todayCount++;
            if (date.equals(yesterday)) yesterdayCount++;
            if (time.compareTo(latest) > 0) latest = time;
        }
        JSONArray messages = enterprise.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++)
            if (!messages.getJSONObject(i).getBoolean("read")) unread++;
        return new JSONObject().put("ERRNUM", "1").put("ERRDESC", "查询成功")
                .put("ZXCL", String.valueOf(inRepair)).put("JRSL", String.valueOf(todayCount))
                .put("ZRSL", String.valueOf(yesterdayCount)).put("ZJSL", String.valueOf(vehicles.length()))
                .put("ZHSJ", latest).put("WDXXSL", String.valueOf(unread));
    }

    // ---------------------------------------------------------------- data look-ups

    private JSONObject account(String key, String value) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getString(key).equalsIgnoreCase(String.valueOf(value)))
                return accounts.getJSONObject(i);
        return null;
    }

    private JSONObject enterprise(String number) throws JSONException {
        JSONArray enterprises = data.getJSONArray("enterprises");
        for (int i = 0; i < enterprises.length(); i++)
            if (enterprises.getJSONObject(i).getString("number").equalsIgnoreCase(String.valueOf(number)))
                return enterprises.getJSONObject(i);
        return null;
    }

    private static JSONObject operator(JSONObject enterprise, String phone) throws JSONException {
        JSONArray operators = enterprise.getJSONArray("operators");
        for (int i = 0; i < operators.length(); i++)
            if (operators.getJSONObject(i).getString("phone").equals(phone))
                return operators.getJSONObject(i);
        return null;
    }

    private byte[] newBuild() throws JSONException {
        JSONObject version = data.getJSONObject("version");
        byte[] stamp = ("hxtx build " + version.getString("newVersion") + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] build = new byte[version.getInt("buildSize")];
        for (int i = 0; i < build.length; i++)
            build[i] = stamp[i % stamp.length];
        return build;
    }

    // ---------------------------------------------------------------- request and reply helpers

    /** The check code covers the other values joined in the order sent, as ComFunc.GetCheckCode makes it. */
    private static boolean checkCodeMatches(List<String[]> form, String codeName) {
        StringBuilder joined = new StringBuilder();
        String code = null;
        for (String[] pair : form) {
            if (pair[0].equals(codeName)) code = pair[1];
            else joined.append(pair[1]);
        }
        return code != null && code.equals(md5(joined + CHECK_CODE_SALT).toUpperCase(Locale.ROOT));
    }

    private static String value(List<String[]> form, String name) {
        for (String[] pair : form)
            if (pair[0].equals(name)) return pair[1];
        return null;
    }

    private static List<String[]> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        List<String[]> form = new ArrayList<>();
        for (String field : body.toString("UTF-8").split("&")) {
            if (field.isEmpty()) continue;
            int eq = field.indexOf('=');
            // a null value is sent as a bare name, and the app joins it as "null"
            form.add(new String[]{URLDecoder.decode(eq < 0 ? field : field.substring(0, eq), "UTF-8"),
                    eq < 0 ? "null" : URLDecoder.decode(field.substring(eq + 1), "UTF-8")});
        }
        return form;
    }

    private static JSONObject failure(String description) throws JSONException {
        return new JSONObject().put("ERRNUM", "0").put("ERRDESC", description);
    }

    private static String hxtx(String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><HXTX>" + inner + "</HXTX>";
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }

    private static String cdataText(String value) {
        return "<![CDATA[" + value + "]]>";
    }

    private static String cdata(String name, String value) {
        return "<" + name + ">" + cdataText(value) + "</" + name + ">";
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Calendar daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        return calendar;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
