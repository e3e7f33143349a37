package ru.zenlalor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The family space's client for its Supabase project: auth for the session, PostgREST functions
 * for the data. The system property "zenlalor.backend" points it at another address.
 */
public final class FamilyApi {
	/** Network work runs here, one call at a time. */
	static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "family-api");
		thread.setDaemon(true);
		return thread;
	});
	private static final String PROJECT_URL = "https://YOUR_PROJECT_REF.supabase.co";
	private static final String ANON_KEY = "YOUR_SUPABASE_ANON_KEY";
	private static FamilyApi instance;
	private final Context application;
	private final SharedPreferences session;
	private final String base;

	public static final class ApiError extends Exception {
		public final int status;
		/** The auth error code or the SQLSTATE from the response body. */
		public final String code;

		public ApiError(int status, String code) {
			super(status + " " + code);
			this.status = status;
			this.code = code;
		}
	}

	/** One client for the application, so every screen shares one session. */
	static synchronized FamilyApi get(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.application != application)
			instance = new FamilyApi(application);
		return instance;
	}

	private FamilyApi(Context application) {
		this.application = application;
		session = application.getSharedPreferences("family_session_v1", Context.MODE_PRIVATE);
		base = System.getProperty("zenlalor.backend", PROJECT_URL);
	}

	boolean signedIn() { return !session.getString("refresh", "").isEmpty(); }
	String userId() { return session.getString("user", ""); }
	String email() { return session.getString("email", ""); }

	void signIn(String email, String password) throws IOException, ApiError {
		keep(call("/auth/v1/token?grant_type=password",
			FamilyOutbox.fields("email", email, "password", password), ANON_KEY));
	}

	/** The phone forgets the session even when the backend can't be told. */
	void signOut() {
		try {
			if (signedIn()) call("/auth/v1/logout", new JSONObject(), token());
		} catch (IOException | ApiError ignored) {
		}
		session.edit().clear().commit();
	}

	JSONObject snapshot() throws IOException, ApiError { return (JSONObject) rpc("family_snapshot"); }
	JSONArray recipes() throws IOException, ApiError { return (JSONArray) rpc("family_recipes"); }
	JSONObject release() throws IOException, ApiError { return (JSONObject) rpc("latest_release"); }
	void saveName(String name) throws IOException, ApiError { rpc("save_name", "p_name", name); }
	void createFamily(String name) throws IOException, ApiError { rpc("create_family", "p_name", name); }

	/** Spaces and hyphens of the grouped code are dropped. */
	void joinFamily(String code) throws IOException, ApiError {
		rpc("join_family", "p_code", code.replaceAll("[\\s-]", "").toLowerCase(Locale.ROOT));
	}

	String createInvite() throws IOException, ApiError { return (String) rpc("create_invite"); }

	void wish(String recipeId, JSONObject wish, boolean active) throws IOException, ApiError {
		rpc("set_wish", "p_recipe_id", recipeId, "p_active", active);
	}

	void addWishes(List<String> recipeIds) throws IOException, ApiError {
		rpc("add_wishes", "p_recipe_ids", new JSONArray(recipeIds));
	}

	/** action "plan" adds or changes a plan, "remove" drops it; a new plan has no selection. */
	void choose(String wishId, JSONObject selection, int portions, String sauceId, String action)
		throws IOException, ApiError {
		rpc("choose_dish", "p_wish_id", wishId, "p_shopping_date",
			selection == null ? null : selection.optString("shopping_date"),
			"p_portions", portions, "p_sauce_key", sauceId, "p_action", action);
	}

	void favorite(String recipeId, boolean active) throws IOException, ApiError {
		rpc("set_favorite", "p_recipe_id", recipeId, "p_active", active);
	}

	void addReady(String recipeId) throws IOException, ApiError { rpc("add_ready", "p_recipe_id", recipeId); }

	void addManual(String title, String quantity) throws IOException, ApiError {
		rpc("add_manual", "p_title", title, "p_quantity", quantity);
	}

	boolean finish(String familyId, String wishId, String shoppingDate) throws IOException, ApiError {
		return Boolean.TRUE.equals(rpc("finish_dish", "p_family_id", familyId, "p_wish_id", wishId,
			"p_shopping_date", shoppingDate));
	}

	/** Applied only while both marks of the ingredient are at the revisions given. */
	boolean markIngredient(String familyId, String ingredientId, String kind, String target,
		long boughtRevision, long homeRevision) throws IOException, ApiError {
		return Boolean.TRUE.equals(rpc("mark_ingredient", "p_family_id", familyId,
			"p_ingredient_id", ingredientId, "p_kind", kind, "p_target", target,
			"p_bought_revision", boughtRevision, "p_home_revision", homeRevision));
	}

	/** Applied only while the purchase is still in the status seen. */
	boolean markManual(String familyId, String id, String seen, String state) throws IOException, ApiError {
		return Boolean.TRUE.equals(rpc("mark_manual", "p_family_id", familyId, "p_id", id,
			"p_seen", seen, "p_state", state));
	}

	/** An access token rejected by the backend is refreshed once and the call repeated. */
	private Object rpc(String name, Object... arguments) throws IOException, ApiError {
		JSONObject body = FamilyOutbox.fields(arguments);
		try {
			return call("/rest/v1/rpc/" + name, body, token());
		} catch (ApiError error) {
			if (error.status != 401) throw error;
			return call("/rest/v1/rpc/" + name, body, refresh());
		}
	}

	private synchronized String token() throws IOException, ApiError {
		if (!signedIn()) throw new ApiError(401, "session_expired");
		if (System.currentTimeMillis() < session.getLong("expires", 0))
			return session.getString("access", "");
		return refresh();
	}

	/** A refused refresh token ends the session. */
	private synchronized String refresh() throws IOException, ApiError {
		try {
			keep(call("/auth/v1/token?grant_type=refresh_token",
				FamilyOutbox.fields("refresh_token", session.getString("refresh", "")), ANON_KEY));
		} catch (ApiError refused) {
			session.edit().clear().commit();
			throw new ApiError(401, "session_expired");
		}
		return session.getString("access", "");
	}

	private void keep(Object answer) throws ApiError {
		if (!(answer instanceof JSONObject)) throw new ApiError(500, "invalid_response");
		JSONObject tokens = (JSONObject) answer;
		JSONObject user = tokens.optJSONObject("user");
		session.edit()
			.putString("access", tokens.optString("access_token"))
			.putString("refresh", tokens.optString("refresh_token"))
			.putLong("expires", System.currentTimeMillis() + tokens.optLong("expires_in") * 1000 - 30_000)
			.putString("user", user == null ? userId() : user.optString("id"))
			.putString("email", user == null ? email() : user.optString("email"))
			.commit();
	}

	private Object call(String path, JSONObject body, String bearer) throws IOException, ApiError {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		try {
			connection.setConnectTimeout(10_000);
			connection.setReadTimeout(20_000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("apikey", ANON_KEY);
			connection.setRequestProperty("Authorization", "Bearer " + bearer);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			Object value;
			try {
				value = text.trim().isEmpty() ? JSONObject.NULL : new JSONTokener(text).nextValue();
			} catch (JSONException unreadable) {
				throw new ApiError(status, "invalid_response");
			}
			if (status < 400) return value;
			JSONObject error = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
			// Auth answers carry error_code, PostgREST answers the SQLSTATE in code.
			throw new ApiError(status, error.optString("error_code", error.optString("code")));
		} finally {
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) return "";
		try (InputStream stream = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
			return bytes.toString("UTF-8");
		}
	}
}
