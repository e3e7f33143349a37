/*
 * Runs a local HTTP imitation of the app's Supabase backend on the loopback address. handle serves
 * each request in turn under the instance lock: it requires POST and an apikey header, sends
 * /auth/v1/token and /auth/v1/logout to the in-memory token maps, and sends /rest/v1/rpc/<name> to
 * rpc after it finds the caller from the bearer token. All accounts, families, wishes, plans,
 * marks and tokens live in this instance's fields, seeded once from the data file, so nothing
 * outlasts the process. A Failure becomes its status and JSON body; any other runtime error
 * becomes a 400. expireTokens, ageInvites and release let a caller expire sessions, backdate
 * invites or swap the published release without waiting.
 */
package supabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's Supabase project, on 127.0.0.1: password sign-in with expiring tokens
 * (auth) and the family functions the app calls (PostgREST /rest/v1/rpc), all held in memory and
 * seeded from data.json (accounts, recipe catalogue, latest release).
 *
 * <p>Run alone: {@code mvn test-compile exec:java} (port 54321, or -Dstub.port).
 */
public final class SupabaseStub {
    static final long ACCESS_SECONDS = 3600;
    static final long INVITE_MS = 24 * 3600 * 1000L;
    private static final String[] MARK_KINDS = {"purchased", "at_home"};
    private static final List<String> MANUAL_STATES = List.of("needed", "purchased", "at_home", "removed");

    private final HttpServer server;
    private final String publicUrl;
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private final JSONArray accounts, recipes;
    private final JSONObject ingredients;
    private JSONObject release;
    private final Map<String, String[]> accessTokens = new HashMap<>(); // token -> user, expiry
    private final Map<String, String> refreshTokens = new HashMap<>(); // token -> user
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, String> familyOf = new HashMap<>();
    private final Map<String, JSONObject> families = new LinkedHashMap<>();
    private final Map<String, JSONObject> invites = new HashMap<>();
    private final List<JSONObject> wishes = new ArrayList<>(), cooking = new ArrayList<>(), manual = new ArrayList<>();
    /** family -> ingredient -> kind -> {amount, revision} */
    private final Map<String, Map<String, Map<String, JSONObject>>> marks = new HashMap<>();
    private final Map<String, Set<String>> favorites = new HashMap<>();

    /** An error the way PostgREST or auth reports it. */
    static final class Failure extends Exception {
        final int status;
        final JSONObject body;

        Failure(int status, String key, String code) {
            super(code);
            this.status = status;
            this.body = put(new JSONObject(), key, code, "message", code);
        }
    }

    public SupabaseStub(String dataFile, int port, String publicUrl) throws IOException {
        JSONObject data = json(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        accounts = data.optJSONArray("accounts");
        ingredients = data.optJSONObject("ingredients");
        recipes = data.optJSONArray("recipes");
        release = data.optJSONObject("release");
        // PostgREST embeds each recipe line's ingredient row.
        for (JSONObject recipe : objects(recipes))
            for (JSONObject line : objects(recipe.optJSONArray("nd_recipe_ingredients")))
                put(line, "nd_ingredients", ingredients.optJSONObject(line.optString("ingredient_id")));
        random.nextBytes(signingKey);
        this.publicUrl = publicUrl;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SupabaseStub stub = new SupabaseStub(System.getProperty("stub.data", "stubs/supabase/data.json"),
                Integer.getInteger("stub.port", 54321),
                System.getProperty("stub.publicUrl", "https://YOUR_PROJECT_REF.supabase.co"));
        System.out.println("Supabase stand-in on " + stub.url() + " (zenlalor.backend)");
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Access tokens given so far expire now; with sessions, refresh tokens are revoked too. */
    public synchronized void expireTokens(boolean sessions) {
        for (String[] token : accessTokens.values()) token[1] = "0";
        if (sessions) refreshTokens.clear();
    }

    public synchronized void release(JSONObject latest) { release = latest; }

    /** Invites are made this many milliseconds earlier. */
    public synchronized void ageInvites(long milliseconds) {
        for (JSONObject invite : invites.values()) put(invite, "created", invite.optLong("created") - milliseconds);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            // Only POST is served on every path here; PostgREST also answers GET on /rest/v1/rpc
            // for functions declared STABLE or IMMUTABLE.
            if (!"POST".equals(exchange.getRequestMethod())) throw new Failure(405, "code", "PGRST117");
            String apikey = exchange.getRequestHeaders().getFirst("apikey");
            // This stub accepts any non-empty apikey. The hosted Supabase gateway rejects a key
            // that does not belong to the project.
            if (apikey == null || apikey.isEmpty()) throw new Failure(401, "code", "no_api_key");
            JSONObject body = json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            bearer = bearer == null ? "" : bearer.replaceFirst("^Bearer ", "");
            if (path.equals("/auth/v1/token")) answer = token(query == null ? "" : query, body);
            else if (path.equals("/auth/v1/logout")) {
                String user = user(bearer);
                accessTokens.values().removeIf(token -> token[0].equals(user));
                refreshTokens.values().removeIf(user::equals);
                answer = null;
                status = 204;
            } else if (path.startsWith("/rest/v1/rpc/")) answer = rpc(path.substring(13), user(bearer), body);
            else throw new Failure(404, "code", "PGRST125");
        } catch (Failure failure) {
            status = failure.status;
            answer = failure.body;
        } catch (RuntimeException broken) {
            status = 400;
            answer = put(new JSONObject(), "code", "22P02", "message", String.valueOf(broken.getMessage()));
        }
        byte[] bytes = answer == null ? new byte[0] : (answer instanceof String
                ? JSONObject.quote((String) answer) : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private JSONObject token(String query, JSONObject body) throws Failure {
        String user = null;
        if (query.equals("grant_type=password")) {
            for (JSONObject account : objects(accounts))
                if (account.optString("email").equalsIgnoreCase(body.optString("email"))
                        && account.optString("password").equals(body.optString("password")))
                    user = account.optString("id");
            if (user == null) throw new Failure(400, "error_code", "invalid_credentials");
        } else if (query.equals("grant_type=refresh_token")) {
            // Refresh tokens are single use.
            user = refreshTokens.remove(body.optString("refresh_token"));
            if (user == null) throw new Failure(400, "error_code", "refresh_token_not_found");
        } else throw new Failure(400, "error_code", "unsupported_grant_type");
        String access = secret(), refresh = secret();
        // Access and refresh tokens here are random hex strings that only work as keys into
        // accessTokens and refreshTokens. Supabase Auth issues signed JWT access tokens that carry
        // the user id and expiry in their claims, so a client that decodes the token as a JWT gets
        // nothing usable from this stub.
        accessTokens.put(access, new String[]{user, Long.toString(System.currentTimeMillis() + ACCESS_SECONDS * 1000)});
        refreshTokens.put(refresh, user);
        return put(new JSONObject(), "access_token", access, "token_type", "bearer",
                "expires_in", ACCESS_SECONDS, "refresh_token", refresh,
                "user", put(new JSONObject(), "id", user, "email", email(user)));
    }

    private String user(String bearer) throws Failure {
        String[] token = accessTokens.get(bearer);
        if (token == null || Long.parseLong(token[1]) <= System.currentTimeMillis())
            throw new Failure(401, "code", "PGRST301");
        return token[0];
    }

    private Object rpc(String function, String user, JSONObject a) throws Failure {
        String family = familyOf.get(user);
        switch (function) {
            case "family_snapshot": return snapshot(user, family);
            case "family_recipes": return recipes;
            case "latest_release": return latest();
            case "save_name":
                names.put(user, required(a, "p_name"));
                return null;
            case "create_family": {
                String name = required(a, "p_name");
                if (family != null) throw new Failure(409, "code", "23505");
                String id = UUID.randomUUID().toString();
                families.put(id, put(new JSONObject(), "id", id, "name", name, "members", new JSONArray().put(user)));
                familyOf.put(user, id);
                return null;
            }
            case "create_invite": {
                if (family(family).optJSONArray("members").length() >= 2) throw new Failure(400, "code", "23514");
                String code = secret().substring(0, 24);
                invites.put(code, put(new JSONObject(), "family", family, "created", System.currentTimeMillis(), "used", false));
                return code;
            }
            case "join_family": {
                JSONObject invite = invites.get(a.optString("p_code"));
                if (invite == null || invite.optBoolean("used")
                        || System.currentTimeMillis() - invite.optLong("created") > INVITE_MS)
                    throw new Failure(400, "code", "22023");
                JSONArray members = family(invite.optString("family")).optJSONArray("members");
                if (members.length() >= 2) throw new Failure(400, "code", "23514");
                if (family != null) throw new Failure(409, "code", "23505");
                put(invite, "used", true);
                members.put(user);
                familyOf.put(user, invite.optString("family"));
                return null;
            }
            case "set_wish":
                wish(user, family(family).optString("id"), recipe(a.optString("p_recipe_id")), a.optBoolean("p_active"));
                return null;
            case "add_wishes": {
                JSONArray ids = a.optJSONArray("p_recipe_ids");
                for (int i = 0; ids != null && i < ids.length(); i++)
                    wish(user, family(family).optString("id"), recipe(ids.optString(i)), true);
                return null;
            }
            case "set_favorite": {
                Set<String> mine = favorites.computeIfAbsent(user, key -> new HashSet<>());
                if (a.optBoolean("p_active")) mine.add(recipe(a.optString("p_recipe_id")).optString("id"));
                else mine.remove(a.optString("p_recipe_id"));
                return null;
            }
            case "choose_dish": return choose(family(family).optString("id"), a);
            case "add_ready": {
                JSONObject recipe = recipe(a.optString("p_recipe_id"));
                if (!recipe.optBoolean("ready_to_buy")) throw new Failure(400, "code", "23514");
                addManual(family(family).optString("id"), recipe.optString("title"), "1 упаковка");
                return null;
            }
            case "add_manual":
                addManual(family(family).optString("id"), required(a, "p_title"), a.optString("p_quantity"));
                return null;
            case "finish_dish": {
                JSONObject row = plan(member(family, a), a.optString("p_wish_id"), a.optString("p_shopping_date"));
                if (row == null) return false;
                put(row, "active", false, "completed", true);
                return true;
            }
            case "mark_ingredient": return mark(member(family, a), a);
            case "mark_manual": {
                String state = a.optString("p_state");
                if (!MANUAL_STATES.contains(state)) throw new Failure(400, "code", "23514");
                String owner = member(family, a);
                for (JSONObject item : manual)
                    if (item.optString("family").equals(owner) && item.optString("id").equals(a.optString("p_id"))
                            && item.optString("status").equals(a.optString("p_seen"))) {
                        if (state.equals("removed")) manual.remove(item);
                        else put(item, "status", state);
                        return true;
                    }
                return false;
            }
            default: throw new Failure(404, "code", "PGRST202");
        }
    }

    private JSONObject latest() throws Failure {
        if (release == null) throw new Failure(404, "code", "PGRST116");
        // Supabase Storage signed URLs carry a single JWT in the token parameter. This stub
        // appends its own expires value and a hex HMAC of path and expiry under a key drawn at
        // start-up. No route here serves or checks that URL, since handle answers 404 to any path
        // outside auth and rpc.
        String path = "/storage/v1/object/sign/zenlalor-releases/" + release.optString("file");
        long expires = System.currentTimeMillis() / 1000 + 3600;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            String signature = hex(mac.doFinal((path + "|" + expires).getBytes(StandardCharsets.UTF_8)));
            return put(new JSONObject(), "version", release.optString("version"),
                    "versionCode", release.optInt("versionCode"),
                    "downloadUrl", publicUrl + path + "?expires=" + expires + "&token=" + signature);
        } catch (java.security.GeneralSecurityException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    private void wish(String user, String family, JSONObject recipe, boolean active) throws Failure {
        if (active && !recipe.optBoolean("active", true)) throw new Failure(400, "code", "23514");
        for (JSONObject wish : wishes)
            if (wish.optString("author_id").equals(user) && wish.optString("recipe_id").equals(recipe.optString("id"))) {
                put(wish, "active", active);
                return;
            }
        if (active) wishes.add(put(new JSONObject(), "id", UUID.randomUUID().toString(), "family", family,
                "recipe_id", recipe.optString("id"), "author_id", user, "active", true));
    }

    /** A plan is added, or changed or removed while the row seen is still active. */
    private Object choose(String family, JSONObject a) throws Failure {
        JSONObject wish = null;
        for (JSONObject candidate : wishes)
            if (candidate.optString("id").equals(a.optString("p_wish_id")) && candidate.optString("family").equals(family))
                wish = candidate;
        if (wish == null || !wish.optBoolean("active")) throw new Failure(400, "code", "P0002");
        int portions = a.optInt("p_portions");
        if (portions < 1 || portions > 12) throw new Failure(400, "code", "22003");
        String sauce = a.isNull("p_sauce_key") ? null : a.optString("p_sauce_key");
        if (sauce != null && sauce(recipe(wish.optString("recipe_id")), sauce) == null)
            throw new Failure(400, "code", "23503");
        boolean remove = a.optString("p_action").equals("remove");
        if (!a.isNull("p_shopping_date")) {
            JSONObject row = plan(family, wish.optString("id"), a.optString("p_shopping_date"));
            if (row == null) throw new Failure(409, "code", "40001");
            if (remove) put(row, "active", false);
            else put(row, "portions", portions, "sauce_key", sauce == null ? JSONObject.NULL : sauce);
            return null;
        }
        if (remove) throw new Failure(409, "code", "40001");
        String today = LocalDate.now().toString();
        JSONObject row = null;
        for (JSONObject candidate : cooking)
            if (candidate.optString("wish_id").equals(wish.optString("id"))) {
                if (candidate.optBoolean("active")) throw new Failure(409, "code", "23505");
                if (candidate.optString("shopping_date").equals(today)) row = candidate;
            }
        if (row == null) cooking.add(row = put(new JSONObject(), "family", family, "wish_id", wish.optString("id"), "shopping_date", today));
        put(row, "portions", portions, "sauce_key", sauce == null ? JSONObject.NULL : sauce, "active", true, "completed", false);
        return null;
    }

    private JSONObject plan(String family, String wishId, String date) {
        for (JSONObject row : cooking)
            if (row.optString("family").equals(family) && row.optString("wish_id").equals(wishId)
                    && row.optString("shopping_date").equals(date) && row.optBoolean("active")) return row;
        return null;
    }

    /** Sets one mark while both marks of the ingredient are at the revisions the phone saw. */
    private boolean mark(String family, JSONObject a) throws Failure {
        String kind = a.optString("p_kind");
        if (!kind.equals(MARK_KINDS[0]) && !kind.equals(MARK_KINDS[1])) throw new Failure(400, "code", "23514");
        BigDecimal target = new BigDecimal(a.optString("p_target", "0"));
        if (target.signum() < 0) throw new Failure(400, "code", "23514");
        Map<String, JSONObject> own = marks.computeIfAbsent(family, key -> new HashMap<>())
                .computeIfAbsent(a.optString("p_ingredient_id"), key -> new HashMap<>());
        if (revision(own, MARK_KINDS[0]) != a.optLong("p_bought_revision")
                || revision(own, MARK_KINDS[1]) != a.optLong("p_home_revision")) return false;
        own.put(kind, put(new JSONObject(), "amount", target.toPlainString(), "revision", revision(own, kind) + 1));
        return true;
    }

    private static long revision(Map<String, JSONObject> own, String kind) {
        JSONObject mark = own.get(kind);
        return mark == null ? 0 : mark.optLong("revision");
    }

    private void addManual(String family, String title, String quantity) {
        manual.add(put(new JSONObject(), "id", UUID.randomUUID().toString(), "family", family,
                "title", title, "quantity", quantity, "status", "needed"));
    }

    private JSONObject snapshot(String user, String family) {
        JSONObject names = put(new JSONObject(), user, this.names.getOrDefault(user, ""));
        JSONObject result = put(new JSONObject(), "names", names, "family", JSONObject.NULL, "members", 0,
                "favorites", new JSONArray(favorites.getOrDefault(user, Set.of())), "ingredient_names", ingredients);
        JSONArray wishRows = new JSONArray(), cookingRows = new JSONArray(), manualRows = new JSONArray(), markRows = new JSONArray();
        put(result, "wishes", wishRows, "cooking", cookingRows, "manual", manualRows, "marks", markRows,
                "shopping", new JSONArray());
        if (family == null) return result;
        JSONObject own = families.get(family);
        JSONArray members = own.optJSONArray("members");
        for (int i = 0; i < members.length(); i++)
            put(names, members.optString(i), this.names.getOrDefault(members.optString(i), ""));
        put(result, "family", put(new JSONObject(), "id", family, "name", own.optString("name")),
                "members", members.length());
        for (JSONObject wish : wishes) if (wish.optString("family").equals(family))
            wishRows.put(copy(wish, "id", "recipe_id", "author_id", "active"));
        for (JSONObject row : cooking) if (row.optString("family").equals(family))
            cookingRows.put(copy(row, "wish_id", "shopping_date", "portions", "sauce_key", "active", "completed"));
        for (JSONObject item : manual) if (item.optString("family").equals(family))
            manualRows.put(copy(item, "id", "title", "quantity", "status"));
        Map<String, Map<String, JSONObject>> familyMarks = marks.getOrDefault(family, Map.of());
        for (Map.Entry<String, Map<String, JSONObject>> ingredient : familyMarks.entrySet())
            for (Map.Entry<String, JSONObject> mark : ingredient.getValue().entrySet())
                markRows.put(put(new JSONObject(), "ingredient_id", ingredient.getKey(), "kind", mark.getKey(),
                        "revision", mark.getValue().optLong("revision")));
        put(result, "shopping", shopping(family, familyMarks));
        return result;
    }

    /**
     * What the family's active plans need: recipe and sauce amounts per portion times portions,
     * less what is marked purchased and then at home.
     */
    private JSONArray shopping(String family, Map<String, Map<String, JSONObject>> familyMarks) {
        Map<String, JSONObject> items = new LinkedHashMap<>();
        for (JSONObject row : cooking) {
            if (!row.optString("family").equals(family) || !row.optBoolean("active")) continue;
            JSONObject recipe = null;
            for (JSONObject wish : wishes) if (wish.optString("id").equals(row.optString("wish_id")))
                recipe = find(wish.optString("recipe_id"));
            if (recipe == null) continue;
            BigDecimal portions = BigDecimal.valueOf(row.optInt("portions"));
            for (JSONObject line : objects(recipe.optJSONArray("nd_recipe_ingredients")))
                need(items, line.optString("ingredient_id"), recipe.optString("title"), null,
                        new BigDecimal(line.optString("per_portion")).multiply(portions));
            JSONObject sauce = row.isNull("sauce_key") ? null : sauce(recipe, row.optString("sauce_key"));
            if (sauce == null) sauce = objects(recipe.optJSONArray("sauces")).stream().findFirst().orElse(null);
            JSONObject amounts = sauce == null ? null : sauce.optJSONObject("ingredients");
            for (java.util.Iterator<String> ids = amounts == null ? null : amounts.keys(); ids != null && ids.hasNext(); ) {
                String id = ids.next();
                need(items, id, recipe.optString("title"), sauce.optString("label"),
                        new BigDecimal(amounts.optString(id)).multiply(portions));
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject item : items.values()) {
            BigDecimal required = new BigDecimal(item.optString("required"));
            Map<String, JSONObject> own = familyMarks.getOrDefault(item.optString("ingredient_id"), Map.of());
            BigDecimal purchased = amount(own, MARK_KINDS[0]).min(required);
            BigDecimal home = amount(own, MARK_KINDS[1]).min(required.subtract(purchased));
            result.put(put(item, "purchased", plain(purchased), "at_home", plain(home),
                    "remaining", plain(required.subtract(purchased).subtract(home))));
        }
        return result;
    }

    private void need(Map<String, JSONObject> items, String id, String title, String sauce, BigDecimal amount) {
        JSONObject names = ingredients.optJSONObject(id);
        JSONObject item = items.computeIfAbsent(id, key -> put(new JSONObject(), "ingredient_id", id,
                "title", names == null ? id : names.optString("title"), "unit", names == null ? "" : names.optString("unit"),
                "required", "0", "sauce", true, "breakdown", new JSONArray()));
        put(item, "required", plain(new BigDecimal(item.optString("required")).add(amount)));
        if (sauce == null) put(item, "sauce", false);
        item.optJSONArray("breakdown").put(put(new JSONObject(), "title", title,
                "sauce", sauce == null ? JSONObject.NULL : sauce, "amount", plain(amount)));
    }

    private static BigDecimal amount(Map<String, JSONObject> own, String kind) {
        JSONObject mark = own.get(kind);
        return mark == null ? BigDecimal.ZERO : new BigDecimal(mark.optString("amount"));
    }

    private JSONObject family(String id) throws Failure {
        JSONObject family = id == null ? null : families.get(id);
        if (family == null) throw new Failure(400, "code", "P0002");
        return family;
    }

    /** The family a queued change names must be the caller's own. */
    private String member(String family, JSONObject a) throws Failure {
        if (family == null || !family.equals(a.optString("p_family_id"))) throw new Failure(403, "code", "42501");
        return family;
    }

    private JSONObject recipe(String id) throws Failure {
        JSONObject recipe = find(id);
        if (recipe == null) throw new Failure(400, "code", "23503");
        return recipe;
    }

    private JSONObject find(String id) {
        for (JSONObject recipe : objects(recipes)) if (recipe.optString("id").equals(id)) return recipe;
        return null;
    }

    private static JSONObject sauce(JSONObject recipe, String id) {
        for (JSONObject sauce : objects(recipe.optJSONArray("sauces"))) if (sauce.optString("id").equals(id)) return sauce;
        return null;
    }

    private String email(String user) {
        for (JSONObject account : objects(accounts)) if (account.optString("id").equals(user)) return account.optString("email");
        return "";
    }

    private static String required(JSONObject a, String key) throws Failure {
        String value = a.optString(key).trim();
        if (value.isEmpty()) throw new Failure(400, "code", "23502");
        return value;
    }

    private String secret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }

    private static String plain(BigDecimal value) { return value.stripTrailingZeros().toPlainString(); }

    private static JSONObject copy(JSONObject row, String... keys) {
        JSONObject result = new JSONObject();
        for (String key : keys) put(result, key, row.opt(key) == null ? JSONObject.NULL : row.opt(key));
        return result;
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            if (array.optJSONObject(i) != null) result.add(array.optJSONObject(i));
        return result;
    }

    private static JSONObject json(String text) {
        try {
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException malformed) {
            throw new IllegalArgumentException(malformed.getMessage());
        }
    }

    static JSONObject put(JSONObject target, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) target.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException invalid) {
            throw new IllegalArgumentException(invalid);
        }
        return target;
    }
}
