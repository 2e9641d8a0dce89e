/*
 * Stand-in for the app's backend: the in-memory state (accounts, wallets, bids, bank details)
 * plus the data file, and the logic of every endpoint. Written from the app's calls in
 * src/main/java; all methods are synchronized on the store.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class Store {
    static final ZoneId ZONE = ZoneId.of("Asia/Kolkata");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    record Reply(boolean success, String message, Object data) {}

    static final class Account {
        int userId;
        String name, mobile, pin, email = "", status = "Active", joinedDate, firebaseToken;
        BigDecimal balance = BigDecimal.ZERO;
        Map<String, String> bank;
    }

    /** A wallet entry; serialized as is (the mobile is transient). */
    static final class Entry {
        transient String mobile;
        String type, mode, status, amount, remark, date, time;
    }

    /** A placed bid; serialized as is (the mobile is transient). */
    static final class Bid {
        transient String mobile;
        int id;
        String game_name, game_type, session, open_digit, close_digit, open_panna, close_panna, amount, date, time;
    }

    private JsonObject data = new JsonObject();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();
    private final List<Bid> bids = new ArrayList<>();
    private int nextUserId, nextBidId;

    /** Replaces all data and all state with a fresh load of the file. */
    synchronized void load(Path file) throws IOException {
        JsonObject d = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        data = d;
        accounts.clear();
        entries.clear();
        bids.clear();
        nextUserId = 1;
        nextBidId = 1;
        for (JsonElement e : list("accounts")) {
            JsonObject a = e.getAsJsonObject();
            Account acc = newAccount(str(a, "name"), str(a, "mobile"), str(a, "pin"));
            BigDecimal balance = num(str(a, "balance"));
            if (balance != null) acc.balance = balance;
            if (str(a, "status") != null) acc.status = str(a, "status");
            if (str(a, "email") != null) acc.email = str(a, "email");
            if (str(a, "joined_date") != null) acc.joinedDate = str(a, "joined_date");
        }
    }

    /** Runs one endpoint; null for an unknown one. */
    synchronized Reply handle(String endpoint, JsonObject req) {
        switch (endpoint) {
            case "check_mobile.php": return checkMobile(req);
            case "register.php": return register(req);
            case "login.php": return login(req);
            case "profile.php": return profile(req);
            case "change_password.php": return changePassword(req);
            case "get_games.php": return games(orDefault(str(req, "market_type"), "Market"));
            case "game-name.php": {
                String s = str(req, "s");
                return games("2".equals(s) ? "starline" : "3".equals(s) ? "galidesawar" : "Market");
            }
            case "get_results.php": return results(req);
            case "game_rates.php": {
                List<Map<String, String>> rates = new ArrayList<>();
                for (JsonElement e : list("rates")) rates.add(strings(e.getAsJsonObject()));
                return ok("Game rates", map("rates", rates));
            }
            case "get_settings.php": return ok("Settings", strings(obj("settings")));
            case "get_contact.php": return ok("Contact", strings(obj("contact")));
            case "get_notifications.php": return notifications(req);
            case "app_version.php": return appVersion(req);
            case "wallet_balance.php": return walletBalance(req);
            case "wallet_history.php": return history(req, false);
            case "withdrawal_history.php": return history(req, true);
            case "create_deposit.php": return createDeposit(req);
            case "withdraw_request.php": return withdrawRequest(req);
            case "withdraw_status.php": return withdrawStatus(req);
            case "bank_details.php": return bankDetails(req);
            case "place_bid.php": return placeBid(req);
            case "get_used_digits.php": return usedDigits(req);
            case "bid_history.php": return bidHistory(req);
            default: return null;
        }
    }

    // ---- accounts ----

    private Reply checkMobile(JsonObject req) {
        String mobile = str(req, "mobile");
        if (blank(mobile)) return fail("Mobile number is required");
        Account acc = account(mobile);
        if (acc == null) return ok("Mobile number not registered", map("exists", false));
        return ok("Mobile number registered", map("exists", true, "name", acc.name, "status", acc.status));
    }

    private Reply register(JsonObject req) {
        String name = str(req, "name"), mobile = str(req, "mobile"), pin = str(req, "password");
        if (blank(name) || blank(mobile) || blank(pin)) return fail("Name, mobile number and PIN are required");
        if (account(mobile) != null) return fail("Mobile number already registered");
        Account acc = newAccount(name, mobile, pin);
        acc.firebaseToken = str(req, "firebase_token");
        BigDecimal bonus = setting("welcome_bonus");
        if (bonus != null && bonus.signum() > 0) {
            acc.balance = acc.balance.add(bonus);
            addEntry(acc, "received", "admin", "success", bonus, "Welcome bonus");
        }
        return ok("Registration successful", user(acc));
    }

    private Reply login(JsonObject req) {
        Account acc = account(str(req, "mobile"));
        if (acc == null) return fail("Mobile number not registered");
        if (!"Active".equalsIgnoreCase(acc.status)) return fail("Account inactive");
        if (!acc.pin.equals(str(req, "password"))) return fail("Invalid mobile number or PIN");
        if (!blank(str(req, "firebase_token"))) acc.firebaseToken = str(req, "firebase_token");
        return ok("Login successful", user(acc));
    }

    private Reply profile(JsonObject req) {
        Account acc = account(str(req, "mobile"));
        if (acc == null) return fail("User not found");
        if (!req.has("name") && !req.has("email")) return ok("Profile", user(acc));
        if (!blank(str(req, "name"))) acc.name = str(req, "name");
        if (str(req, "email") != null) acc.email = str(req, "email");
        return ok("Profile updated", user(acc));
    }

    private Reply changePassword(JsonObject req) {
        BigDecimal id = num(str(req, "user_id"));
        Account acc = null;
        for (Account a : accounts) if (id != null && a.userId == id.intValue()) acc = a;
        if (acc == null) return fail("User not found");
        if (!acc.pin.equals(str(req, "current_password"))) return fail("Current PIN is incorrect");
        String pin = str(req, "new_password");
        if (blank(pin)) return fail("New PIN is required");
        acc.pin = pin;
        return ok("PIN changed successfully", null);
    }

    // ---- markets and information ----

    private Reply games(String type) {
        List<Map<String, Object>> games = new ArrayList<>();
        for (JsonElement e : list("markets")) {
            JsonObject m = e.getAsJsonObject();
            if (!type.equalsIgnoreCase(str(m, "market_type"))) continue;
            games.add(map("id", intOf(str(m, "id"), 0), "game_name", str(m, "name"),
                    "open_time", str(m, "open_time"), "close_time", str(m, "close_time"),
                    "result", todayResult(str(m, "name"))));
        }
        return ok("Games", map("games", games));
    }

    private Map<String, Object> todayResult(String name) {
        for (Map<String, Object> r : allResults())
            if (r.get("date").equals(today()) && name.equalsIgnoreCase((String) r.get("game_name"))) return r;
        return null;
    }

    /** The file's results with their dates worked out from days_ago, newest date first. */
    private List<Map<String, Object>> allResults() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonElement e : list("results")) {
            JsonObject r = e.getAsJsonObject();
            String date = LocalDate.now(ZONE).minusDays(intOf(str(r, "days_ago"), 0)).toString();
            out.add(map("game_name", str(r, "game_name"), "open_panna", str(r, "open_panna"),
                    "open_digit", str(r, "open_digit"), "close_panna", str(r, "close_panna"),
                    "close_digit", str(r, "close_digit"), "date", date));
        }
        out.sort(Comparator.comparing((Map<String, Object> r) -> (String) r.get("date")).reversed());
        return out;
    }

    private Reply results(JsonObject req) {
        int limit = intOf(str(req, "limit"), Integer.MAX_VALUE);
        String date = str(req, "date");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : allResults())
            if ((blank(date) || date.equals(r.get("date"))) && out.size() < limit) out.add(r);
        return ok("Results", map("results", out));
    }

    private Reply notifications(JsonObject req) {
        int lastSeen = intOf(str(req, "last_seen_id"), 0);
        List<Map<String, Object>> out = new ArrayList<>();
        int unread = 0, maxId = 0;
        for (JsonElement e : list("notifications")) {
            JsonObject n = e.getAsJsonObject();
            int id = intOf(str(n, "id"), 0);
            if (id > lastSeen) unread++;
            maxId = Math.max(maxId, id);
            out.add(map("id", id, "title", str(n, "title"), "message", str(n, "message"),
                    "created_at", str(n, "created_at"), "is_read", id <= lastSeen));
        }
        out.sort(Comparator.comparing((Map<String, Object> n) -> (Integer) n.get("id")).reversed());
        return ok("Notifications", map("notifications", out, "unread_count", unread, "max_id", maxId));
    }

    private Reply appVersion(JsonObject req) {
        JsonObject v = obj("app_version");
        int latest = intOf(str(v, "latest_version_code"), 0);
        return ok("App version", map("latest_version_code", latest,
                "latest_version_name", str(v, "latest_version_name"), "update_url", str(v, "update_url"),
                "update_available", latest > intOf(str(req, "version_code"), 0)));
    }

    // ---- wallet ----

    private Reply walletBalance(JsonObject req) {
        Account acc = account(str(req, "mobile"));
        if (acc == null) return fail("User not found");
        // The passbook moves no money on rows that are not successful, so its balance still
        // holds what pending debits (a withdrawal awaiting payout) have taken off the balance.
        BigDecimal held = BigDecimal.ZERO;
        for (Entry e : entries)
            if (e.mobile.equals(acc.mobile) && e.type.equals("paid") && !e.status.equals("success")) held = held.add(num(e.amount));
        return ok("Balance", map("balance", money(acc.balance), "passbook_balance", money(acc.balance.add(held))));
    }

    private Reply history(JsonObject req, boolean withdrawalsOnly) {
        Account acc = account(str(req, "mobile"));
        if (acc == null) return fail("User not found");
        int limit = intOf(str(req, "limit"), Integer.MAX_VALUE);
        String date = str(req, "date");
        List<Entry> out = new ArrayList<>();
        for (int i = entries.size() - 1; i >= 0 && out.size() < limit; i--) {
            Entry e = entries.get(i);
            if (!e.mobile.equals(acc.mobile) || (withdrawalsOnly && !e.mode.equals("withdraw"))) continue;
            if (blank(date) || date.equals(e.date)) out.add(e);
        }
        return ok("History", map("items", out));
    }

    private Reply createDeposit(JsonObject req) {
        Account acc = account(str(req, "mobile"));
        if (acc == null) return fail("User not found");
        BigDecimal amount = num(str(req, "amount"));
        if (amount == null || amount.signum() <= 0) return fail("Invalid amount");
        String status = orDefault(str(req, "status"), "pending").toLowerCase();
        if (status.equals("success")) {
            if (amount.compareTo(setting("min_deposit")) < 0) return fail("Minimum deposit is ₹" + plain(setting("min_deposit")));
            if (amount.compareTo(setting("max_deposit")) > 0) return fail("Maximum deposit is ₹" + plain(setting("max_deposit")));
            acc.balance = acc.balance.add(amount);
        }
        addEntry(acc, "received", "deposit", status, amount, ("UPI deposit " + orDefault(str(req, "utr"), "")).trim());
        return ok("Deposit recorded", null);
    }

    private Reply withdrawRequest(JsonObject req) {
        Account acc = account(str(req, "mobile"));
        if (acc == null) return fail("User not found");
        BigDecimal amount = num(str(req, "amount"));
        if (amount == null || amount.signum() <= 0) return fail("Invalid amount");
        if (amount.compareTo(setting("min_withdraw")) < 0) return fail("Minimum withdrawal is ₹" + plain(setting("min_withdraw")));
        if (amount.compareTo(setting("max_withdraw")) > 0) return fail("Maximum withdrawal is ₹" + plain(setting("max_withdraw")));
        if (amount.compareTo(acc.balance) > 0) return fail("Insufficient balance");
        acc.balance = acc.balance.subtract(amount);
        addEntry(acc, "paid", "withdraw", "pending", amount, "Withdrawal request");
        return ok("Withdrawal request submitted", null);
    }

    private Reply withdrawStatus(JsonObject req) {
        Account acc = account(str(req, "mobile"));
        if (acc == null) return fail("User not found");
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (e.mobile.equals(acc.mobile) && e.mode.equals("withdraw"))
                return ok("Withdrawal status", map("amount", e.amount, "status", e.status, "date", e.date, "time", e.time));
        }
        return fail("No withdrawal requests");
    }

    private Reply bankDetails(JsonObject req) {
        Account acc = account(str(req, "mobile"));
        if (acc == null) return fail("User not found");
        String action = orDefault(str(req, "action"), "get");
        if (action.equals("update")) {
            Map<String, String> bank = new LinkedHashMap<>();
            for (String k : new String[] {"account_holder", "account_number", "ifsc", "bank_name", "branch"})
                bank.put(k, orDefault(str(req, k), ""));
            bank.put("paytm", first(req, "paytm", "paytm_no"));
            bank.put("phonepe", first(req, "phonepe", "phone_pe"));
            bank.put("gpay", first(req, "gpay", "google_pay", "googlepay"));
            acc.bank = bank;
            return ok("Bank details updated", bank);
        }
        if (!action.equals("get")) return fail("Unknown action");
        if (acc.bank != null) return ok("Bank details", acc.bank);
        Map<String, String> empty = new LinkedHashMap<>();
        for (String k : new String[] {"account_holder", "account_number", "ifsc", "bank_name", "paytm", "phonepe", "gpay"})
            empty.put(k, "");
        return ok("No bank details saved", empty);
    }

    // ---- bids ----

    private Reply placeBid(JsonObject req) {
        Account acc = account(str(req, "mobile"));
        if (acc == null) return fail("User not found");
        JsonObject market = market(str(req, "game_name"));
        if (market == null) return fail("Unknown market");
        BigDecimal amount = num(str(req, "amount"));
        if (amount == null || amount.signum() <= 0) return fail("Invalid amount");
        if (amount.compareTo(acc.balance) > 0) return fail("Insufficient balance");
        Bid b = new Bid();
        b.mobile = acc.mobile;
        b.id = nextBidId++;
        b.game_name = str(market, "name");
        b.game_type = gameType(str(req, "game_type"));
        b.session = "close".equalsIgnoreCase(str(req, "session")) ? "close" : "open";
        b.open_digit = str(req, "open_digit");
        b.close_digit = str(req, "close_digit");
        b.open_panna = str(req, "open_panna");
        b.close_panna = str(req, "close_panna");
        b.amount = money(amount);
        b.date = today();
        b.time = LocalTime.now(ZONE).format(TIME);
        bids.add(b);
        acc.balance = acc.balance.subtract(amount);
        addEntry(acc, "paid", "bid", "success", amount,
                "Game " + b.game_name + " (" + (b.session.equals("close") ? "Close" : "Open") + ")");
        return ok("Bid placed successfully", null);
    }

    private Reply usedDigits(JsonObject req) {
        Account acc = account(str(req, "mobile"));
        if (acc == null) return fail("User not found");
        String name = orDefault(str(req, "game_name"), "");
        String type = blank(str(req, "game_type")) ? "1" : gameType(str(req, "game_type"));
        boolean panna = type.equals("3") || type.equals("4") || type.equals("5");
        TreeSet<String> open = new TreeSet<>(), close = new TreeSet<>();
        for (Bid b : bids) {
            if (!b.mobile.equals(acc.mobile) || !b.date.equals(today()) || !name.equalsIgnoreCase(b.game_name)
                    || !b.game_type.equals(type)) continue;
            String o = panna ? pannaDigit(b.open_panna) : b.open_digit;
            String c = panna ? pannaDigit(b.close_panna) : b.close_digit;
            if (!blank(o)) open.add(o);
            if (!blank(c)) close.add(c);
        }
        return ok("Used digits", map("open_digits", new ArrayList<>(open), "close_digits", new ArrayList<>(close)));
    }

    private Reply bidHistory(JsonObject req) {
        Account acc = account(str(req, "mobile"));
        if (acc == null) return fail("User not found");
        String type = str(req, "market_type");
        List<Bid> out = new ArrayList<>();
        for (int i = bids.size() - 1; i >= 0; i--) {
            Bid b = bids.get(i);
            if (!b.mobile.equals(acc.mobile)) continue;
            if (blank(type) || type.equalsIgnoreCase(str(market(b.game_name), "market_type"))) out.add(b);
        }
        return ok("Bid history", map("bids", out));
    }

    // ---- helpers ----

    private Account newAccount(String name, String mobile, String pin) {
        Account a = new Account();
        a.userId = nextUserId++;
        a.name = name;
        a.mobile = mobile;
        a.pin = pin;
        a.joinedDate = today();
        accounts.add(a);
        return a;
    }

    private Account account(String mobile) {
        for (Account a : accounts) if (a.mobile.equals(mobile)) return a;
        return null;
    }

    private JsonObject market(String name) {
        for (JsonElement e : list("markets")) {
            String n = str(e.getAsJsonObject(), "name");
            if (n != null && n.equalsIgnoreCase(name)) return e.getAsJsonObject();
        }
        return null;
    }

    private static Map<String, Object> user(Account a) {
        return map("name", a.name, "mobile", a.mobile, "user_id", a.userId, "balance", money(a.balance),
                "email", a.email, "joined_date", a.joinedDate, "status", a.status);
    }

    private void addEntry(Account acc, String type, String mode, String status, BigDecimal amount, String remark) {
        Entry e = new Entry();
        e.mobile = acc.mobile;
        e.type = type;
        e.mode = mode;
        e.status = status;
        e.amount = money(amount);
        e.remark = remark;
        e.date = today();
        e.time = LocalTime.now(ZONE).format(TIME);
        entries.add(e);
    }

    /** The single digit of a pana: the sum of its digits mod 10. */
    private static String pannaDigit(String pana) {
        if (blank(pana) || !pana.chars().allMatch(Character::isDigit)) return null;
        return String.valueOf(pana.chars().map(c -> c - '0').sum() % 10);
    }

    private static String gameType(String s) {
        BigDecimal n = num(s);
        return n == null ? orDefault(s, "") : String.valueOf(n.intValue());
    }

    private static String first(JsonObject req, String... keys) {
        for (String k : keys) if (!blank(str(req, k))) return str(req, k);
        return "";
    }

    private BigDecimal setting(String key) {
        BigDecimal n = num(str(obj("settings"), key));
        return n == null ? BigDecimal.ZERO : n;
    }

    private List<JsonElement> list(String key) {
        List<JsonElement> out = new ArrayList<>();
        if (data.has(key) && data.get(key).isJsonArray()) data.getAsJsonArray(key).forEach(out::add);
        return out;
    }

    private JsonObject obj(String key) {
        return data.has(key) && data.get(key).isJsonObject() ? data.getAsJsonObject(key) : new JsonObject();
    }

    /** Every primitive value of the object as a string. */
    private static Map<String, String> strings(JsonObject o) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String k : o.keySet()) if (str(o, k) != null) out.put(k, str(o, k));
        return out;
    }

    /** A value that may arrive as a string or a number, as text; null when absent. */
    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonPrimitive()) return null;
        return o.get(key).getAsString().trim();
    }

    private static BigDecimal num(String s) {
        if (blank(s)) return null;
        try {
            return new BigDecimal(s.replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int intOf(String s, int dflt) {
        BigDecimal n = num(s);
        return n == null ? dflt : n.intValue();
    }

    private static String money(BigDecimal n) {
        return n.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String plain(BigDecimal n) {
        return n.stripTrailingZeros().toPlainString();
    }

    private static String today() {
        return LocalDate.now(ZONE).toString();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String orDefault(String s, String dflt) {
        return blank(s) ? dflt : s;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Reply ok(String message, Object data) {
        return new Reply(true, message, data);
    }

    private static Reply fail(String message) {
        return new Reply(false, message, null);
    }
}
