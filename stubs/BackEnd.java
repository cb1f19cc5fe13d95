/*
 * Stand-in for the app's back end (the real one can't be had): a small working HTTP server, JDK
 * only, its state in memory. It also stands in for the SMS gateway by printing each code it "sends".
 *
 *   java stubs/BackEnd.java PORT [mobile=points ...]
 *
 * Each call is a POST of form fields (the logged-in user's token in the "token" header) answered
 * with {"code":0|1,"msg":..,"data":{..}}. Users' avatars and short invite links (redirecting to a
 * link that carries the invite code) are served here too.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

public class BackEnd {
    static final SecureRandom RANDOM = new SecureRandom();
    static final Map<String, String> smsCodes = new HashMap<>();
    static final Map<String, BigDecimal> seededPoints = new HashMap<>();
    static final List<User> users = new ArrayList<>();
    static String base;

    static class User {
        int uid;
        String token, mobile, inviteCode, shortKey, nickname, referrer = "", account = "";
        BigDecimal points;
        List<Map<String, Object>> withdrawals = new ArrayList<>();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        base = "http://127.0.0.1:" + port + "/";
        for (int i = 1; i < args.length; i++) {
            String[] seed = args[i].split("=");
            seededPoints.put(seed[0], new BigDecimal(seed[1]));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BackEnd::handle);
        server.start();
        System.out.println("back end stand-in at " + base);
    }

    static synchronized void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
            form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            User user = find(u -> u.token.equals(ex.getRequestHeaders().getFirst("token")));
            if (path.startsWith("s/")) {
                User owner = find(u -> u.shortKey.equals(path.substring(2)));
                ex.getResponseHeaders().set("Location", owner == null ? base : base + "invite?invite_code=" + owner.inviteCode);
                send(ex, owner == null ? 404 : 302, "text/plain", new byte[0]);
            } else if (path.startsWith("avatar/")) {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                Graphics graphics = image.getGraphics();
                graphics.setColor(new Color(Integer.parseInt(path.substring(7)) * 40503 & 0xffffff));
                graphics.fillRect(0, 0, 64, 64);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(ex, 200, "image/png", png.toByteArray());
            } else {
                send(ex, 200, "application/json; charset=utf-8", json(answer(path, form, user)).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", new byte[0]);
            } catch (Exception ignored) {
            }
        }
    }

    static Map<String, Object> answer(String path, Map<String, String> form, User user) {
        String mobile = form.getOrDefault("mobile", "");
        String invite = form.getOrDefault("invite_code", "");
        switch (path) {
            case "sms": {
                if (!mobile.matches("1[3-9]\\d{9}")) return refuse("请输入正确的手机号");
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                smsCodes.put(mobile, code);
                System.out.println("SMS to " + mobile + ": 验证码 " + code);
                return ok(map("isShowInvite", find(u -> u.mobile.equals(mobile)) == null ? 1 : 0));
            }
            case "login":
            case "bind": {
                if (!form.getOrDefault("sms_code", "").equals(smsCodes.get(mobile))) return refuse("验证码错误");
                User inviter = invite.isEmpty() ? null : find(u -> u.inviteCode.equalsIgnoreCase(invite));
                if (!invite.isEmpty() && inviter == null) return refuse("邀请码不存在");
                User owner = find(u -> u.mobile.equals(mobile));
                if (path.equals("bind")) {
                    if (user == null) return refuse("请先登录");
                    if (owner != null && owner != user) return refuse("该手机号已被绑定");
                    user.mobile = mobile;
                    owner = user;
                } else if (owner == null) {
                    owner = create(mobile);
                }
                smsCodes.remove(mobile);
                if (inviter != null && inviter != owner && owner.referrer.isEmpty()) owner.referrer = String.valueOf(inviter.uid);
                return ok(userData(owner));
            }
            case "invite_info": {
                User owner = find(u -> u.inviteCode.equalsIgnoreCase(invite));
                return owner == null ? refuse("邀请码不存在") : ok(map("nickname", owner.nickname, "avatar", base + "avatar/" + owner.uid));
            }
            case "scan_yqm": {
                User owner = find(u -> form.getOrDefault("url", "").equals(base + "s/" + u.shortKey));
                return owner == null ? refuse("无效的邀请链接") : ok(map("invite_code", owner.inviteCode));
            }
        }
        if (user == null) return refuse("请先登录");
        switch (path) {
            case "invitation":
                return ok(map("uid", user.uid, "referrer", user.referrer));
            case "jifenbao":
                return ok(figures(user));
            case "account": {
                String account = form.getOrDefault("account", "").trim();
                if (account.isEmpty()) return refuse("请输入支付宝账号");
                user.account = account;
                return ok(map("zhanghao", account));
            }
            case "withdraw": {
                BigDecimal amount;
                try {
                    amount = new BigDecimal(form.getOrDefault("amount", ""));
                } catch (NumberFormatException e) {
                    return refuse("请输入提现金额");
                }
                if (amount.signum() <= 0) return refuse("请输入提现金额");
                if (amount.compareTo(user.points.subtract(inProgress(user))) > 0) return refuse("超出可提现金额");
                if (user.account.isEmpty()) return refuse("请先设置支付宝账号");
                user.withdrawals.add(map("amount", money(amount), "state", "提现中",
                        "time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
                System.out.println("withdrawal of " + money(amount) + " to Alipay " + user.account + " for uid " + user.uid);
                return ok(figures(user));
            }
            case "records":
                return ok(map("list", user.withdrawals));
        }
        return refuse("未知接口 " + path);
    }

    static User create(String mobile) {
        User user = new User();
        user.uid = 10001 + users.size();
        user.token = UUID.randomUUID().toString().replace("-", "");
        user.mobile = mobile;
        do {
            user.inviteCode = Integer.toString(RANDOM.nextInt(36 * 36 * 36 * 36 * 30) + 36 * 36 * 36 * 36 * 6, 36).toUpperCase();
        } while (find(u -> u.inviteCode.equals(user.inviteCode)) != null);
        user.shortKey = Integer.toString(RANDOM.nextInt(Integer.MAX_VALUE), 36);
        user.nickname = "用户" + mobile.substring(7);
        user.points = seededPoints.getOrDefault(mobile, BigDecimal.ZERO);
        users.add(user);
        System.out.println("user " + user.uid + " " + mobile + ": invite code " + user.inviteCode + ", short link " + base + "s/" + user.shortKey);
        return user;
    }

    static Map<String, Object> userData(User u) {
        return map("uid", u.uid, "token", u.token, "mobile", u.mobile, "referrer", u.referrer, "nickname", u.nickname,
                "avatar", base + "avatar/" + u.uid, "invite_code", u.inviteCode, "short_url", base + "s/" + u.shortKey);
    }

    static BigDecimal inProgress(User user) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, Object> w : user.withdrawals) {
            if ("提现中".equals(w.get("state"))) sum = sum.add(new BigDecimal((String) w.get("amount")));
        }
        return sum;
    }

    static Map<String, Object> figures(User user) {
        return map("jifenbaoNum", money(user.points), "ketixian", money(user.points.subtract(inProgress(user))),
                "tixianzhong", money(inProgress(user)), "zhanghao", user.account,
                "tixian_guize", "提现规则：单笔提现金额不超过可提现金额，提现至支付宝账号",
                "tishi_guize", "温馨提示：提现申请提交后1-3个工作日内到账");
    }

    static String money(BigDecimal value) {
        return value.setScale(2, java.math.RoundingMode.DOWN).toPlainString();
    }

    static User find(java.util.function.Predicate<User> test) {
        for (User u : users) if (test.test(u)) return u;
        return null;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static Map<String, Object> ok(Map<String, Object> data) {
        return map("code", 0, "msg", "success", "data", data);
    }

    static Map<String, Object> refuse(String msg) {
        return map("code", 1, "msg", msg);
    }

    static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String json(Object value) {
        if (value instanceof Map) {
            StringJoiner out = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.add(json(e.getKey()) + ":" + json(e.getValue()));
            return out.toString();
        } else if (value instanceof List) {
            StringJoiner out = new StringJoiner(",", "[", "]");
            for (Object item : (List<?>) value) out.add(json(item));
            return out.toString();
        } else if (value instanceof Number) {
            return value.toString();
        }
        return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
