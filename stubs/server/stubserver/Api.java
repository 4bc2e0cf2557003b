package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The endpoints and the data of the stand-in for the app's backend API (see ApiServer). The rows
 * come from seed.json; what users do (sessions, accounts, favourites, orders, topics, comments,
 * questions, answers, messages, verify codes, uploaded pictures) is kept here in memory. Every
 * reply is computed from the request and that data.
 */
final class Api {
    static final int BAD = 201, LOGIN = 202, MISSING = 203, DENIED = 204, REFUSED = 205, TAKEN = 206,
            WRONG = 207;
    static final String NO_PEAK_BEGIN = "1900-01-01", NO_PEAK_END = "3000-01-01";
    /** Hotels and restaurants further than this from the point asked about are not "nearby". */
    static final double NEARBY_METRES = 50000;

    interface Handler {
        Object call(Req r) throws Exception;
    }

    /** A failure reply: status != 200, msg, result {"msg": msg}, plus any extra top-level keys. */
    static final class Fail extends RuntimeException {
        final int status;
        final JsonObject top;

        Fail(int status, String msg) {
            this(status, msg, new JsonObject());
        }

        Fail(int status, String msg, JsonObject top) {
            super(msg);
            this.status = status;
            this.top = top;
        }
    }

    /** A success reply whose envelope carries extra top-level keys (paging). */
    static final class Out {
        final JsonElement result;
        final JsonObject top = new JsonObject();

        Out(JsonElement result) {
            this.result = result;
        }
    }

    static final class Upload {
        final byte[] data;
        final String type;

        Upload(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    /** A request's parameters (query string and body merged) and uploaded files. */
    static final class Req {
        final Map<String, String> p = new HashMap<String, String>();
        final Map<String, Upload> files = new HashMap<String, Upload>();

        String str(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        boolean has(String k) {
            return !str(k).isEmpty();
        }

        long lng(String k, long def) {
            return has(k) ? Long.parseLong(str(k)) : def;
        }

        int num(String k, int def) {
            return has(k) ? Integer.parseInt(str(k)) : def;
        }

        double dbl(String k) {
            return has(k) ? Double.parseDouble(str(k)) : Double.NaN;
        }

        boolean hasLoc() {
            return has("lat") && has("lng");
        }

        int page() {
            return Math.max(1, num("page", 1));
        }

        int size() {
            int s = num("pagesize", 10);
            return s > 0 ? s : 10;
        }
    }

    static final class Session {
        final String id;
        Long uid;
        String codePhone, code, pushToken;

        Session(String id) {
            this.id = id;
        }
    }

    final String base;
    final Map<String, Handler> routes = new HashMap<String, Handler>();
    final JsonObject seed;
    final Map<Long, JsonObject> provinces = new LinkedHashMap<Long, JsonObject>(),
            cities = new LinkedHashMap<Long, JsonObject>(), sights = new LinkedHashMap<Long, JsonObject>(),
            hotels = new LinkedHashMap<Long, JsonObject>(), restaurants = new LinkedHashMap<Long, JsonObject>(),
            users = new LinkedHashMap<Long, JsonObject>(), groups = new LinkedHashMap<Long, JsonObject>();
    final Map<String, String> themes = new LinkedHashMap<String, String>();
    final List<JsonObject> topics = new ArrayList<JsonObject>(), comments = new ArrayList<JsonObject>(),
            faqs = new ArrayList<JsonObject>(), answers = new ArrayList<JsonObject>(),
            messages = new ArrayList<JsonObject>(), orders = new ArrayList<JsonObject>(),
            hotelOrders = new ArrayList<JsonObject>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<Long, List<Long>> favSights = new HashMap<Long, List<Long>>(), favStores = new HashMap<Long, List<Long>>();
    final Map<String, Upload> uploads = new HashMap<String, Upload>();
    final Random random = new Random();
    long nextId = 100000, orderSeq = 0;

    Api(String base, JsonObject seed) {
        this.base = base;
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("provinces")) provinces.put(l(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("cities")) cities.put(l(e, "city_id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("themes")) themes.put(s(e, "themeId"), s(e, "themeName"));
        for (JsonElement e : seed.getAsJsonArray("sights")) sights.put(l(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("hotels")) hotels.put(l(e, "hotelId"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("restaurants")) restaurants.put(l(e, "restaurant_id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("users")) users.put(l(e, "id"), e.getAsJsonObject().deepCopy());
        for (JsonElement c : seed.getAsJsonArray("categories"))
            for (JsonElement g : c.getAsJsonObject().getAsJsonArray("groups")) groups.put(l(g, "group_id"), g.getAsJsonObject());
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("topics")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.addProperty("post", now - l(t, "ago") * 60000);
            t.addProperty("last", l(t, "post"));
            t.addProperty("stick", t.has("stick_ago") && !t.get("stick_ago").isJsonNull() ? now - l(t, "stick_ago") * 60000 : 0);
            topics.add(t);
        }
        // Seed comments and answers go through the same steps as new ones, so floors, quoted
        // comments, the topics' last activity and the mailbox messages follow from them.
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            addComment(topic(l(c, "topic_id")), l(c, "user_id"), s(c, "content"), image(c), l(c, "reply_comment_id"),
                    now - l(c, "ago") * 60000, l(c, "comment_id"));
        }
        for (JsonElement e : seed.getAsJsonArray("faqs")) {
            JsonObject q = e.getAsJsonObject().deepCopy();
            q.addProperty("time", now - l(q, "ago") * 60000);
            faqs.add(q);
        }
        for (JsonElement e : seed.getAsJsonArray("faq_answers")) {
            JsonObject a = e.getAsJsonObject();
            addAnswer(faq(l(a, "faq_id")), l(a, "user_id"), s(a, "content"), image(a), l(a, "reply_comment_id"),
                    now - l(a, "ago") * 60000, l(a, "comment_id"));
        }
        routes();
    }

    // ---------------------------------------------------------------- endpoints

    void on(String path, Handler h) {
        routes.put(norm(path), h);
    }

    static String norm(String path) {
        int a = 0, b = path.length();
        while (a < b && path.charAt(a) == '/') a++;
        while (b > a && path.charAt(b - 1) == '/') b--;
        return path.substring(a, b);
    }

    void routes() {
        // ---- base
        on("/other/common/config/", r -> {
            Session s = sessions.get(r.str("session_id"));
            if (s == null) s = newSession();
            return o("session_id", s.id, "login", s.uid != null ? 1 : 0,
                    "tcimage_url_base", base + "/img/", "hotelimage_url_base", base + "/img");
        });
        on("/user/common/bind_push", r -> {
            Session s = session(r);
            s.pushToken = r.str("token");
            return o("session_id", s.id);
        });
        on("/district/list/allcity/", r -> {
            JsonArray hot = new JsonArray();
            TreeMap<String, JsonArray> byLetter = new TreeMap<String, JsonArray>();
            for (JsonObject c : cities.values()) {
                if (c.get("hot").getAsBoolean()) hot.add(cityOut(c));
                if (!byLetter.containsKey(s(c, "letter"))) byLetter.put(s(c, "letter"), new JsonArray());
                byLetter.get(s(c, "letter")).add(cityOut(c));
            }
            JsonArray out = new JsonArray();
            out.add(o("begin_key", "hot", "city_list", hot));
            for (Map.Entry<String, JsonArray> e : byLetter.entrySet()) out.add(o("begin_key", e.getKey(), "city_list", e.getValue()));
            return out;
        });
        on("/district/list/province/", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject p : provinces.values()) out.add(o("id", l(p, "id"), "name", s(p, "name")));
            return out;
        });
        Handler locate = r -> {
            JsonObject c = r.hasLoc() ? nearestCity(r.dbl("lat"), r.dbl("lng")) : cities.get(l(seed, "ip_city_id"));
            JsonObject p = provinces.get(l(c, "province_id"));
            return o("provinceId", l(p, "id"), "cityId", l(c, "city_id"), "provinceName", s(p, "name"), "cityName", s(c, "city_name"));
        };
        on("/other/common/location/", locate);
        on("other/common/ip_location/", locate);

        // ---- user
        on("/user/common/register", r -> {
            String phone = r.str("phone"), pw = r.str("passwd");
            if (phone.isEmpty() || pw.isEmpty()) throw new Fail(BAD, "请填写手机号和密码");
            if (userByPhone(phone) != null) throw new Fail(TAKEN, "该手机号已注册");
            JsonObject u = o("id", nextId++, "phone", phone, "passwd", pw, "name", "",
                    "nickname", "用户" + phone.substring(Math.max(0, phone.length() - 4)), "avatar_url", "", "notify_power", 1);
            users.put(l(u, "id"), u);
            Session s = session(r);
            s.uid = l(u, "id");
            return o("session_id", s.id);
        });
        on("/user/common/simple_login", r -> {
            JsonObject u = userByPhone(r.str("phone"));
            if (u == null || !s(u, "passwd").equals(r.str("passwd"))) throw new Fail(WRONG, "手机号或密码错误");
            return login(r, u);
        });
        on("/user/common/auth_login", r -> {
            String openid = r.str("openid");
            if (openid.isEmpty()) throw new Fail(BAD, "授权失败");
            JsonObject u = null;
            for (JsonObject x : users.values())
                if (openid.equals(s(x, "openid")) && r.str("auth_type").equals(s(x, "auth_type"))) u = x;
            if (u == null) {
                u = o("id", nextId++, "phone", "", "passwd", "", "name", "",
                        "nickname", "微博用户" + openid.substring(Math.max(0, openid.length() - 4)), "avatar_url", "",
                        "notify_power", 2, "auth_type", r.str("auth_type"), "openid", openid);
                users.put(l(u, "id"), u);
            }
            u.addProperty("token", r.str("token"));
            return login(r, u);
        });
        on("/user/common/logout", r -> {
            user(r);
            sessions.get(r.str("session_id")).uid = null;
            return new JsonObject();
        });
        on("/user/common/update", r -> {
            JsonObject u = user(r);
            String phone = r.str("phone");
            if (!phone.isEmpty()) {
                JsonObject other = userByPhone(phone);
                if (other != null && other != u) throw new Fail(TAKEN, "该手机号已被其他账号使用");
                u.addProperty("phone", phone);
            }
            if (r.p.containsKey("nick_name")) u.addProperty("nickname", r.str("nick_name"));
            if (r.p.containsKey("name")) u.addProperty("name", r.str("name"));
            if (r.has("notify_power")) u.addProperty("notify_power", r.num("notify_power", 2));
            Upload avatar = r.files.get("avatar");
            if (avatar != null && avatar.data.length > 0) u.addProperty("avatar_url", keep(avatar));
            return o("avatar_url", s(u, "avatar_url"));
        });
        on("/user/common/send_verify_msg_to_phone", r -> {
            String phone = r.str("phone");
            if (phone.isEmpty()) throw new Fail(BAD, "请填写手机号");
            Session s = session(r);
            s.codePhone = phone;
            s.code = String.format("%06d", random.nextInt(1000000));
            System.out.println("[SMS to " + phone + "] 验证码 " + s.code);
            return o("session_id", s.id, "phone", phone);
        });
        on("/user/common/reset_password", r -> {
            Session s = sessions.get(r.str("session_id"));
            if (s == null || s.code == null || !s.code.equals(r.str("phone_verify_code"))) throw new Fail(WRONG, "验证码错误");
            if (r.str("new_password").isEmpty()) throw new Fail(BAD, "请填写新密码");
            JsonObject u = userByPhone(s.codePhone);
            if (u == null) throw new Fail(MISSING, "该手机号未注册");
            u.addProperty("passwd", r.str("new_password"));
            s.code = null;
            return o("phone", s(u, "phone"));
        });

        // ---- sights
        on("/operate/new_banner/index", r -> seed.getAsJsonArray("sight_banners"));
        on("/theme/list/city/", r -> {
            JsonObject c = r.has("city_id") && r.lng("city_id", -1) > 0 ? cities.get(r.lng("city_id", -1))
                    : r.hasLoc() ? nearestCity(r.dbl("lat"), r.dbl("lng")) : null;
            JsonArray out = new JsonArray();
            if (c == null) return out;
            TreeMap<String, String> ts = new TreeMap<String, String>();
            for (JsonObject s : sights.values()) if (l(s, "city_id") == l(c, "city_id")) ts.put(s(s, "themeId"), themes.get(s(s, "themeId")));
            for (Map.Entry<String, String> t : ts.entrySet())
                out.add(o("themeId", t.getKey(), "themeName", t.getValue(), "cityName", s(c, "city_name"),
                        "provinceName", s(provinces.get(l(c, "province_id")), "name")));
            return out;
        });
        on("/sight/list/search_keyword/", r -> {
            List<JsonObject> rows = sightRows(r);
            String kw = r.str("keyword");
            String[] fields = (r.has("search_fields") ? r.str("search_fields") : "name").split(",");
            if (!kw.isEmpty()) {
                List<JsonObject> hit = new ArrayList<JsonObject>();
                for (JsonObject s : rows)
                    for (String f : fields) if (s.has(f.trim()) && s(s, f.trim()).contains(kw)) { hit.add(s); break; }
                rows = hit;
            }
            if (r.num("sort_type", 0) == 1 && r.hasLoc()) sortByDouble(rows, "distance", false);
            return page(rows, r);
        });
        on("/sight/list/suggest/", r -> {
            String kw = r.str("keyword");
            List<JsonObject> starts = new ArrayList<JsonObject>(), contains = new ArrayList<JsonObject>();
            if (!kw.isEmpty())
                for (JsonObject s : sightRows(r)) {
                    if (s(s, "name").startsWith(kw)) starts.add(s);
                    else if (s(s, "name").contains(kw)) contains.add(s);
                }
            starts.addAll(contains);
            return page(starts, r);
        });
        on("/sight/list/nearby/", r -> {
            if (!r.hasLoc()) throw new Fail(BAD, "缺少位置");
            List<JsonObject> rows = sightRows(r);
            sortByDouble(rows, "distance", false);
            return page(rows, r);
        });
        on("/sight/list/city_theme/", r -> {
            long city = r.lng("city_id", -1);
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject s : sightRows(r))
                if (s(s, "themeId").equals(r.str("theme_id")) && (city <= 0 || cityOf(s) == city)) rows.add(s);
            if (r.hasLoc()) sortByDouble(rows, "distance", false);
            return page(rows, r);
        });
        on("/sight/list/province_hot/", r -> {
            long prov = r.lng("province_id", 0);
            if (prov <= 0 && r.hasLoc()) prov = l(nearestCity(r.dbl("lat"), r.dbl("lng")), "province_id");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject s : sightRows(r)) if (l(cities.get(cityOf(s)), "province_id") == prov) rows.add(s);
            sortByDouble(rows, "viewCount", true);
            return page(rows, r);
        });
        on("/sight/list/ticket/", r -> {
            JsonObject s = sight(r.lng("sight_id", 0));
            JsonArray ps = new JsonArray();
            for (JsonElement p : s.getAsJsonArray("policies")) ps.add(policyOut(p.getAsJsonObject()));
            return o("scenery", o("sceneryId", l(s, "id"), "ahead", s.get("ahead"), "policy", o("p", ps)));
        });
        on("/sight/common/detail_info/", r -> {
            JsonObject s = sight(r.lng("sight_id", 0));
            JsonArray notices = new JsonArray(), images = new JsonArray();
            List<String> names = new ArrayList<String>();
            JsonObject notice = (s.has("notice") ? s : seed).getAsJsonObject("notice");
            // One notice a ticket type: the sight's, with that ticket's pick-up (gMode) as 取票地点.
            for (JsonElement p : s.getAsJsonArray("policies")) {
                if (names.contains(s(p, "ticketName"))) continue;
                names.add(s(p, "ticketName"));
                JsonObject info = notice.deepCopy();
                info.addProperty("ticket_address", s(p, "gMode"));
                notices.add(o("nType", String.valueOf(names.size()), "nTypeName", s(p, "ticketName"), "nInfo", o("info", info)));
            }
            if (names.isEmpty()) notices.add(o("nType", "1", "nTypeName", "游览须知", "nInfo", o("info", notice)));
            for (int k = 1; k <= i(s, "images"); k++) images.add(o("imagePath", "sight_" + l(s, "id") + "_" + k + ".jpg"));
            return o("sceneryId", l(s, "id"), "sceneryName", s(s, "name"), "address", s(s, "address"),
                    "trafficInfo", s(s, "trafficInfo"), "themeName", themes.get(s(s, "themeId")), "buyNotice", notices,
                    "imageList", images, "fav_status", favStatus(favSights, userOrNull(r), l(s, "id")));
        });
        on("/sight/common/fav_status/", r -> {
            JsonObject s = sight(r.lng("sight_id", 0));
            return o("sight_id", l(s, "id"), "fav_status", favStatus(favSights, user(r), l(s, "id")));
        });
        on("/user/favorite/sight", r -> {
            JsonObject s = sight(r.lng("sight_id", 0));
            return o("sight_id", l(s, "id"), "fav_status", fav(favSights, user(r), l(s, "id"), r.str("fav")));
        });
        on("/sight/list/favorite", r -> {
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (long id : favList(favSights, user(r))) rows.add(sightOut(sights.get(id), Double.NaN, Double.NaN));
            return page(rows, r);
        });

        // ---- sight orders
        on("/order/sight/submit", r -> {
            JsonObject s = sight(r.lng("scenery_id", 0));
            JsonObject p = null;
            for (JsonElement e : s.getAsJsonArray("policies")) if (s(e, "policyId").equals(r.str("policy_id"))) p = e.getAsJsonObject();
            if (p == null) throw refuse("没有找到该门票");
            checkTravel(s, p, r.str("travel_date"), r.num("tickets", 0));
            if (r.str("b_man").isEmpty() || r.str("b_mobile").isEmpty()) throw refuse("请填写取票人姓名和手机号");
            int tickets = r.num("tickets", 0);
            String serial = serial("S");
            JsonObject order = o("serial_id", serial, "scenery_id", l(s, "id"), "scenery_name", s(s, "name"),
                    "policy_id", s(p, "policyId"), "policy_name", s(p, "policyName"), "travel_date", r.str("travel_date"),
                    "tickets", tickets, "ticket_price", s(p, "tcPrice"),
                    "price", new BigDecimal(s(p, "tcPrice")).multiply(new BigDecimal(tickets)).stripTrailingZeros().toPlainString(),
                    "create_time", fmt(System.currentTimeMillis()), "pay_mode", i(p, "pMode"), "orderStatus", 1,
                    "currentPayStatus", i(p, "pMode") == 1 ? 1 : 0, "b_man", r.str("b_man"), "b_mobile", r.str("b_mobile"),
                    "other_guest", r.has("other_guest") ? JsonParser.parseString(r.str("other_guest")) : new JsonArray(),
                    "owner", owner(r));
            orders.add(order);
            JsonObject res = o("serial_id", serial);
            if (i(p, "pMode") == 1) res.addProperty("alipay_url", payUrl(serial));
            return res;
        });
        on("/order/list/sight/", r -> {
            List<JsonObject> rows = new ArrayList<JsonObject>();
            String owner = owner(r);
            for (int k = orders.size() - 1; k >= 0; k--) if (s(orders.get(k), "owner").equals(owner)) rows.add(orderOut(orders.get(k), false));
            return page(rows, r);
        });
        on("/order/sight/detail/", r -> orderOut(order(r), true));
        on("/order/sight/cancel", r -> {
            JsonObject order = order(r);
            if (i(order, "orderStatus") == 2) throw new Fail(BAD, "订单已取消");
            order.addProperty("orderStatus", 2);
            return orderOut(order, true);
        });
        on("/order/sight/alipay_url/", r -> {
            JsonObject order = order(r);
            if (!payable(order)) throw new Fail(BAD, "该订单无需在线支付");
            return o("serial_id", s(order, "serial_id"), "alipay_url", payUrl(s(order, "serial_id")));
        });

        // ---- restaurants
        on("/restaurant/list/nearby/", r -> {
            if (!r.hasLoc()) throw new Fail(BAD, "缺少位置");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject x : restaurants.values()) {
                JsonObject row = restaurantOut(x, r.dbl("lat"), r.dbl("lng"));
                if (d(row, "distance") <= NEARBY_METRES) rows.add(row);
            }
            sortByDouble(rows, "distance", false);
            return page(rows, r);
        });
        on("/restaurant/common/detail/", r -> {
            JsonObject x = restaurant(r);
            return o("restaurant_id", l(x, "restaurant_id"), "name", s(x, "name"), "category", s(x, "category"),
                    "food_image", s(x, "image"), "lat", d(x, "lat"), "lng", d(x, "lng"),
                    "food_count", x.getAsJsonArray("dishes").size(), "star", Double.parseDouble(s(x, "star")),
                    "address", s(x, "address"), "price", i(x, "price"), "image", s(x, "image"), "phone", s(x, "phone"),
                    "fav_status", favStatus(favStores, userOrNull(r), l(x, "restaurant_id")));
        });
        on("/restaurant/list/food/", r -> {
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonElement e : restaurant(r).getAsJsonArray("dishes")) rows.add(e.getAsJsonObject());
            return page(rows, r);
        });
        on("/restaurant/common/fav_status/", r -> {
            JsonObject x = restaurant(r);
            return o("restaurant_id", l(x, "restaurant_id"), "fav_status", favStatus(favStores, user(r), l(x, "restaurant_id")));
        });
        on("/user/favorite/restaurant", r -> {
            JsonObject x = restaurant(r);
            return o("restaurant_id", l(x, "restaurant_id"), "fav_status", fav(favStores, user(r), l(x, "restaurant_id"), r.str("fav")));
        });
        on("/restaurant/list/favorite/", r -> {
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (long id : favList(favStores, user(r))) rows.add(restaurantOut(restaurants.get(id), r.dbl("lat"), r.dbl("lng")));
            if (r.hasLoc()) sortByDouble(rows, "distance", false);
            return page(rows, r);
        });

        // ---- hotels
        on("/hotel/list/nearby/", r -> {
            JsonObject s = sight(r.lng("sight_id", 0));
            return page(nearbyHotels(d(s, "lat"), d(s, "lon")), r);
        });
        on("/hotel/list/by_coord/", r -> {
            if (!r.hasLoc()) throw new Fail(BAD, "缺少位置");
            return page(nearbyHotels(r.dbl("lat"), r.dbl("lng")), r);
        });
        on("/hotel/common/detail/", r -> {
            JsonObject h = hotel(r.lng("id", 0));
            int total = 0, good = 0, mid = 0, bad = 0;
            for (JsonElement c : seed.getAsJsonArray("hotel_comments"))
                if (l(c, "hotel_id") == l(h, "hotelId")) {
                    total++;
                    if (i(c, "overallRating") == 1) good++;
                    else if (i(c, "overallRating") == 2) mid++;
                    else bad++;
                }
            return o("hotelId", s(h, "hotelId"), "hotelName", s(h, "hotelName"), "street", s(h, "street"),
                    "address", s(h, "address"), "image_list", h.get("image_list"),
                    "commentCount", o("commentTotal", "" + total, "commentGood", "" + good, "commentMid", "" + mid, "commentBad", "" + bad));
        });
        on("/hotel/common/room_info/", r -> {
            JsonObject h = hotel(r.lng("hotel_id", 0));
            List<Calendar> nights = nights(r.str("come_date"), r.str("leave_date"));
            JsonArray out = new JsonArray();
            for (JsonElement room : h.getAsJsonArray("rooms")) out.add(roomOut(room.getAsJsonObject(), nights));
            return out;
        });
        on("/hotel/common/comment/", r -> {
            long id = l(hotel(r.lng("hotel_id", 0)), "hotelId");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            long now = System.currentTimeMillis();
            for (JsonElement c : seed.getAsJsonArray("hotel_comments"))
                if (l(c, "hotel_id") == id)
                    rows.add(o("createDate", fmt(now - l(c, "ago") * 60000), "content", s(c, "content"),
                            "overallRating", s(c, "overallRating")));
            return page(rows, r);
        });
        on("/hotel/list/cards", r -> seed.getAsJsonArray("banks"));
        on("/order/hotel/submit", r -> {
            JsonObject h = hotel(r.lng("hotel_id", 0)), room = null;
            for (JsonElement e : h.getAsJsonArray("rooms"))
                if (s(e, "roomTypeId").equals(r.str("room_type_id")) && s(e, "policyId").equals(r.str("policy_id"))) room = e.getAsJsonObject();
            if (room == null) throw new Fail(MISSING, "没有找到该房型");
            List<Calendar> nights = nights(r.str("come_date"), r.str("leave_date"));
            if (nights.get(0).before(today())) throw new Fail(BAD, "入住日期不能早于今天");
            JsonObject info = roomOut(room, nights);
            JsonObject ppi = info.getAsJsonObject("price_policy_info");
            if (i(ppi.getAsJsonObject("continuous"), "continuousDays") > nights.size())
                throw new Fail(BAD, "该房型需连住" + s(ppi.getAsJsonObject("continuous"), "continuousDays") + "晚起订");
            if (i(ppi, "roomStatusTotal") > 0) throw new Fail(BAD, "所选日期该房型已满房");
            int rooms = r.num("rooms", 1);
            if (rooms < 1) throw new Fail(BAD, "请选择房间数");
            if (r.str("guest_name").isEmpty() || r.str("contact_phone").isEmpty()) throw new Fail(BAD, "请填写入住人和联系电话");
            boolean guarantee = needGuarantee(room, nights.get(0), rooms);
            if (guarantee && (r.str("bank").isEmpty() || r.str("card_no").isEmpty() || r.str("card_holder").isEmpty()))
                throw new Fail(BAD, "该房型需要信用卡担保，请填写银行、卡号和持卡人");
            String serial = serial("H");
            hotelOrders.add(o("serial_id", serial, "status", 1, "create_date", fmt(System.currentTimeMillis()),
                    "price", String.valueOf(i(info, "order_price") * rooms), "arrive_date", r.str("come_date"),
                    "leave_date", r.str("leave_date"), "hotel_id", s(h, "hotelId"), "hotel_name", s(h, "hotelName"),
                    "room_type_id", s(room, "roomTypeId"), "room_name", s(room, "roomName"), "policy_id", s(room, "policyId"),
                    "rooms", rooms, "guest_name", r.str("guest_name"), "contact_phone", r.str("contact_phone"),
                    "guarantee", guarantee ? 1 : 0, "bank", guarantee ? r.str("bank") : "", "owner", owner(r)));
            return o("serial_id", serial);
        });
        on("/order/list/hotel/", r -> {
            List<JsonObject> rows = new ArrayList<JsonObject>();
            String owner = owner(r);
            for (int k = hotelOrders.size() - 1; k >= 0; k--) {
                JsonObject x = hotelOrders.get(k);
                if (s(x, "owner").equals(owner))
                    rows.add(o("serial_id", s(x, "serial_id"), "status", i(x, "status"), "create_date", s(x, "create_date"),
                            "price", s(x, "price"), "arrive_date", s(x, "arrive_date"), "hotel_name", s(x, "hotel_name")));
            }
            return page(rows, r);
        });
        on("/order/hotel/detail/", r -> strip(hotelOrder(r)));
        on("/order/hotel/cancel", r -> {
            JsonObject x = hotelOrder(r);
            if (i(x, "status") == 2) throw new Fail(BAD, "订单已取消");
            x.addProperty("status", 2);
            return strip(x);
        });

        // ---- forum
        on("/baade/group/banner/list/", r -> seed.getAsJsonArray("forum_banners"));
        on("/baade/group/category/list/", r -> seed.getAsJsonArray("categories"));
        on("/baade/group/topic/list/", r -> {
            long gid = r.lng("group_id", 2);
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject t : topics) if (l(t, "group_id") == gid) rows.add(t);
            Collections.sort(rows, new Comparator<JsonObject>() {
                public int compare(JsonObject a, JsonObject b) {
                    if (pinned(a) != pinned(b)) return pinned(a) ? -1 : 1;
                    String k = pinned(a) ? "stick" : "last";
                    return Long.compare(l(b, k), l(a, k));
                }
            });
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject t : rows) out.add(topicOut(t));
            return page(out, r);
        });
        on("/baade/group/topic/detail/", r -> {
            JsonObject t = topic(r.lng("topic_id", 0));
            Out first = page(topicComments(t, r.num("show_type", 1)), 1, 10);
            return o("detail", topicOut(t), "comment_list", first.result);
        });
        on("/baade/group/comment/list/", r -> page(topicComments(topic(r.lng("topic_id", 0)), r.num("show_type", 1)), r.page(), r.size()));
        on("/baade/group/comment/add", r -> {
            JsonObject u = user(r);
            JsonArray img = r.files.containsKey("image") ? keepImage(r.files.get("image")) : null;
            if (r.str("content").isEmpty() && img == null) throw new Fail(BAD, "请输入回复内容");
            JsonObject c = addComment(topic(r.lng("topic_id", 0)), l(u, "id"), r.str("content"), img,
                    r.lng("reply_comment_id", 0), System.currentTimeMillis(), nextId++);
            return o("comment_id", l(c, "comment_id"), "user_floor", i(c, "floor"));
        });
        on("/baade/group/topic/add", r -> {
            JsonObject u = user(r);
            long gid = r.lng("group_id", 2);
            if (!groups.containsKey(gid)) throw new Fail(MISSING, "小组不存在");
            if (r.str("title").isEmpty()) throw new Fail(BAD, "请输入标题");
            JsonArray images = new JsonArray();
            for (int k = 0; k < 5; k++) if (r.files.containsKey("temp_" + k)) images.add(keepImage(r.files.get("temp_" + k)));
            long now = System.currentTimeMillis();
            JsonObject t = o("topic_id", nextId++, "group_id", gid, "user_id", l(u, "id"), "title", r.str("title"),
                    "content", r.str("content"), "status", "0", "images", images, "site_url", "", "post", now, "last", now, "stick", 0);
            topics.add(t);
            return o("topic_id", l(t, "topic_id"), "group_id", gid);
        });
        on("/baade/group/topic/delete", r -> {
            JsonObject u = user(r);
            if (r.lng("faq_id", 0) > 0) {
                JsonObject q = faq(r.lng("faq_id", 0));
                if (l(q, "user_id") != l(u, "id")) throw new Fail(DENIED, "只能删除自己的提问");
                faqs.remove(q);
                removeWhere(answers, "faq_id", l(q, "faq_id"));
                return o("faq_id", l(q, "faq_id"));
            }
            JsonObject t = topic(r.lng("topic_id", 0));
            if (l(t, "user_id") != l(u, "id")) throw new Fail(DENIED, "只能删除自己的帖子");
            topics.remove(t);
            removeWhere(comments, "topic_id", l(t, "topic_id"));
            return o("topic_id", l(t, "topic_id"));
        });
        on("/baade/group/message/list/", r -> {
            long uid = l(user(r), "id");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject m : messages) if (l(m, "to") == uid) rows.add(m);
            sortByDouble(rows, "time", true);
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject m : rows) {
                JsonObject x = strip(m);
                x.remove("from");
                x.remove("time");
                x.add("user_info", userInfo(l(m, "from")));
                x.addProperty("create_time", fmt(l(m, "time")));
                out.add(x);
            }
            return page(out, r);
        });

        // ---- FAQ
        on("/faq/topic/list/", r -> {
            long sid = l(sight(r.lng("scenery_id", 0)), "id");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject q : faqs) if (l(q, "scenery_id") == sid) rows.add(q);
            sortByDouble(rows, "time", true);
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject q : rows) out.add(askOut(q));
            return page(out, r);
        });
        on("/faq/topic/add", r -> {
            JsonObject u = user(r);
            JsonObject s = sight(r.lng("scenery_id", 0));
            if (r.str("title").isEmpty()) throw new Fail(BAD, "请输入问题");
            JsonObject q = o("faq_id", nextId++, "scenery_id", l(s, "id"), "user_id", l(u, "id"), "title", r.str("title"),
                    "content", r.str("content"), "time", System.currentTimeMillis());
            faqs.add(q);
            return o("faq_id", l(q, "faq_id"));
        });
        on("/faq/topic/detail/", r -> {
            JsonObject q = faq(r.lng("faq_id", 0));
            return o("detail", askOut(q), "comment_list", page(faqAnswers(q), 1, 10).result);
        });
        on("/faq/comment/list/", r -> page(faqAnswers(faq(r.lng("faq_id", 0))), r.page(), r.size()));
        on("/faq/comment/add", r -> {
            JsonObject u = user(r);
            JsonArray img = r.files.containsKey("image") ? keepImage(r.files.get("image")) : null;
            if (r.str("content").isEmpty() && img == null) throw new Fail(BAD, "请输入回复内容");
            JsonObject a = addAnswer(faq(r.lng("faq_id", 0)), l(u, "id"), r.str("content"), img,
                    r.lng("reply_comment_id", 0), System.currentTimeMillis(), nextId++);
            return o("comment_id", l(a, "comment_id"), "user_floor", i(a, "floor"));
        });
    }

    // ---------------------------------------------------------------- users and sessions

    Session newSession() {
        Session s = new Session(UUID.randomUUID().toString().replace("-", ""));
        sessions.put(s.id, s);
        return s;
    }

    /** The request's session; an unknown id is taken on as a new anonymous session. */
    Session session(Req r) {
        String id = r.str("session_id");
        if (id.isEmpty()) return newSession();
        Session s = sessions.get(id);
        if (s == null) sessions.put(id, s = new Session(id));
        return s;
    }

    JsonObject userOrNull(Req r) {
        Session s = sessions.get(r.str("session_id"));
        return s == null || s.uid == null ? null : users.get(s.uid);
    }

    JsonObject user(Req r) {
        JsonObject u = userOrNull(r);
        if (u == null) throw new Fail(LOGIN, "请先登录");
        return u;
    }

    /** Whose an order is: the logged-in user's, else the request's session's (a guest order). */
    String owner(Req r) {
        JsonObject u = userOrNull(r);
        return u != null ? "user " + l(u, "id") : "session " + session(r).id;
    }

    JsonObject userByPhone(String phone) {
        if (phone == null || phone.isEmpty()) return null;
        for (JsonObject u : users.values()) if (phone.equals(s(u, "phone"))) return u;
        return null;
    }

    JsonObject login(Req r, JsonObject u) {
        Session s = session(r);
        s.uid = l(u, "id");
        return o("session_id", s.id, "id", l(u, "id"), "name", s(u, "name"), "phone", s(u, "phone"),
                "notify_power", i(u, "notify_power"), "avatarUrl", s(u, "avatar_url"), "avatar_url", s(u, "avatar_url"),
                "nickname", s(u, "nickname"));
    }

    JsonObject userInfo(long uid) {
        JsonObject u = users.get(uid);
        String name = !s(u, "nickname").isEmpty() ? s(u, "nickname") : !s(u, "name").isEmpty() ? s(u, "name") : "用户" + uid;
        return o("avatar_url", s(u, "avatar_url"), "user_name", name, "user_id", String.valueOf(uid));
    }

    static int favStatus(Map<Long, List<Long>> favs, JsonObject u, long id) {
        return u != null && favList(favs, u).contains(id) ? 1 : 0;
    }

    static List<Long> favList(Map<Long, List<Long>> favs, JsonObject u) {
        if (!favs.containsKey(l(u, "id"))) favs.put(l(u, "id"), new ArrayList<Long>());
        return favs.get(l(u, "id"));
    }

    /** fav "1" puts the id at the head of the user's list (newest first), "0" takes it out. */
    static int fav(Map<Long, List<Long>> favs, JsonObject u, long id, String fav) {
        if (!"1".equals(fav) && !"0".equals(fav)) throw new Fail(BAD, "参数错误");
        List<Long> list = favList(favs, u);
        list.remove(id);
        if ("1".equals(fav)) list.add(0, id);
        return "1".equals(fav) ? 1 : 0;
    }

    // ---------------------------------------------------------------- geography and sights

    JsonObject cityOut(JsonObject c) {
        return o("city_id", l(c, "city_id"), "city_name", s(c, "city_name"), "province_id", l(c, "province_id"),
                "province_name", s(provinces.get(l(c, "province_id")), "name"));
    }

    JsonObject nearestCity(double lat, double lng) {
        JsonObject best = null;
        for (JsonObject c : cities.values())
            if (best == null || dist(lat, lng, d(c, "lat"), d(c, "lng")) < dist(lat, lng, d(best, "lat"), d(best, "lng"))) best = c;
        return best;
    }

    long cityOf(JsonObject sightRow) {
        return l(sights.get(l(sightRow, "id")), "city_id");
    }

    JsonObject sight(long id) {
        JsonObject s = sights.get(id);
        if (s == null) throw new Fail(MISSING, "景点不存在");
        return s;
    }

    List<JsonObject> sightRows(Req r) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject s : sights.values()) rows.add(sightOut(s, r.dbl("lat"), r.dbl("lng")));
        return rows;
    }

    /** A Sight row; amount/adviceAmount are the list and sale price of its first ticket policy. */
    JsonObject sightOut(JsonObject s, double lat, double lng) {
        long id = l(s, "id");
        JsonObject c = cities.get(l(s, "city_id"));
        JsonArray ps = s.getAsJsonArray("policies");
        double amount = ps.size() > 0 ? Double.parseDouble(s(ps.get(0), "price")) : 0;
        double advice = ps.size() > 0 ? Double.parseDouble(s(ps.get(0), "tcPrice")) : 0;
        String img = "sight_" + id + ".jpg";
        return o("id", id, "sceneryId", id, "name", s(s, "name"), "sceneryName", s(s, "name"), "imgPath", img,
                "provinceName", s(provinces.get(l(c, "province_id")), "name"), "cityName", s(c, "city_name"),
                "viewCount", i(s, "viewCount"), "gradeId", s(s, "gradeId"),
                "lat", d(s, "lat"), "lon", d(s, "lon"), "price", advice, "amount", amount, "adviceAmount", advice,
                "distance", Double.isNaN(lat) || Double.isNaN(lng) ? 0 : Math.round(dist(lat, lng, d(s, "lat"), d(s, "lon"))),
                "themeId", s(s, "themeId"), "themeName", themes.get(s(s, "themeId")), "scenerySummary", s(s, "summary"),
                "sceneryAddress", s(s, "address"),
                "cover", o("join_type", 2, "rel_url", img, "base_url", base + "/img/", "sight_id", id));
    }

    /** A ticket policy with its booking window and closed days as dates counted from today. */
    static JsonObject policyOut(JsonObject p) {
        JsonObject out = p.deepCopy();
        out.remove("bDay");
        out.remove("eDay");
        out.remove("closeDays");
        out.addProperty("bDate", day(plusDays(today(), i(p, "bDay"))) + " 00:00:00");
        out.addProperty("eDate", day(plusDays(today(), i(p, "eDay"))) + " 00:00:00");
        StringBuilder close = new StringBuilder();
        for (JsonElement cd : p.getAsJsonArray("closeDays")) {
            Calendar c = plusDays(today(), cd.getAsInt());
            close.append(close.length() > 0 ? "," : "").append(c.get(Calendar.MONTH) + 1).append('-').append(c.get(Calendar.DAY_OF_MONTH));
        }
        out.addProperty("closeDate", close.toString());
        return out;
    }

    static Fail refuse(String why) {
        return new Fail(REFUSED, why, o("append_info", o("rspDesc", why)));
    }

    /** The booking rules of SightDetailTicket.P as the order screen's calendar shows them. */
    static void checkTravel(JsonObject s, JsonObject p, String date, int tickets) {
        Calendar travel = parseDay(date);
        if (travel == null) throw refuse("请选择游玩日期");
        Calendar today = today();
        if (travel.before(today) || travel.before(plusDays(today, i(p, "bDay"))) || travel.after(plusDays(today, i(p, "eDay"))))
            throw refuse("所选日期不在可预订范围内");
        JsonObject ahead = s.getAsJsonObject("ahead");
        Calendar deadline = plusDays(travel, -i(ahead, "day"));
        String[] hm = s(ahead, "time").split(":");
        deadline.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        deadline.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        if (System.currentTimeMillis() > deadline.getTimeInMillis())
            throw refuse(i(ahead, "day") == 0 ? "已过当天" + s(ahead, "time") + "的预订时间，请选择其他日期"
                    : "需在游玩日期前" + i(ahead, "day") + "天" + s(ahead, "time") + "前预订，请选择其他日期");
        if (!s(p, "openDateValue").isEmpty()) {
            int type = i(p, "openDateType");
            int value = type == 1 ? travel.get(Calendar.DAY_OF_MONTH) : weekday(travel);
            boolean open = type != 1 && type != 2;
            for (String v : s(p, "openDateValue").split(",")) if (Integer.parseInt(v.trim()) == value) open = true;
            if (!open) throw refuse("所选日期不开放预订");
        }
        for (JsonElement cd : p.getAsJsonArray("closeDays"))
            if (day(plusDays(today, cd.getAsInt())).equals(day(travel))) throw refuse("所选日期为闭园日");
        int min = i(p, "minT") == 0 ? 1 : i(p, "minT");
        int max = i(p, "minT") == 0 && i(p, "maxT") == 0 ? 99 : i(p, "maxT");
        if (tickets < min || tickets > max) throw refuse("购票数量须在" + min + "-" + max + "张之间");
    }

    String serial(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + String.format("%05d", ++orderSeq);
    }

    String payUrl(String serial) {
        return base + "/alipay.com/pay/" + serial;
    }

    static boolean payable(JsonObject order) {
        return i(order, "pay_mode") == 1 && i(order, "orderStatus") == 1 && i(order, "currentPayStatus") == 1;
    }

    JsonObject order(Req r) {
        String owner = owner(r);
        for (JsonObject x : orders) if (s(x, "serial_id").equals(r.str("serial_id")) && s(x, "owner").equals(owner)) return x;
        throw new Fail(MISSING, "订单不存在");
    }

    JsonObject orderOut(JsonObject order, boolean detail) {
        JsonObject out = strip(order);
        if (detail && payable(order)) out.addProperty("alipay_url", payUrl(s(order, "serial_id")));
        return out;
    }

    /** The stand-in payment page an online order's alipay_url opens; null for an unknown order. */
    String payPage(String serial) {
        for (JsonObject x : orders)
            if (s(x, "serial_id").equals(serial))
                return "<html><head><meta charset=\"utf-8\"><title>支付</title></head><body>"
                        + "<h3>" + esc(s(x, "scenery_name")) + " " + esc(s(x, "policy_name")) + "</h3>"
                        + "<p>订单号 " + esc(serial) + "，" + i(x, "tickets") + "张，应付 " + esc(s(x, "price")) + " 元。</p>"
                        + "<p>支付服务是替代品：这里不进行支付，订单保持待支付状态。</p></body></html>";
        return null;
    }

    /** A banner's stand-in web page; null for an unknown page. */
    String page(String id) {
        JsonObject p = seed.getAsJsonObject("pages").getAsJsonObject(id);
        if (p == null) return null;
        return "<html><head><meta charset=\"utf-8\"><title>" + esc(s(p, "title")) + "</title></head><body><h3>"
                + esc(s(p, "title")) + "</h3><p>" + esc(s(p, "body")) + "</p></body></html>";
    }

    static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- restaurants and hotels

    JsonObject restaurant(Req r) {
        JsonObject x = restaurants.get(r.lng("restaurant_id", 0));
        if (x == null) throw new Fail(MISSING, "餐厅不存在");
        return x;
    }

    static JsonObject restaurantOut(JsonObject x, double lat, double lng) {
        return o("restaurant_id", l(x, "restaurant_id"), "name", s(x, "name"), "category", s(x, "category"),
                "category_id", i(x, "category_id"), "food_image", s(x, "image"), "lat", d(x, "lat"), "lng", d(x, "lng"),
                "discount", i(x, "discount"),
                "distance", Double.isNaN(lat) || Double.isNaN(lng) ? 0 : Math.round(dist(lat, lng, d(x, "lat"), d(x, "lng"))),
                "star", s(x, "star"), "address", s(x, "address"), "price", i(x, "price"), "image", s(x, "image"),
                "phone", s(x, "phone"));
    }

    JsonObject hotel(long id) {
        JsonObject h = hotels.get(id);
        if (h == null) throw new Fail(MISSING, "酒店不存在");
        return h;
    }

    List<JsonObject> nearbyHotels(double lat, double lng) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject h : hotels.values()) {
            long m = Math.round(dist(lat, lng, d(h, "lat"), d(h, "lng")));
            if (m > NEARBY_METRES) continue;
            int lowest = Integer.MAX_VALUE;
            for (JsonElement room : h.getAsJsonArray("rooms")) lowest = Math.min(lowest, i(room, "price"));
            rows.add(o("hotelId", s(h, "hotelId"), "hotelName", s(h, "hotelName"), "address", s(h, "address"),
                    "recommendLevel", s(h, "recommendLevel"), "distance", String.valueOf(m), "img", s(h, "img"),
                    "bizSectionName", s(h, "bizSectionName"), "lowestPrice", lowest, "lat", d(h, "lat"), "lng", d(h, "lng")));
        }
        sortByDouble(rows, "distance", false);
        return rows;
    }

    /** The nights of a stay: come_date up to the day before leave_date. */
    static List<Calendar> nights(String come, String leave) {
        Calendar a = parseDay(come), b = parseDay(leave);
        if (a == null || b == null) throw new Fail(BAD, "请选择入住和离店日期");
        if (!b.after(a)) throw new Fail(BAD, "离店日期须晚于入住日期");
        List<Calendar> out = new ArrayList<Calendar>();
        for (Calendar c = a; c.before(b); c = plusDays(c, 1)) out.add(c);
        return out;
    }

    /** A RoomInfo for the given nights: Friday and Saturday nights cost weekend_price. */
    static JsonObject roomOut(JsonObject room, List<Calendar> nights) {
        int total = 0;
        boolean full = false;
        for (Calendar n : nights) {
            int wd = n.get(Calendar.DAY_OF_WEEK);
            total += wd == Calendar.FRIDAY || wd == Calendar.SATURDAY ? i(room, "weekend_price") : i(room, "price");
            for (JsonElement f : room.getAsJsonArray("full_days")) if (f.getAsInt() == weekday(n)) full = true;
        }
        JsonArray policies = new JsonArray();
        for (JsonElement e : room.getAsJsonArray("policy")) {
            JsonObject q = e.getAsJsonObject(), p = new JsonObject();
            boolean peak = q.has("beginDay");
            p.addProperty("beginDate", peak ? day(plusDays(today(), i(q, "beginDay"))) : NO_PEAK_BEGIN);
            p.addProperty("endDate", peak ? day(plusDays(today(), i(q, "endDay"))) : NO_PEAK_END);
            for (String k : new String[]{"danBaoType", "overRooms", "overTime"}) p.addProperty(k, s(q, k));
            p.addProperty("description", "入住" + nights.size() + "晚，每间房费合计" + total + "元。" + s(q, "description"));
            policies.add(p);
        }
        return o("roomTypeId", s(room, "roomTypeId"), "roomName", s(room, "roomName"), "bed", s(room, "bed"),
                "adsl", s(room, "adsl"), "allowAddBed", s(room, "allowAddBed"), "area", s(room, "area"),
                "noSmoking", s(room, "noSmoking"), "floor", s(room, "floor"), "photoUrl", s(room, "photoUrl"),
                "breakfast", s(room, "policyName"), "roomBreakfast", s(room, "policyName"),
                "price_policy_info", o("policyId", s(room, "policyId"), "policyName", s(room, "policyName"),
                        "roomStatusTotal", full ? "1" : "0", "continuous", o("continuousDays", s(room, "continuousDays"))),
                "policy", policies, "avg_price", Math.round(total / (float) nights.size()), "order_price", total);
    }

    /**
     * Read as DanBao does: the type as 5 binary digits, digit 3 = always, digit 4 = on
     * condition (digit 0 = more than overRooms rooms; digits 0 and 1 both off = always). The
     * arrival time is not sent, so the over-time rule is not checked here. Peak entries apply
     * when the arrival day falls in their window.
     */
    static boolean needGuarantee(JsonObject room, Calendar come, int rooms) {
        for (JsonElement e : room.getAsJsonArray("policy")) {
            JsonObject q = e.getAsJsonObject();
            if (q.has("beginDay") && (come.before(plusDays(today(), i(q, "beginDay"))) || come.after(plusDays(today(), i(q, "endDay")))))
                continue;
            String m = String.format("%5s", Integer.toBinaryString(Integer.parseInt(s(q, "danBaoType")))).replace(' ', '0');
            if (m.charAt(3) == '1') return true;
            if (m.charAt(4) == '1' && m.charAt(0) == '1' && rooms > Integer.parseInt(s(q, "overRooms"))) return true;
            if (m.charAt(4) == '1' && m.charAt(0) == '0' && m.charAt(1) == '0') return true;
        }
        return false;
    }

    JsonObject hotelOrder(Req r) {
        String owner = owner(r);
        for (JsonObject x : hotelOrders) if (s(x, "serial_id").equals(r.str("serial_id")) && s(x, "owner").equals(owner)) return x;
        throw new Fail(MISSING, "订单不存在");
    }

    // ---------------------------------------------------------------- forum and FAQ

    JsonObject topic(long id) {
        for (JsonObject t : topics) if (l(t, "topic_id") == id) return t;
        throw new Fail(MISSING, "帖子不存在");
    }

    JsonObject faq(long id) {
        for (JsonObject q : faqs) if (l(q, "faq_id") == id) return q;
        throw new Fail(MISSING, "问题不存在");
    }

    static boolean pinned(JsonObject t) {
        return s(t, "status").equals("1") || s(t, "status").equals("3");
    }

    static JsonArray image(JsonObject seedRow) {
        JsonElement e = seedRow.get("image");
        return e == null || e.isJsonNull() ? null : e.getAsJsonArray();
    }

    JsonObject topicOut(JsonObject t) {
        int count = 0;
        for (JsonObject c : comments) if (l(c, "topic_id") == l(t, "topic_id")) count++;
        JsonArray urls = new JsonArray(), sizes = new JsonArray();
        for (JsonElement im : t.getAsJsonArray("images")) {
            JsonArray a = im.getAsJsonArray();
            urls.add(a.get(0));
            sizes.add(a.size() > 1 ? pair(a.get(1), a.get(2)) : JsonNull.INSTANCE);
        }
        return o("topic_id", l(t, "topic_id"), "group_id", l(t, "group_id"), "user_id", l(t, "user_id"),
                "user_info", userInfo(l(t, "user_id")), "post_time", fmt(l(t, "post")), "comment_time", fmt(l(t, "last")),
                "comment_number", String.valueOf(count), "title", s(t, "title"), "content", s(t, "content"),
                "status", s(t, "status"), "stick_time", l(t, "stick") > 0 ? fmt(l(t, "stick")) : "",
                "image_list", urls, "image_info_list", sizes, "site_url", s(t, "site_url"));
    }

    static JsonArray pair(JsonElement a, JsonElement b) {
        JsonArray x = new JsonArray();
        x.add(a);
        x.add(b);
        return x;
    }

    /** show_type 1: floor order; 2: only the topic author's comments; 3: newest first. */
    List<JsonObject> topicComments(JsonObject t, int showType) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject c : comments)
            if (l(c, "topic_id") == l(t, "topic_id") && (showType != 2 || l(c, "user_id") == l(t, "user_id"))) rows.add(replyOut(c));
        if (showType == 3) Collections.reverse(rows);
        return rows;
    }

    List<JsonObject> faqAnswers(JsonObject q) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject a : answers) if (l(a, "faq_id") == l(q, "faq_id")) rows.add(replyOut(a));
        return rows;
    }

    JsonObject addComment(JsonObject t, long uid, String content, JsonArray img, long replyId, long time, long id) {
        JsonObject c = reply(comments, "topic_id", l(t, "topic_id"), uid, content, img, replyId, time, id);
        t.addProperty("last", time);
        long to = replyId != 0 ? l(c, "reply_user_id") : l(t, "user_id");
        if (to != uid)
            message(to, uid, 6, c, o("topic_id", String.valueOf(l(t, "topic_id")), "group_id", String.valueOf(l(t, "group_id")),
                    "faq_id", "0", "scenery_id", "0"));
        return c;
    }

    JsonObject addAnswer(JsonObject q, long uid, String content, JsonArray img, long replyId, long time, long id) {
        JsonObject a = reply(answers, "faq_id", l(q, "faq_id"), uid, content, img, replyId, time, id);
        if (l(q, "user_id") != uid)
            message(l(q, "user_id"), uid, 15, a, o("topic_id", "0", "group_id", "0",
                    "faq_id", String.valueOf(l(q, "faq_id")), "scenery_id", String.valueOf(l(q, "scenery_id"))));
        return a;
    }

    /** A comment or answer under its parent, with the next floor and the quoted comment's details. */
    static JsonObject reply(List<JsonObject> pool, String parentKey, long parentId, long uid, String content, JsonArray img,
                            long replyId, long time, long id) {
        int floor = 1;
        JsonObject quoted = null;
        for (JsonObject c : pool)
            if (l(c, parentKey) == parentId) {
                floor = Math.max(floor, i(c, "floor") + 1);
                if (l(c, "comment_id") == replyId) quoted = c;
            }
        if (replyId != 0 && quoted == null) throw new Fail(MISSING, "回复的评论不存在");
        JsonObject c = o("comment_id", id, parentKey, parentId, "user_id", uid, "floor", floor, "content", content,
                "image", img == null ? JsonNull.INSTANCE : img, "time", time, "reply_comment_id", replyId,
                "reply_user_id", quoted == null ? 0 : l(quoted, "user_id"), "reply_floor", quoted == null ? 0 : i(quoted, "floor"),
                "reply_content", quoted == null ? "" : s(quoted, "content"), "reply_time", quoted == null ? 0 : l(quoted, "time"));
        pool.add(c);
        return c;
    }

    JsonObject replyOut(JsonObject c) {
        JsonArray img = image(c), urls = new JsonArray();
        if (img != null) urls.add(img.get(0));
        JsonObject out = o("comment_id", l(c, "comment_id"), "user_floor", i(c, "floor"), "user_info", userInfo(l(c, "user_id")),
                "comment_time", fmt(l(c, "time")), "comment_content", s(c, "content"),
                "image_url", img == null ? "" : img.get(0).getAsString(), "image_list", urls,
                "reply_comment_id", l(c, "reply_comment_id"), "reply_floor", String.valueOf(i(c, "reply_floor")),
                "reply_content", s(c, "reply_content"), "reply_time", l(c, "reply_time") > 0 ? fmt(l(c, "reply_time")) : "",
                "site_url", "");
        if (img != null && img.size() > 2) out.add("image_info", pair(img.get(1), img.get(2)));
        if (l(c, "reply_comment_id") != 0) out.add("reply_user_info", userInfo(l(c, "reply_user_id")));
        return out;
    }

    JsonObject askOut(JsonObject q) {
        JsonObject last = null;
        int count = 0;
        for (JsonObject a : answers)
            if (l(a, "faq_id") == l(q, "faq_id")) {
                count++;
                last = a;
            }
        return o("faq_id", l(q, "faq_id"), "scenery_id", l(q, "scenery_id"), "user_id", l(q, "user_id"),
                "user_info", userInfo(l(q, "user_id")), "title", s(q, "title"), "content", s(q, "content"),
                "create_time", fmt(l(q, "time")), "comment_number", count, "answer_id", last == null ? 0 : l(last, "comment_id"),
                "answer", o("comment_content", last == null ? "" : s(last, "content")),
                "comment_time", fmt(last == null ? l(q, "time") : l(last, "time")));
    }

    void message(long to, long from, int type, JsonObject c, JsonObject refs) {
        JsonArray img = image(c);
        JsonObject m = o("to", to, "from", from, "time", l(c, "time"), "message_type", type,
                "comment_id", String.valueOf(l(c, "comment_id")), "content", s(c, "content"),
                "image", img == null ? "" : img.get(0).getAsString());
        for (Map.Entry<String, JsonElement> e : refs.entrySet()) m.add(e.getKey(), e.getValue());
        messages.add(m);
    }

    // ---------------------------------------------------------------- uploads

    /** Keeps an uploaded picture and returns [url, width, height] (only the url if unreadable). */
    JsonArray keepImage(Upload u) {
        JsonArray a = new JsonArray();
        a.add(keep(u));
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(u.data));
            if (img != null && img.getWidth() > 0) {
                a.add(img.getWidth());
                a.add(img.getHeight());
            }
        } catch (Exception e) {
            // an unreadable picture is kept and served as sent, without a size
        }
        return a;
    }

    /** Keeps an upload under a new name under /img/; its type is told by its first bytes. */
    String keep(Upload u) {
        byte[] d = u.data;
        boolean png = d.length > 4 && (d[0] & 0xff) == 0x89 && d[1] == 'P', gif = d.length > 3 && d[0] == 'G' && d[1] == 'I';
        String name = "up_" + (nextId++) + (png ? ".png" : gif ? ".gif" : ".jpg");
        uploads.put(name, new Upload(d, png ? "image/png" : gif ? "image/gif" : "image/jpeg"));
        return base + "/img/" + name;
    }

    // ---------------------------------------------------------------- helpers

    Out page(List<JsonObject> all, Req r) {
        return page(all, r.page(), r.size());
    }

    /** One page of a list: rows past the end give []; page_total etc. go in the envelope. */
    static Out page(List<JsonObject> all, int page, int size) {
        JsonArray rows = new JsonArray();
        for (int k = (page - 1) * size; k < Math.min(all.size(), page * size); k++) rows.add(all.get(k));
        Out out = new Out(rows);
        out.top.addProperty("page_total", (all.size() + size - 1) / size);
        out.top.addProperty("result_count", all.size());
        out.top.addProperty("pagenumber", page);
        out.top.add("append_info", o("pagesize", size));
        return out;
    }

    static void sortByDouble(List<JsonObject> rows, final String key, final boolean descending) {
        Collections.sort(rows, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                int c = Double.compare(d(a, key), d(b, key));
                return descending ? -c : c;
            }
        });
    }

    static void removeWhere(List<JsonObject> list, String key, long value) {
        for (int k = list.size() - 1; k >= 0; k--) if (l(list.get(k), key) == value) list.remove(k);
    }

    /** A copy without the internal user_id / to keys. */
    static JsonObject strip(JsonObject x) {
        JsonObject out = x.deepCopy();
        out.remove("user_id");
        out.remove("owner");
        out.remove("to");
        return out;
    }

    static double dist(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static Calendar plusDays(Calendar c, int days) {
        Calendar x = (Calendar) c.clone();
        x.add(Calendar.DAY_OF_MONTH, days);
        return x;
    }

    /** 1 = Monday .. 7 = Sunday. */
    static int weekday(Calendar c) {
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    static Calendar parseDay(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            Calendar c = today();
            c.setTime(f.parse(s));
            return c;
        } catch (ParseException e) {
            return null;
        }
    }

    static String day(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    static String fmt(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(ms));
    }

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], j(kv[k + 1]));
        return o;
    }

    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static String s(JsonElement o, String k) {
        JsonElement e = o.getAsJsonObject().get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static long l(JsonElement o, String k) {
        JsonElement e = o.getAsJsonObject().get(k);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? 0 : e.getAsLong();
    }

    static int i(JsonElement o, String k) {
        return (int) l(o, k);
    }

    static double d(JsonElement o, String k) {
        JsonElement e = o.getAsJsonObject().get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }
}
