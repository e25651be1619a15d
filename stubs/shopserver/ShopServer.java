/*
 * Plain stand-in for the shop's backend server (SERVER.md): answers every path the app calls from the
 * shop data in shop.json beside it; what the app changes is kept in memory while it runs. The payment
 * provider and the couriers are stand-ins too: a pay code is unpaid unless a test sets paymentProvider.
 * Start: see README.md (args: [port, default -Dshopserver.port or 8080] [extra port, e.g. 80]).
 * In tests: ShopServer s = ShopServer.start("127.0.0.1", 0); s.alsoListen(80); s.url(); s.stop();
 */
package shopserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer implements HttpHandler {
    /** WeChat/Alipay provider: whether the customer showing this pay code has paid. Only tests change it. */
    public static Predicate<String> paymentProvider = authCode -> false;
    /** Provider's answer to refunding a pay-code sale (given its order_sn). Only tests change it. */
    public static Predicate<String> refundProvider = orderSn -> false;

    static final String APK_URL = "http://files.shop.example//static/clt-syxt.apk";
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Pattern USER = Pattern.compile("USER\\D*(\\d+)"), COUPON = Pattern.compile("COUPON\\D*(\\d+)");
    static final Pattern MODEL = Pattern.compile("/(\\w+)clt\\.tflite");
    static final int WAITING = 101, ACCEPTED = 102, CANCELLED = 401; // courier order states
    static final Gson GSON = new Gson();

    private final JsonObject db;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final JsonArray notes = new JsonArray();
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String host;
    private int port;
    private int nextId;

    private ShopServer(String host) throws IOException {
        this.host = host;
        try (InputStream in = ShopServer.class.getResourceAsStream("/shopserver/shop.json")) {
            db = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonObject o : list("orders")) {
            o.addProperty("add_time", LocalDate.now().minusDays(i(o, "day")) + " " + s(o, "time"));
            JsonArray lines = new JsonArray();
            for (JsonElement e : o.getAsJsonArray("goods")) {
                JsonObject l = e.getAsJsonObject();
                lines.add(line(find("goods", "id", s(l, "goods_id")), i(l, "number"), d(l, "retail_price"), i(o, "id")));
            }
            o.add("goods", lines);
            price(o);
            nextId = Math.max(nextId, i(o, "id") + 1);
        }
    }

    public static ShopServer start(String host, int port) throws IOException {
        ShopServer server = new ShopServer(host);
        server.port = server.listen(port);
        return server;
    }

    /** Also answers on this port (80 serves the fixed files.shop.example addresses). */
    public ShopServer alsoListen(int port) throws IOException {
        listen(port);
        return this;
    }

    private int listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this);
        server.setExecutor(pool);
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://" + host + ":" + port;
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ShopServer server = start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("shopserver.port", 8080));
        if (args.length > 1) server.alsoListen(Integer.parseInt(args[1]));
        System.out.println(server.url());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] uri = ex.getRequestURI().toString().split("\\?", 2); // "//static/…" is a path, not an authority
        String path = uri[0].replaceAll("/+", "/");
        Object res;
        try {
            byte[] raw = readAll(ex.getRequestBody());
            synchronized (this) {
                res = route(path, query(uri.length > 1 ? uri[1] : null), raw, ex.getRequestHeaders());
            }
        } catch (RuntimeException e) {
            res = r(400, "请求有误：" + e, null);
        }
        byte[] out = res == null ? ("not found: " + path).getBytes(StandardCharsets.UTF_8)
                : res instanceof byte[] ? (byte[]) res : GSON.toJson((JsonElement) res).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", res instanceof JsonElement ? "application/json;charset=utf-8"
                : path.endsWith(".apk") ? "application/vnd.android.package-archive"
                : path.endsWith(".jpg") ? "image/jpeg" : "text/plain;charset=utf-8");
        ex.sendResponseHeaders(res == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream body = ex.getResponseBody()) {
            body.write(out);
        }
    }

    private Object route(String path, Map<String, String> q, byte[] raw, Headers h) {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        JsonObject in = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
        Matcher model = MODEL.matcher(path);
        if (model.matches()) return model(model.group(1));
        if (path.startsWith("/uploads/")) return uploads.get(path.substring(9).replace(".jpg", ""));
        JsonObject v = db.getAsJsonObject("version");
        switch (path) {
            // Answers the APK path with a short UTF-8 text and not an Android package, though
            // handle still labels it application/vnd.android.package-archive, so the download is
            // no installable package.
            case "/static/clt-syxt.apk": return ("placeholder APK, version " + s(v, "code")).getBytes(StandardCharsets.UTF_8);
            case "/auth/queryMerch": return login(in, h.getFirst("androidToken"));
            case "/auth/init": return accountsOf(h.getFirst("androidToken"));
            case "/index/version": return r(i(v, "code"), s(v, "notes"), APK_URL);
        }
        JsonObject acc = sessions.get(h.getFirst("X-Nideshop-Token"));
        if (acc == null) return r(401, "登录已过期，请重新登录 (login expired)", null);
        JsonObject shop = find("shops", "merId", s(acc, "merId")), cart = in.getAsJsonObject("cartParam");
        switch (path) {
            case "/goods/info": return goods(s(in, "key"));
            case "/goods/change": return changePrice(in);
            case "/cashier/auth/queryUser": return member(in);
            case "/cashier/auth/queryUserByCoupon": return coupon(s(in, "id"));
            case "/party/sanPartyUsers": return ticket(s(in, "paySn"));
            case "/cashier/order/submit": return submit(cart, acc);
            case "/cashier/pay/wxCashPay": return cashPay(order(s(in, "orderId")));
            case "/cashier/pay/micropayPay": return micropay(cart, acc);
            case "/order/queryCurGenData": return dayTotals(s(in, "userId"));
            case "/order/queryOrderByOrderStatus": return todo(in, shop);
            case "/order/updateOrderStatus": return orderStatus(order(s(in, "orderId")), i(in, "status"));
            case "/order/detail": return detail(order(q.get("orderId")), shop);
            case "/order/offlineList": return sales(in);
            case "/cashier/order/checkOrderStatus": return checkPay(order(s(in, "id")));
            case "/cashier/pay/mxMicroRefund": return refund(order(s(in, "orderId")));
            case "/cashier/order/subSubmit": return stockNote(cart, acc);
            case "/cashier/order/sendReadyGoods":
            case "/cashier/order/sendOutGoods":
            case "/cashier/order/sendMessage":
            case "/cashier/order/receivedGoods": return onlineStep(path.substring(15), online(s(in, "id")), shop);
            case "/auth/trans": return upload(q.get("goodsSn"), raw, h.getFirst("Content-Type"));
            case "/cashier/bindBlt": return bindDoor(in, acc);
            case "/merchant/querySupplier": return suppliers(in);
            case "/cashier/merchant": return merchant(shop);
            case "/cashier/onlineOrder": return deliveries();
            case "/cashier/shipping": return shipping(q.get("type"), in, shop, h.getFirst("Host"));
            default: return null;
        }
    }

    private JsonObject login(JsonObject in, String cid) {
        JsonObject acc = find("accounts", "username", s(in, "username"));
        if (acc == null || !s(acc, "password").equals(s(in, "password"))) return r(1, "用户名或密码错误", null);
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, acc);
        JsonArray cids = acc.getAsJsonArray("cids");
        if (cid != null && !cids.contains(new JsonPrimitive(cid))) cids.add(cid);
        return r(0, "登录成功", obj("merId", acc.get("merId"), "merName", find("shops", "merId", s(acc, "merId")).get("merName"),
                "token", token, "point", acc.get("point"), "bltAddress", acc.get("bltAddress"), "subject", acc.get("subject"),
                "user", put(acc.getAsJsonObject("user").deepCopy(), "token", token)));
    }

    /** The accounts that signed in on the device with this push client id. */
    private JsonObject accountsOf(String cid) {
        if (cid == null || cid.isEmpty()) return r(1, "缺少androidToken", null);
        JsonArray out = new JsonArray();
        for (JsonObject acc : list("accounts")) {
            if (acc.getAsJsonArray("cids").contains(new JsonPrimitive(cid))) out.add(obj("mobile", acc.get("username")));
        }
        return r(0, "共" + out.size() + "个账号", out);
    }

    private JsonObject bindDoor(JsonObject in, JsonObject acc) {
        String address = s(in, "bltAddress").trim();
        if (address.isEmpty()) return r(1, "蓝牙地址为空", null);
        put(acc, "bltAddress", address, "point", i(in, "point"));
        return r(0, "门禁已绑定：" + address + "，开门时长" + i(in, "point"), address);
    }

    private JsonObject suppliers(JsonObject in) {
        String key = in.has("key") ? s(in, "key") : in.has("keyword") ? s(in, "keyword") : s(in, "name");
        JsonArray out = new JsonArray();
        for (JsonObject sup : list("suppliers")) {
            if (s(sup, "supplier_name").contains(key) || s(sup, "id").equals(key)) out.add(sup);
        }
        return r(0, out.size() == 0 ? "未找到供应商：" + key : "共" + out.size() + "个供应商", out);
    }

    /** Bar code exact match, else names containing the key (or any of its ':'-separated labels). */
    private JsonObject goods(String key) {
        JsonArray out = new JsonArray();
        for (JsonObject g : list("goods")) if (s(g, "goods_sn").equals(key)) out.add(g);
        for (JsonObject g : out.size() > 0 ? new ArrayList<JsonObject>() : list("goods")) {
            for (String label : key.split(":")) {
                if (s(g, "name").contains(label.trim())) {
                    out.add(g);
                    break;
                }
            }
        }
        return r(0, out.size() == 0 ? "未找到商品：" + key : "找到" + out.size() + "个商品", out);
    }

    private JsonObject changePrice(JsonObject in) {
        JsonObject g = find("goods", "id", s(in, "goodsId"));
        String type = s(in, "type"), field = "1".equals(type) ? "retail_price" : "2".equals(type) ? "unit_price" : null;
        if (g == null || field == null) return r(1, "商品或价格类型有误：" + s(in, "goodsId") + "/" + type, null);
        g.addProperty(field, Double.parseDouble(s(in, "newValue")));
        return r(0, s(g, "name") + ("1".equals(type) ? "会员价" : "零售价") + "已改为" + s(g, field), s(g, "id"));
    }

    private JsonObject member(JsonObject in) {
        Matcher code = USER.matcher(s(in, "key"));
        JsonObject m = !in.has("key") ? find("members", "mobile", s(in, "mobile")) : code.find() ? find("members", "id", code.group(1)) : null;
        return m == null ? r(1, "未找到会员", null) : r(0, "欢迎" + s(m, "nickname"), m);
    }

    private JsonObject coupon(String code) {
        Matcher id = COUPON.matcher(code);
        JsonObject c = id.find() ? find("coupons", "id", id.group(1)) : null;
        if (c == null) return r(1, "优惠券不存在", null);
        if (c.get("used").getAsBoolean()) return r(1, "优惠券已使用", null);
        return r(0, "满" + s(c, "minMoney") + "减" + s(c, "money"), obj("couponId", c.get("id"), "money", c.get("money"),
                "minMoney", c.get("minMoney"), "user", find("members", "id", s(c, "userId"))));
    }

    private JsonObject ticket(String paySn) {
        JsonObject t = find("tickets", "paySn", paySn);
        if (t == null) return r(1, "无效的核销码", null);
        if (t.get("used").getAsBoolean()) return r(1, s(t, "name") + "已核销过", null);
        t.addProperty("used", true);
        return r(0, "核销成功，" + s(t, "name"), paySn);
    }

    /** A sale built from the cart, not yet kept; a String says why it can't be made. */
    private Object sale(JsonObject cart, JsonObject acc) {
        JsonObject items = cart == null ? null : cart.getAsJsonObject("cartGoods");
        if (items == null || items.size() == 0) return "购物车为空";
        JsonArray lines = new JsonArray();
        for (Map.Entry<String, JsonElement> e : items.entrySet()) {
            JsonObject g = find("goods", "id", e.getKey()), ci = e.getValue().getAsJsonObject();
            if (g == null) return "商品不存在：" + e.getKey();
            if (i(ci, "num") <= 0) return s(g, "name") + "数量有误";
            lines.add(line(g, i(ci, "num"), d(ci, "price"), nextId));
        }
        String user = s(cart, "userId");
        JsonObject m = find("members", "id", user);
        if (m == null && !user.isEmpty() && !"-1".equals(user)) return "会员不存在";
        LocalDateTime now = LocalDateTime.now();
        JsonObject o = obj("id", nextId, "order_sn", now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + nextId,
                "user_id", m == null ? -1 : i(m, "id"), "consignee", m == null ? "散客" : s(m, "nickname"), "mobile", s(m, "mobile"),
                "address", "", "parent_id", 0, "add_time", now.format(STAMP), "callback_status", "0", "order_status", 1,
                "shipping_status", 3, "refund_status", 0, "integral_money", d(cart, "cash"),
                "cashier", acc.getAsJsonObject("user").get("id"), "goods", lines);
        price(o);
        if (cart.has("coupesId")) {
            JsonObject c = find("coupons", "id", s(cart, "coupesId"));
            if (c == null || c.get("used").getAsBoolean()) return "优惠券不可用";
            if (d(o, "goods_price") < d(c, "minMoney")) return "未满" + s(c, "minMoney") + "元，优惠券不可用";
            price(put(o, "coupon_price", d(c, "money"), "coupon_id", c.get("id")));
        }
        return o;
    }

    private JsonObject keep(JsonObject o) {
        db.getAsJsonArray("orders").add(o);
        nextId++;
        if (o.has("coupon_id")) find("coupons", "id", s(o, "coupon_id")).addProperty("used", true);
        return o;
    }

    private JsonObject submit(JsonObject cart, JsonObject acc) {
        Object o = sale(cart, acc);
        if (o instanceof String) return r(1, (String) o, null);
        keep((JsonObject) o);
        return r(0, "下单成功，应收" + s((JsonObject) o, "actual_price") + "元", obj("orderInfo", obj("id", s((JsonObject) o, "id"))));
    }

    private JsonObject cashPay(JsonObject o) {
        if (o == null) return r(1, "订单不存在", null);
        if (!"0".equals(s(o, "callback_status"))) return r(1, "订单已支付", null);
        o.addProperty("callback_status", "3");
        return r(0, "现金收款" + s(o, "actual_price") + "元", s(o, "id"));
    }

    /** Pay code: 10-15 WeChat, 25-30 Alipay; the provider stand-in decides whether the customer paid. */
    private JsonObject micropay(JsonObject cart, JsonObject acc) {
        Object sale = sale(cart, acc);
        if (sale instanceof String) return r(1, (String) sale, null);
        JsonObject o = (JsonObject) sale;
        String code = s(cart, "authCode");
        if (!paymentProvider.test(code)) return r(1, "顾客尚未付款" + s(o, "actual_price") + "元，请顾客确认支付", null);
        keep(put(o, "callback_status", code.startsWith("1") ? "2" : "4"));
        return r(200, "支付成功" + s(o, "actual_price") + "元", s(o, "id"));
    }

    /** The day's paid sales of this cashier, one row per pay type (an empty list when there are none). */
    private JsonObject dayTotals(String userId) {
        String today = LocalDate.now().toString();
        Map<String, JsonObject> rows = new TreeMap<>();
        for (JsonObject o : list("orders")) {
            String pay = s(o, "callback_status");
            if ("0".equals(pay) || !s(o, "add_time").startsWith(today) || !s(o, "cashier").equals(userId)) continue;
            JsonObject row = rows.get(pay);
            if (row == null) {
                rows.put(pay, row = obj("curdate", today, "pay_id", Integer.parseInt(pay)));
                for (String k : new String[]{"num", "total_price", "coupon_price", "refund_price", "cashier", "wx", "zfb", "line"}) row.addProperty(k, 0.0);
            }
            double paid = d(o, "actual_price"), cash = d(o, "integral_money");
            add(row, "num", 1);
            add(row, "total_price", paid + cash);
            add(row, "coupon_price", d(o, "coupon_price"));
            add(row, "refund_price", i(o, "refund_status") != 0 ? paid + cash : 0);
            add(row, "cashier", cash);
            add(row, new String[]{"line", "wx", "cashier", "zfb"}[Integer.parseInt(pay) - 1], paid);
            row.addProperty("avg_price", round(d(row, "total_price") / d(row, "num")));
        }
        JsonArray out = new JsonArray();
        for (JsonObject row : rows.values()) out.add(row);
        return r(0, out.size() == 0 ? "今日暂无销售" : "今日销售" + out.size() + "种支付方式", out);
    }

    private JsonObject sales(JsonObject in) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : list("orders")) {
            String pay = s(o, "callback_status");
            if (s(o, "shipping_status").equals(s(in, "shippingStatus")) && !"0".equals(pay) && s(o, "order_sn").contains(s(in, "orderSn"))
                    && (s(in, "callbackStatus").isEmpty() || s(in, "callbackStatus").equals(pay))) found.add(0, o);
        }
        int size = Math.max(1, i(in, "pageSize")), page = Math.max(1, i(in, "page"));
        JsonArray rows = new JsonArray();
        for (JsonObject o : found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size))) {
            JsonObject row = o.deepCopy();
            row.add("goods_list", row.remove("goods"));
            rows.add(row);
        }
        return r(0, "共" + found.size() + "笔", obj("count", found.size(), "currentPage", page, "data", rows));
    }

    private JsonObject checkPay(JsonObject o) {
        if (o == null) return r(1, "订单不存在", null);
        String pay = s(o, "callback_status"), sn = "订单" + s(o, "order_sn");
        if ("0".equals(pay)) return r(1, sn + "未支付", null);
        return r(0, sn + (i(o, "refund_status") != 0 ? "已退款" : "已支付") + s(o, "actual_price") + "元", pay);
    }

    private JsonObject refund(JsonObject o) {
        if (o == null) return r(1, "订单不存在", null);
        if (i(o, "refund_status") != 0) return r(1, "订单已退款", null);
        if ("0".equals(s(o, "callback_status"))) return r(1, "订单未支付，无需退款", null);
        double amount = round(d(o, "actual_price") + d(o, "integral_money"));
        boolean cash = "3".equals(s(o, "callback_status"));
        if (!cash && !refundProvider.test(s(o, "order_sn"))) return r(1, "退款未完成，支付渠道未受理", null);
        o.addProperty("refund_status", 1);
        return r(0, (cash ? "请退还顾客现金" : "退款成功") + amount + "元", String.valueOf(amount));
    }

    private JsonObject stockNote(JsonObject cart, JsonObject acc) {
        JsonObject items = cart == null ? null : cart.getAsJsonObject("cartGoods");
        if (items == null || items.size() == 0) return r(1, "没有商品", null);
        boolean stockIn = i(cart, "orderType") == 1;
        if (stockIn && find("suppliers", "id", s(cart, "userId")) == null) return r(1, "供应商不存在", null);
        JsonArray lines = new JsonArray();
        for (Map.Entry<String, JsonElement> e : items.entrySet()) {
            JsonObject g = find("goods", "id", e.getKey()), ci = e.getValue().getAsJsonObject();
            if (g == null) return r(1, "商品不存在：" + e.getKey(), null);
            lines.add(line(g, i(ci, "num"), d(ci, "price"), notes.size() + 1));
        }
        notes.add(put(cart.deepCopy(), "cartGoods", lines, "operator", acc.get("username"), "add_time", LocalDateTime.now().format(STAMP)));
        return r(200, (stockIn ? "入库单" : "退货单") + notes.size() + "已提交，待管理员审核", String.valueOf(notes.size()));
    }

    private JsonObject upload(String goodsSn, byte[] raw, String type) {
        if (find("goods", "goods_sn", goodsSn) == null) return r(1, "商品不存在：" + goodsSn, null);
        byte[] file = raw;
        int b = type == null ? -1 : type.indexOf("boundary=");
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("filename=");
        if (b >= 0 && at >= 0) { // the file part of a multipart form
            int start = text.indexOf("\r\n\r\n", at) + 4;
            int end = text.indexOf("\r\n--" + type.substring(b + 9).replace("\"", "").split(";")[0], start);
            file = Arrays.copyOfRange(raw, start, end < 0 ? raw.length : end);
        }
        if (file.length == 0) return r(1, "图片为空", null);
        uploads.put(goodsSn, file);
        return r(0, "上传成功，" + file.length + "字节", "/uploads/" + goodsSn + ".jpg");
    }

    private JsonObject todo(JsonObject in, JsonObject shop) {
        if (!s(in, "merId").equals(s(shop, "merId"))) return r(1, "无权查看该门店订单", null);
        JsonArray out = new JsonArray();
        int skip = (Math.max(1, i(in, "pageNo")) - 1) * 10;
        for (JsonObject o : list("orders")) {
            if (!"1".equals(s(o, "callback_status")) || i(o, "order_status") != i(in, "status") || skip-- > 0 || out.size() == 10) continue;
            out.add(obj("cust_name", o.get("consignee"), "orderStatus", o.get("order_status"), "order_time", o.get("add_time"),
                    "order_id", o.get("id"), "withdraw", i(o, "refund_status") != 0 ? d(o, "actual_price") : 0, "cust_address", o.get("address")));
        }
        return r(0, "待处理" + out.size() + "单", out);
    }

    private JsonObject orderStatus(JsonObject o, int status) {
        if (o == null) return r(1, "订单不存在", null);
        o.addProperty("order_status", status == 0 ? 1 : status); // a handled to-do order leaves the to-do list
        return r(0, "订单" + s(o, "order_sn") + "状态已改为" + s(o, "order_status"), null);
    }

    private JsonObject detail(JsonObject o, JsonObject shop) {
        if (o == null) return r(1, "订单不存在", null);
        JsonObject info = put(o.deepCopy(), "mer_name", shop.get("merName"));
        return r(0, "ok", GSON.toJson(obj("orderInfo", info, "orderGoods", info.remove("goods"))));
    }

    private JsonObject onlineStep(String step, JsonObject o, JsonObject shop) {
        if (o == null) return r(1, "线上订单不存在", null);
        if (i(o, "refund_status") != 0) return r(1, "订单已退款", null);
        String sn = "订单" + s(o, "order_sn");
        switch (step) {
            case "sendReadyGoods":
                if (i(o, "shipping_status") >= 2) return r(1, sn + "已发货", null);
                o.addProperty("shipping_status", 1);
                return i(o, "parent_id") != 0 ? r(103, sn + "为自提订单，请核销", null) : r(0, sn + "完成备货", null);
            case "sendOutGoods":
                if (i(o, "shipping_status") == 3) return r(1, sn + "已完成", null);
                o.addProperty("shipping_status", 2);
                return r(0, sn + "已发货", null);
            case "sendMessage":
                int n = 0;
                for (JsonElement p : shop.getAsJsonArray("staff")) n += p.getAsJsonObject().get("online").getAsBoolean() ? 1 : 0;
                return r(0, n == 0 ? "无配送员在线" : "已通知" + n + "位配送员", String.valueOf(n));
            default:
                put(o, "shipping_status", 3, "order_status", 4);
                return r(0, sn + (i(o, "parent_id") != 0 ? "已核销" : "已签收"), null);
        }
    }

    private JsonObject merchant(JsonObject shop) {
        JsonObject store = shop.getAsJsonObject("storeInfo");
        if (s(store, "wx_store_id").isEmpty()) return r(1, "门店未开通即时配送", null);
        return r(200, "ok", obj("merchant", obj("wx_store_id", store.get("wx_store_id"), "merName", shop.get("merName"),
                "merAddress", shop.get("merAddress"), "mobile", shop.get("mobile")), "storeInfo", store, "balanceDetail", shop.get("trans")));
    }

    private JsonObject deliveries() {
        JsonArray out = new JsonArray();
        List<JsonObject> orders = list("orders");
        for (int n = orders.size() - 1; n >= 0; n--) {
            JsonObject o = orders.get(n), t = o.getAsJsonObject("tcps");
            if (!"1".equals(s(o, "callback_status")) || i(o, "parent_id") != 0) continue;
            JsonObject row = obj("pay_time", o.get("add_time"));
            for (String k : new String[]{"id", "address", "remark", "refund_status", "order_status", "shipping_status", "actual_price", "mobile", "add_time", "user_id"}) row.add(k, o.get(k));
            if (t != null) {
                JsonObject rider = t.has("rider") ? t.getAsJsonObject("rider") : null;
                put(row, "tcps_status", t.get("status"), "service_trans_id", t.get("service_trans_id"), "fee", d(t, "fee") / 100,
                        "fetch_code", t.get("fetch_code"), "ship_mobile", s(rider, "phone"), "transporter_name", s(rider, "name"),
                        "accept_time", time(t, "accept_time"), "expected_finish_time", time(t, "expected_finish_time"), "cancel_time", time(t, "cancel_time"));
            }
            out.add(row);
        }
        return r(200, "共" + out.size() + "单", out);
    }

    /** Courier stand-in: 1 top up, 2 refund the balance, 3 estimate, 4 call, 5 cancel, 6 query. Money in cents. */
    private JsonObject shipping(String type, JsonObject in, JsonObject shop, String hostHeader) {
        JsonObject store = shop.getAsJsonObject("storeInfo");
        if (!s(in, "wx_store_id").equals(s(store, "wx_store_id"))) return r(1, "门店信息不符", null);
        JsonObject tr = find(shop.getAsJsonArray("trans"), "service_trans_id", s(in, "service_trans_id"));
        if (tr == null) return r(1, "未知配送方：" + s(in, "service_trans_id"), null);
        JsonObject d = obj("wx_store_id", store.get("wx_store_id"), "service_trans_id", tr.get("service_trans_id"));
        if ("1".equals(type)) {
            if (i(in, "amount") <= 0) return r(1, "充值金额有误", null);
            // The top-up is fixed here: appid is a constant, and route has no case for
            // /cashier/charge, so opening payurl gets a 404. This step never changes the balance;
            // only a cancel (type 5) adds to it.
            return r(200, "请在支付页面完成充值", put(d, "appid", "stand-in", "payurl", "http://" + hostHeader
                    + "/cashier/charge?service_trans_id=" + s(tr, "service_trans_id") + "&amount=" + s(in, "amount")));
        }
        if ("2".equals(type)) {
            for (JsonObject o : list("orders")) {
                JsonObject t = o.getAsJsonObject("tcps");
                if (t != null && s(t, "service_trans_id").equals(s(tr, "service_trans_id")) && i(t, "status") != CANCELLED) {
                    return r(1, "有在途配送订单，暂不能退款", null);
                }
            }
            if (i(tr, "balance") <= 0) return r(1, "余额为0，无需退款", null);
            put(d, "refund_amount", tr.get("balance"));
            tr.addProperty("balance", 0);
            return r(200, "退款已受理", d);
        }
        JsonObject o = find("orders", "id", s(in, "orderId"));
        if (o == null || i(o, "parent_id") != 0 || !"1".equals(s(o, "callback_status"))) return r(1, "配送订单不存在", null);
        JsonObject t = o.getAsJsonObject("tcps");
        boolean active = t != null && i(t, "status") != CANCELLED;
        // Fee and arrival time come from the rates in shop.json, not from a courier. For a
        // distance of 2300 m, the fee is base_fee + 3 × km_fee, because each started kilometre
        // counts. eta is now plus 15 + 2300/250 = 15 + 9 = 24 minutes, since i truncates.
        long fee = i(tr, "base_fee") + i(tr, "km_fee") * (long) Math.ceil(d(o, "distance") / 1000);
        long now = System.currentTimeMillis(), eta = now + 60000L * (15 + i(o, "distance") / 250);
        put(d, "distance", o.get("distance"), "store_order_id", s(o, "id"));
        switch (type) {
            case "3":
                return r(200, "预估成功", put(d, "est_fee", fee, "expected_finished_time", eta, "promise_delivery_time", eta));
            case "4":
                if (active) return r(1, "该订单已呼叫配送", null);
                if (i(tr, "balance") < fee) return r(1, s(tr, "service_trans_name") + "余额不足，请先充值", null);
                tr.addProperty("balance", i(tr, "balance") - fee);
                JsonArray riders = tr.getAsJsonArray("riders");
                t = obj("service_trans_id", tr.get("service_trans_id"), "fee", fee, "fetch_code", String.valueOf(1000 + (int) (Math.random() * 9000)),
                        "wx_order_id", "WX" + now, "status", riders.size() > 0 ? ACCEPTED : WAITING, "expected_finish_time", eta);
                // When the courier lists any riders, the first one accepts at once. The status set
                // here changes later only through a cancel (type 5), so a call never moves on by
                // itself to pickup or delivery.
                if (riders.size() > 0) put(t, "rider", riders.get(0), "accept_time", now);
                o.add("tcps", t);
                return r(200, "已呼叫" + s(tr, "service_trans_name"), put(d, "fee", fee, "fetch_code", t.get("fetch_code"),
                        "wx_order_id", t.get("wx_order_id"), "trans_order_id", t.get("wx_order_id")));
            case "5":
                if (!active) return r(1, "该订单未呼叫配送", null);
                long deduct = i(t, "status") == ACCEPTED ? Math.min(200, i(t, "fee")) : 0;
                JsonObject owner = find(shop.getAsJsonArray("trans"), "service_trans_id", s(t, "service_trans_id"));
                owner.addProperty("balance", i(owner, "balance") + i(t, "fee") - deduct);
                put(t, "status", CANCELLED, "cancel_time", now);
                return r(200, "已取消配送", put(d, "deductfee", deduct, "order_status", CANCELLED, "wx_order_id", t.get("wx_order_id")));
            case "6":
                if (t == null) return r(1, "该订单未呼叫配送", null);
                JsonObject rider = t.has("rider") ? t.getAsJsonObject("rider") : null;
                return r(200, "ok", put(t.deepCopy(), "order_status", t.get("status"), "actualfee", t.get("fee"), "distance", o.get("distance"),
                        "store_order_id", s(o, "id"), "transporter_info", obj("transporter_name", s(rider, "name"), "transporter_phone", s(rider, "phone"))));
            default:
                return r(1, "未知操作：" + type, null);
        }
    }

    /**
     * Any path ending in clt.tflite whose name part matches a shop's merId gets plain text: the
     * names of goods whose is_delete is 1, one per line. It is not a binary TensorFlow Lite model.
     * The list is the same for every shop, and it is what the ImageClassifier stub reads as its
     * labels.
     */
    private byte[] model(String shopId) {
        if (find("shops", "merId", shopId) == null) return null;
        StringBuilder labels = new StringBuilder();
        for (JsonObject g : list("goods")) if (i(g, "is_delete") == 1) labels.append(s(g, "name")).append('\n');
        return labels.toString().getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject online(String code) {
        JsonObject o = order(code);
        return o != null && "1".equals(s(o, "callback_status")) ? o : null;
    }

    private JsonObject order(String key) {
        JsonObject o = find("orders", "id", key);
        return o != null ? o : find("orders", "order_sn", key);
    }

    private JsonObject line(JsonObject g, int num, double price, int orderId) {
        return obj("order_id", orderId, "goods_id", g.get("id"), "product_id", g.get("id"), "goods_name", g.get("name"),
                "goods_sn", g.get("goods_sn"), "goods_unit", g.get("goods_unit"), "list_pic_url", g.get("list_pic_url"),
                "gift_num", g.get("gift_num"), "unit_price", g.get("unit_price"), "market_price", g.get("unit_price"),
                "number", num, "retail_price", price);
    }

    private static void price(JsonObject o) {
        double sum = 0;
        for (JsonElement l : o.getAsJsonArray("goods")) sum += d(l.getAsJsonObject(), "number") * d(l.getAsJsonObject(), "retail_price");
        put(o, "goods_price", round(sum), "freight_price", d(o, "freight_price"), "coupon_price", d(o, "coupon_price"),
                "integral_money", d(o, "integral_money"));
        o.addProperty("actual_price", round(sum + d(o, "freight_price") - d(o, "coupon_price") - d(o, "integral_money")));
    }

    private static JsonObject r(int errno, String errmsg, Object data) {
        return obj("errno", errno, "errmsg", errmsg, "data", data);
    }

    /** Sets key/value pairs (values: JsonElement, String, Number, Boolean or null) and returns o. */
    private static JsonObject put(JsonObject o, Object... kv) {
        for (int k = 0; k < kv.length; k += 2) {
            o.add((String) kv[k], kv[k + 1] instanceof JsonElement ? (JsonElement) kv[k + 1] : GSON.toJsonTree(kv[k + 1]));
        }
        return o;
    }

    private static JsonObject obj(Object... kv) {
        return put(new JsonObject(), kv);
    }

    private List<JsonObject> list(String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray(name)) out.add(e.getAsJsonObject());
        return out;
    }

    private JsonObject find(String name, String key, String value) {
        return find(db.getAsJsonArray(name), key, value);
    }

    /** The first object whose key equals value (numbers compare by value, e.g. "0002" = 2). */
    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v == null || v.isJsonNull() || value == null) continue;
            try {
                if (v.getAsJsonPrimitive().isNumber() ? Double.parseDouble(value) == v.getAsDouble() : v.getAsString().equals(value)) {
                    return e.getAsJsonObject();
                }
            } catch (NumberFormatException notANumber) {
                // so not this id
            }
        }
        return null;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double d(JsonObject o, String key) {
        String v = s(o, key);
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    private static int i(JsonObject o, String key) {
        return (int) d(o, key);
    }

    private static void add(JsonObject o, String key, double value) {
        o.addProperty(key, round(d(o, key) + value));
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String time(JsonObject o, String key) {
        long ms = (long) d(o, key);
        return ms == 0 ? "" : LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(STAMP);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        try {
            for (String part : raw == null ? new String[0] : raw.split("&")) {
                int eq = part.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
