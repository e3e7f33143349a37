/*
 * Runs a shared family cooking screen that is built entirely in code: personal wishes, the family
 * cooking plan, a shopping list, family membership and a recipe catalog with a recipe detail view.
 * refresh() loads a snapshot and recipe list on FamilyApi.WORKER through perform(), caches them
 * per user in SharedPreferences, and on the main thread stores them in `data` and calls render(),
 * which rebuilds the whole view tree for the current tab or recipe. Simple edits go through
 * write(), which runs the call and then refreshes; shopping marks and "finish" actions are queued
 * in FamilyOutbox by enqueue() and sent one at a time by scheduleOutbox() and sendPending(). The
 * `busy` flag lets only one background job run at once, polling repeats every REFRESH_MS while the
 * activity is in the foreground and in a family, and navigation state is saved to the instance
 * Bundle and read back in onCreate().
 */
package ru.zenlalor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity keeps every piece of screen state in fields, so any change to what is shown means
 * updating a field and calling render() again.
 */
public final class FamilyActivity extends Activity {
	/**
	 * The index of each label is the tab value: 0 wishes, 1 cooking, 2 shopping, 3 family, 4
	 * recipes. render() and navigation() depend on this order.
	 */
	private static final String[] TABS = {
		"♡\nЖелания", "♨\nГотовим", "✓\nПокупки", "♧\nСемья", "▤\nРецепты"};
	/**
	 * This must match the position of the recipes label in TABS, because render() and navigation()
	 * compare `tab` against array indexes.
	 */
	private static final int RECIPES_TAB = 4;
	/**
	 * Palette in ARGB form, used for backgrounds, chips and text; RED marks warnings in the status
	 * line and MUTED marks normal notices.
	 */
	private static final int
		BG = 0xFFFFF8F1,
		CARD = 0xFFFFEFE2,
		PEACH = 0xFFFFE6D4,
		CORAL = 0xFFFFC0A2,
		GREEN = 0xFFE5EDDC,
		INK = 0xFF3E271D,
		MUTED = 0xFF79594B,
		RED = 0xFFA13226;
	/**
	 * Delay between silent background refreshes; schedulePoll() uses it only while the activity is
	 * in the foreground, idle and showing a family.
	 */
	private static final long REFRESH_MS = 8_000;
	/**
	 * Request code that onActivityResult() checks to tell that the personal quiz has returned.
	 */
	private static final int PERSONAL_QUIZ_REQUEST = 121;
	/**
	 * Intent extra holding a recipe id to open once family data has loaded; refresh() consumes it
	 * a single time.
	 */
	static final String EXTRA_RECIPE = "family.recipe";
	/**
	 * Every callback from background work is posted here, so `busy`, `data` and the views are only
	 * touched on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Kept as a single instance so that removeCallbacks() can cancel the pending poll in
	 * onPause(), perform() and schedulePoll().
	 */
	private final Runnable poll = () -> refresh(false);
	/**
	 * Same reason as `poll`: one instance lets scheduleOutbox() and onPause() cancel the queued
	 * flush.
	 */
	private final Runnable flushOutbox = this::sendPending;
	private FamilyApi api;
	private FamilyOutbox outbox;
	private LinearLayout body;
	private ScrollView scroll;
	private TextView status;
	/**
	 * Null until the first load finishes; OnlineData.guest() when signed out. Most screen builders
	 * assume it is non-null.
	 */
	private OnlineData data;
	/**
	 * True while a perform() job is running. New jobs, writes and sign-out are refused until the
	 * result is posted back.
	 */
	private boolean busy;
	/**
	 * Set between onResume() and onPause(). refresh(), the retry, polling and outbox sending all
	 * do nothing while it is false.
	 */
	private boolean foreground;
	private boolean favoritesOnly;
	/**
	 * Outbox id of the operation being sent right now. cancelFinish() refuses to remove it, and a
	 * failed job clears it.
	 */
	private String sendingOperation = "";
	/**
	 * Message about a queued change the server did not apply; refresh() shows it, and a successful
	 * enqueue() clears it.
	 */
	private String syncConflict = "";
	/**
	 * Copy of the outbox queue for the current scope, taken at render time, so pending() lookups
	 * match what is drawn.
	 */
	private List<JSONObject> pendingOperations = Collections.emptyList();
	/**
	 * Keys are a wish id, or wish id plus "/" plus shopping date for planned dishes; the collapsed
	 * or expanded state survives re-renders and is saved across recreation.
	 */
	private final Set<String> expandedCookingCards = new HashSet<>();
	/**
	 * Ingredient ids whose per-recipe breakdown is shown under the shopping row.
	 */
	private final Set<String> expandedIngredients = new HashSet<>();
	/**
	 * Sauce chosen on a recipe that is not yet planned, keyed by recipe id; selectedSauce() uses
	 * it when no cooking row exists.
	 */
	private final Map<String, String> sauceDrafts = new HashMap<>();
	/**
	 * -1 means "not chosen yet"; render() then opens recipes if the quiz is finished, otherwise
	 * wishes.
	 */
	private int tab = -1;
	/**
	 * Category of the inline catalog; an empty string means all categories.
	 */
	private String catalogCategory = "";
	/**
	 * Portions shown in the recipe detail; the +/− buttons keep it within 1 to 12.
	 */
	private int recipePortions = 2;
	/**
	 * A non-empty value makes render() show the recipe detail instead of a tab, as long as the
	 * recipe is still in the list.
	 */
	private String detailId = "";
	/**
	 * Together with detailPlanDate, identifies the cooking row the detail was opened from;
	 * activeRecipePlan() matches both.
	 */
	private String detailWishId = "";
	private String detailPlanDate = "";
	/**
	 * Scroll position of the screen that opened the detail, restored by onBackPressed().
	 */
	private int recipeOriginScroll;
	/**
	 * Scroll position to apply once; render() uses it only when data is present and then resets it
	 * to zero.
	 */
	private int restoredScreenScroll;
	/**
	 * When the detail was opened from the dialog catalog, this holds the mode, category and grid
	 * scroll so that back reopens the same dialog.
	 */
	private Bundle recipeOriginCatalog;
	private String pendingRecipe = "";
	/**
	 * Invite code formatted with hyphens for display; cleared on sign-out or an expired session.
	 */
	private String invite = "";
	/**
	 * Kept with `problem` because render() recreates the status view and has to apply the last
	 * notice again.
	 */
	private String notice = "";
	private boolean problem;
	/**
	 * True only after a successful refresh. Errors and conflicts reset it, and readyToWrite()
	 * refuses edits until the next refresh succeeds.
	 */
	private boolean fresh;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Draws behind the system bars on API 30 and above; the insets listener in render() adds
		// matching padding.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			getWindow().setDecorFitsSystemWindows(false);
		api = FamilyApi.get(this);
		outbox = new FamilyOutbox(this);
		// The intent extra is read first; a saved state below replaces it, which keeps a recipe
		// that was already consumed from being opened again.
		pendingRecipe = getIntent().getStringExtra(EXTRA_RECIPE);
		if (pendingRecipe == null) pendingRecipe = "";
		if (state != null) {
			pendingRecipe = state.getString("pendingRecipe", "");
			tab = state.getInt("tab", -1);
			catalogCategory = state.getString("catalogCategory", "");
			favoritesOnly = state.getBoolean("favoritesOnly");
			ArrayList<String> expanded =
				state.getStringArrayList("expandedCookingCards");
			if (expanded != null) expandedCookingCards.addAll(expanded);
			detailId = state.getString("detail", "");
			recipeOriginScroll = state.getInt("recipeOriginScroll");
			restoredScreenScroll = state.getInt("screenScroll");
			recipeOriginCatalog = state.getBundle("recipeOriginCatalog");
			detailWishId = state.getString("detailWish", "");
			detailPlanDate = state.getString("detailPlanDate", "");
			recipePortions = state.getInt("portions", 2);
		}
		// First render with data still null shows the "connecting" screen. The real load starts in
		// onResume().
		render(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		foreground = true;
		// Guest screens do not refresh by themselves. Any other case, including the very first
		// launch, loads and shows a status message.
		if (data == null || data.signedIn()) refresh(true);
	}

	@Override
	protected void onPause() {
		foreground = false;
		// Cancelling both timers stops network calls while paused; they are scheduled again after
		// the next refresh in onResume().
		handler.removeCallbacks(poll);
		handler.removeCallbacks(flushOutbox);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		state.putInt("tab", tab);
		state.putString("catalogCategory", catalogCategory);
		state.putString("pendingRecipe", pendingRecipe);
		state.putBoolean("favoritesOnly", favoritesOnly);
		state.putStringArrayList("expandedCookingCards",
			new ArrayList<>(expandedCookingCards));
		state.putString("detail", detailId);
		state.putInt("recipeOriginScroll", recipeOriginScroll);
		// The live scroll is saved only when a real screen is showing; otherwise a restored value
		// not yet used is kept so it is not lost by a second recreation.
		state.putInt("screenScroll", scroll != null && data != null
			? scroll.getScrollY() : restoredScreenScroll);
		state.putBundle("recipeOriginCatalog", recipeOriginCatalog);
		state.putString("detailWish", detailWishId);
		state.putString("detailPlanDate", detailPlanDate);
		state.putInt("portions", recipePortions);
		super.onSaveInstanceState(state);
	}

	/**
	 * Back first closes the recipe detail, restoring the previous scroll and, when the detail came
	 * from the dialog catalog, reopening that dialog with its saved category and grid scroll. Only
	 * with no detail open does it leave the activity.
	 */
	@Override
	public void onBackPressed() {
		if (!detailId.isEmpty()) {
			detailId = "";
			restoredScreenScroll = recipeOriginScroll;
			Bundle catalog = recipeOriginCatalog;
			recipeOriginCatalog = null;
			render(false);
			if (catalog != null) catalog(catalog.getBoolean("personal"),
				false, catalog);
		} else super.onBackPressed();
	}

	/**
	 * Loads a new snapshot unless a job is running or the activity is in the background. `current`
	 * is captured so the result can be compared with what is on screen and so the recipe list can
	 * be reused.
	 */
	private void refresh(boolean showStatus) {
		if (busy || !foreground) return;
		OnlineData current = data;
		perform(showStatus ? "Обновляем…" : null, () -> {
			// Signed-out users get an empty guest state with no network call.
			if (!api.signedIn()) return OnlineData.guest();
			String user = api.userId();
			SharedPreferences prefs = getSharedPreferences("family_cache_v1", MODE_PRIVATE);
			// Show the cached snapshot while the fresh one loads.
			if (current == null) {
				String raw = prefs.getString(user, "");
				if (!raw.isEmpty()) try {
					JSONObject cached = new JSONObject(raw);
					OnlineData cachedData = new OnlineData(user, api.email(),
						cached.getJSONObject("snapshot"),
						cached.getJSONArray("recipes"));
					handler.post(() -> {
						if (data != null || isFinishing() || isDestroyed()) return;
						data = cachedData;
						render(false);
					});
				} catch (JSONException unusable) {
					// A cache entry that can't be parsed is deleted so the next start does not try
					// it again.
					prefs.edit().remove(user).apply();
				}
			}
			JSONObject snapshot = api.snapshot();
			// No family means no recipes. The same user with a non-empty list reuses the array
			// already held, so the recipe list is downloaded only when the user changes or the
			// list is empty.
			JSONArray recipes = snapshot.optJSONObject("family") == null
				? new JSONArray()
				: current != null && current.user.equals(user)
					&& current.recipes.length() > 0
						? current.recipes : api.recipes();
			// The cache is rewritten only when the user changed or the snapshot text differs,
			// which avoids a disk write on every poll; leaving a family deletes it.
			if (snapshot.optJSONObject("family") != null) {
				if (current == null || !current.user.equals(user)
					|| !snapshot.toString().equals(current.snapshot.toString()))
					prefs.edit().putString(user, FamilyOutbox.fields(
						"snapshot", snapshot, "recipes", recipes).toString()).apply();
			} else prefs.edit().remove(user).apply();
			return new OnlineData(user, api.email(), snapshot, recipes);
		}, result -> {
			// Identical data does not re-render during polling, so scroll position and open
			// dialogs stay as they are.
			boolean changed = data == null || !result.sameScreenData(data);
			data = result;
			fresh = true;
			// Shows any stored conflict message as a warning, or clears the "Обновляем…" notice.
			setNotice(syncConflict,!syncConflict.isEmpty());
			// The recipe from the intent opens only once a family exists. It is cleared after a
			// single attempt even when that id is not in the list.
			boolean openPendingRecipe =
				data.hasFamily() && !pendingRecipe.isEmpty();
			if (openPendingRecipe) {
				if (recipe(pendingRecipe) != null) {
					detailId = pendingRecipe;
					recipeOriginScroll = 0;
					recipeOriginCatalog = null;
					restoredScreenScroll = 0;
					detailWishId = "";
					detailPlanDate = "";
					changed = true;
				}
				pendingRecipe = "";
			}
			// Scroll is kept except when a recipe is being opened or a different user's data has
			// replaced the screen.
			if (changed || showStatus) render(!openPendingRecipe
				&& (current == null || current.user.equals(result.user)));
			scheduleOutbox();
		});
	}

	/**
	 * Background work that may throw; the exception is passed to failure() on the main thread.
	 */
	private interface Job<T> { T run() throws Exception; }
	/**
	 * Main-thread continuation that receives the job result.
	 */
	private interface Done<T> { void accept(T result); }

	/**
	 * Runs one job at a time on FamilyApi.WORKER and posts the outcome back to the handler.
	 * Results that arrive after the activity is finishing or destroyed are dropped. `busy` is
	 * cleared before `done` runs, so `done` may start another job such as refresh();
	 * schedulePoll() then sees `busy` again and does not queue a poll.
	 */
	private <T> void perform(String message, Job<T> job, Done<T> done) {
		if (busy) return;
		busy = true;
		// Polling stops while a job runs, so a poll never collides with the job.
		handler.removeCallbacks(poll);
		if (message != null) setNotice(message, false);
		FamilyApi.WORKER.execute(() -> {
			try {
				T result = job.run();
				handler.post(() -> {
					if (isFinishing() || isDestroyed()) return;
					busy = false;
					done.accept(result);
					schedulePoll();
				});
			} catch (Exception error) {
				handler.post(() -> {
					if (isFinishing() || isDestroyed()) return;
					busy = false;
					// A failed job releases the in-flight outbox id, so the queued operation can
					// be cancelled or sent again later.
					sendingOperation = "";
					failure(error);
					schedulePoll();
				});
			}
		});
	}

	/**
	 * Turns an error into a user message, using the error code and HTTP status from
	 * FamilyApi.ApiError, or treating IOException as a connection problem. Most branches set
	 * `fresh` to false, so the next edit forces a refresh first.
	 */
	private void failure(Exception error) {
		if (error instanceof FamilyApi.ApiError) {
			FamilyApi.ApiError problem = (FamilyApi.ApiError) error;
			if (problem.code.equals("session_expired")) {
				// An expired session drops to the guest screen and forgets the invite and open
				// recipe, so the login form appears.
				data = OnlineData.guest();
				invite = "";
				detailId = "";
				setNotice("Войдите снова. Срок сеанса истёк.", true);
				render(false);
			} else if (problem.code.equals("invalid_credentials")
				|| problem.code.equals("email_not_confirmed"))
				setNotice("Проверьте почту, пароль и подтверждение аккаунта.", true);
			else if (problem.code.equals("22023"))
				setNotice("Этот код приглашения не действует. Попросите новый.", true);
			else if (problem.code.equals("23514"))
				setNotice("Не удалось выполнить действие. Проверьте, сколько "
					+ "участников уже в семье.", true);
			else if (problem.code.equals("23505")
				|| problem.code.equals("40001") || problem.status == 409) {
				// Conflict codes mark the data as stale and reload automatically after a short
				// delay instead of asking the user.
				fresh = false;
				setNotice("Данные изменились. Обновляем список — затем проверьте результат.", true);
				scheduleRetry();
			}
			else if (problem.status == 429)
				setNotice("Слишком много запросов. Попробуйте чуть позже.", true);
			else {
				fresh = false;
				setNotice("Сервер отклонил запрос. Нажмите «Обновить».", true);
			}
		} else if (error instanceof IOException) {
			fresh = false;
			setNotice("Нет связи с сервером. Проверьте интернет и обновите список.", true);
		} else {
			fresh = false;
			setNotice("Не удалось загрузить данные. Попробуйте обновить список.", true);
		}
		// When nothing was ever loaded, re-render so the connecting screen can offer its Refresh
		// button, which is hidden while `busy`.
		if (data == null) render(false);
	}

	/**
	 * Retries 400 ms later. refresh() checks again for the foreground and `busy`, so a retry
	 * during another job is skipped.
	 */
	private void scheduleRetry() {
		if (!foreground) return;
		handler.postDelayed(() -> refresh(true), 400);
	}

	/**
	 * Removes the old poll first, so at most one is pending; the poll runs only for signed-in
	 * family screens.
	 */
	private void schedulePoll() {
		handler.removeCallbacks(poll);
		if (foreground && !busy && data != null && data.hasFamily())
			handler.postDelayed(poll, REFRESH_MS);
	}

	/**
	 * Gate for every edit: refuses while a job runs and, when the last load failed, starts a
	 * refresh and refuses this edit so it is never based on stale data.
	 */
	private boolean readyToWrite() {
		if (busy) {
			Toast.makeText(this, "Подождите, список обновляется",
				Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!fresh) {
			setNotice("Обновите список перед изменением.", true);
			refresh(true);
			return false;
		}
		return true;
	}

	/**
	 * Immediate edit: after the call succeeds the screen reloads, and a failure goes through
	 * failure().
	 */
	private void write(Job<Void> job) {
		if (!readyToWrite()) return;
		hideKeyboard();
		perform("Сохраняем…", job, ignored -> refresh(true));
	}

	/**
	 * Outbox key made of user id and family id, so queued changes never leak between accounts or
	 * families. Call it only when `data` has a family, since a missing family object would throw
	 * here.
	 */
	private String outboxScope() {
		return data.user + ":"
			+ data.snapshot.optJSONObject("family").optString("id");
	}

	/**
	 * Linear search of the render-time queue by operation type and key. Callers use it to show
	 * "Ждёт отправки" and to refuse queuing a second change for the same item.
	 */
	private JSONObject pending(String type, String key) {
		for (JSONObject operation : pendingOperations)
			if (type.equals(operation.optString("type"))
				&& key.equals(operation.optString("key"))) return operation;
		return null;
	}

	/**
	 * Stores the operation on the phone first. On success any conflict message is dropped, the
	 * screen redraws in place to show the queued state, and sending is scheduled; if storing
	 * fails, nothing is queued and a warning is shown.
	 */
	private void enqueue(JSONObject operation, long sendDelay) {
		if (!outbox.append(outboxScope(),
			operationWithTiming(operation, sendDelay)))
			setNotice("Не удалось сохранить изменение на телефоне. "
				+ "Попробуйте ещё раз.", true);
		else {
			syncConflict = "";
			render(true);
			scheduleOutbox();
		}
	}

	/**
	 * Gives each operation a random id, which sendPending() and cancelFinish() use to remove it,
	 * and an earliest send time. For example, a delay of 8000 ms means the operation stays in the
	 * queue for eight seconds, during which it can be cancelled.
	 */
	private JSONObject operationWithTiming(JSONObject operation, long sendDelay) {
		try {
			return operation.put("id", UUID.randomUUID().toString())
				.put("send_after", System.currentTimeMillis() + sendDelay);
		} catch (JSONException invalid) {
			throw new IllegalArgumentException(invalid);
		}
	}

	/**
	 * Schedules a flush for the head of the queue only. If its send_after is 5 s away the flush
	 * posts in 5000 ms; a time already past gives 0, so it runs at once.
	 */
	private void scheduleOutbox() {
		handler.removeCallbacks(flushOutbox);
		if (!foreground || busy || data == null || !data.hasFamily()) return;
		List<JSONObject> queued = outbox.pending(outboxScope());
		if (queued.isEmpty()) return;
		long delay = Math.max(0,
			queued.get(0).optLong("send_after") - System.currentTimeMillis());
		handler.postDelayed(flushOutbox, delay);
	}

	/**
	 * Sends the oldest queued operation once it is due. User and family id are captured on the
	 * main thread, and the background job checks that the same user is still signed in, so a
	 * change is never sent under another account.
	 */
	private void sendPending() {
		if (!foreground || busy || data == null || !data.hasFamily()) return;
		String scope = outboxScope();
		String user = data.user;
		String familyId = data.snapshot.optJSONObject("family").optString("id");
		List<JSONObject> queued = outbox.pending(scope);
		if (queued.isEmpty()) return;
		JSONObject operation = queued.get(0);
		// The head may not be due yet, for example a finish queued with a delay; re-arm the timer
		// instead of sending early.
		if (operation.optLong("send_after") > System.currentTimeMillis()) {
			scheduleOutbox();
			return;
		}
		sendingOperation = operation.optString("id");
		perform(null, () -> {
			// Treated as an expired session, which sends the user to the login screen and keeps
			// the operation on the phone.
			if (!api.signedIn() || !user.equals(api.userId()))
				throw new FamilyApi.ApiError(401, "session_expired");
			return FamilyOutbox.send(api, familyId, operation);
		}, accepted -> {
			// The id is read back from the field rather than from `operation`, because failure()
			// clears the field if the job failed.
			String confirmedId = sendingOperation;
			sendingOperation = "";
			// If the stored queue can't be updated, the sent operation stays queued; the flow
			// stops here without a refresh.
			if (!outbox.remove(scope, confirmedId)) {
				setNotice("Не удалось обновить очередь на телефоне. "
					+ "Повторим при обновлении списка.", true);
				return;
			}
			// `accepted` false means the server rejected the change as outdated; the message names
			// the item so the user can redo it on the new data.
			if (!accepted) syncConflict = "Изменение для «"
				+ operation.optString("title")
				+ "» не применено: общий список изменился. "
				+ "Проверьте позицию и повторите действие.";
			// Reloading also calls scheduleOutbox(), which sends the next queued operation.
			refresh(true);
		});
	}

	/**
	 * Undoes a queued "finish" before it is sent. An operation already in flight can't be taken
	 * back, so the user only gets a toast.
	 */
	private void cancelFinish(JSONObject operation) {
		String id = operation.optString("id");
		if (id.equals(sendingOperation)) {
			Toast.makeText(this, "Завершение уже отправляется",
				Toast.LENGTH_SHORT).show();
			return;
		}
		if (!outbox.remove(outboxScope(), id)) {
			setNotice("Не удалось отменить завершение. Попробуйте ещё раз.", true);
			return;
		}
		render(true);
		scheduleOutbox();
	}

	/**
	 * Stores the notice even when no status view exists yet, so the next render() can show it; an
	 * empty value hides the line.
	 */
	private void setNotice(String value, boolean warning) {
		notice = value;
		problem = warning;
		if (status == null) return;
		status.setText(value);
		status.setTextColor(warning ? RED : MUTED);
		status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Rebuilds the entire view tree from fields and `data`, then replaces the content view. With
	 * keepScroll the current scroll is carried over; a pending restoredScreenScroll takes priority
	 * once data exists. Every click handler is a new lambda over the latest state, so nothing from
	 * an older tree stays active.
	 */
	private void render(boolean keepScroll) {
		int screenScroll = keepScroll && scroll != null
			? scroll.getScrollY()
			: 0;
		if (data != null && restoredScreenScroll > 0) {
			screenScroll = restoredScreenScroll;
			restoredScreenScroll = 0;
		}
		// Refreshes the queue snapshot that pending() reads during this render.
		pendingOperations = data == null || !data.hasFamily()
			? Collections.emptyList() : outbox.pending(outboxScope());
		LinearLayout root = column();
		root.setBackgroundColor(BG);
		root.setPadding(dp(16), dp(8), dp(16), dp(8));
		// On API 30 and above the padding grows by the system bar and keyboard insets, and the
		// insets are consumed so children don't apply them again; older versions keep the fixed
		// padding.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return insets;
			Insets bars = insets.getInsets(
				WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
			view.setPadding(dp(16) + bars.left, dp(8) + bars.top,
				dp(16) + bars.right, dp(8) + bars.bottom);
			return WindowInsets.CONSUMED;
		});
		LinearLayout header = row();
		Button back = button("←", BG, false);
		back.setContentDescription("Назад");
		header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
		back.setOnClickListener(view -> onBackPressed());
		LinearLayout brand = column();
		// In detail mode the header title becomes the recipe name and the caption is hidden.
		JSONObject openedRecipe = detailId.isEmpty() ? null : recipe(detailId);
		TextView title = openedRecipe == null
			? text("На двоих ♡", 27, true)
			: new RecipeReadingLayout(this)
				.heading(openedRecipe.optString("title"), 21);
		if (openedRecipe == null) title.setTypeface(Typeface.create("serif", Typeface.BOLD_ITALIC));
		title.setGravity(Gravity.CENTER);
		if (openedRecipe != null) title.setPadding(dp(6), dp(5), dp(6), dp(5));
		add(brand,title);
		TextView caption = text("Семейные рецепты", 13, false);
		caption.setTextColor(MUTED);
		caption.setGravity(Gravity.CENTER);
		if (openedRecipe == null) add(brand, caption);
		header.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		// The refresh button is hidden on the guest screen, where there is nothing to load.
		if (data == null || data.signedIn()) {
			Button refresh = button("↻", PEACH, false);
			refresh.setContentDescription("Обновить");
			header.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));
			refresh.setOnClickListener(view -> refresh(true));
		}
		add(root, header);
		if (openedRecipe != null) {
			View divider = new View(this);
			divider.setBackgroundColor(PEACH);
			root.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
			gap(root, 5);
		}
		// The status view is new on every render, so the stored notice is applied again right
		// after.
		status = text("", 14, false);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		status.setPadding(dp(8), dp(6), dp(8), dp(6));
		add(root, status);
		setNotice(notice, problem);
		// Shows how many changes are waiting in the phone queue for this account and family.
		if (!pendingOperations.isEmpty()) {
			TextView pendingStatus = text("Сохранено на телефоне · ждёт отправки: "
				+ pendingOperations.size(), 13, false);
			pendingStatus.setTextColor(MUTED);
			pendingStatus.setPadding(dp(8), dp(4), dp(8), dp(4));
			add(root, pendingStatus);
		}
		scroll = new ScrollView(this);
		scroll.setFillViewport(false);
		scroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
		body = column();
		body.setPadding(0, dp(8), 0, dp(16));
		scroll.addView(body);
		// Chooses the screen: connecting (no data), login (no user), family setup (no family),
		// then detail or the current tab.
		if (data == null) {
			heading("Семья онлайн", "Подключение к общему списку");
			if (!busy) action(body, "Обновить", true, () -> refresh(true));
		} else if (!data.signedIn()) login();
		else if (!data.hasFamily()) setup();
		else {
			// First choice of tab: recipes once the personal quiz is complete, otherwise the
			// wishes tab where the quiz is offered.
			if (tab == -1) {
				Preferences.Profile personalProfile =
					PersonalQuizActivity.profile(this, data.user);
				tab = personalProfile.quizCompleted() ? RECIPES_TAB : 0;
			}
			// A detail id whose recipe vanished from the list falls back to the tab screen; the
			// tab bar is hidden while a detail is open.
			if (!detailId.isEmpty() && recipe(detailId) != null) recipeDetail(recipe(detailId));
			else {
				if (tab == 0) wishes();
				if (tab == 1) cooking();
				if (tab == 2) shopping();
				if (tab == 3) family();
				if (tab == RECIPES_TAB) catalog(false, true);
				navigation(root);
			}
		}
		setContentView(root);
		// New views need insets applied again, otherwise the padding from the listener would be
		// lost.
		root.requestApplyInsets();
		restoreScroll(scroll, screenScroll);
	}

	/**
	 * Scrolling before layout has no effect because the content has no height yet, so the position
	 * is applied on the first layout pass and the one-shot listener removes itself.
	 */
	private void restoreScroll(ScrollView target, int value) {
		if (value <= 0) return;
		target.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom,
				int oldLeft, int oldTop, int oldRight, int oldBottom) {
				target.removeOnLayoutChangeListener(this);
				target.scrollTo(0, value);
			}
		});
	}

	/**
	 * Sign-in form: the address must match the platform email pattern and the password must be
	 * non-empty before the call starts. The password field is excluded from saved view state and
	 * cleared after a successful sign-in.
	 */
	private void login() {
		TextView mark = text("♡", 58, true);
		mark.setGravity(Gravity.CENTER);
		mark.setTextColor(0xFFC65D38);
		add(body, mark);
		heading("Готовьте вместе", "Ваши желания, рецепты и покупки в одной семье.");
		EditText email = field(body, "Электронная почта", "Введите почту",
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
			254);
		EditText password = field(body, "Пароль", "Введите пароль",
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
			256);
		email.setAutofillHints("emailAddress");
		password.setAutofillHints("password");
		password.setSaveEnabled(false);
		CheckBox reveal = new CheckBox(this);
		reveal.setText("Показать пароль");
		reveal.setTextColor(INK);
		reveal.setOnCheckedChangeListener((view, checked) -> {
			// Switching between plain and masked text moves the cursor to the start, so the cursor
			// is put back at the end.
			password.setTransformationMethod(checked ? null
				: PasswordTransformationMethod.getInstance());
			password.setSelection(password.length());
		});
		add(body, reveal);
		gap(body, 8);
		action(body, "Войти", true, () -> {
			// Ignores taps while another job runs, so two sign-ins can't overlap.
			if (busy) return;
			String address = value(email);
			if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
				email.setError("Введите адрес электронной почты");
				return;
			}
			String secret = password.getText().toString();
			if (secret.isEmpty()) {
				password.setError("Введите пароль");
				return;
			}
			hideKeyboard();
			perform("Входим…", () -> { api.signIn(address, secret); return null; },
				ignored -> {
					password.setText("");
					refresh(true);
				});
		});
		paragraph(body, "У каждого свой аккаунт. Для этой версии используйте "
			+ "почту и пароль, созданные в настройках проекта.");
	}

	/**
	 * Shown to a signed-in user without a family. Both paths save the display name first, in the
	 * same background job as the create or join call.
	 */
	private void setup() {
		heading("Ваша семья", "Создайте семью или присоединитесь по коду.");
		EditText name = field(body, "Ваше имя", "Как вас показать в списке",
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80);
		// Prefills the name already stored in the snapshot, if any.
		name.setText(data.name());
		gap(body, 10);
		LinearLayout create = card(body, CARD);
		add(create, text("Создать семью", 21, true));
		paragraph(create, "Затем получите код приглашения.");
		EditText familyName = field(create, "Название семьи", "Наша семья",
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 80);
		action(create, "Создать семью", true, () -> {
			String person = value(name);
			String family = value(familyName);
			if (person.isEmpty()) { name.setError("Введите имя"); return; }
			if (family.isEmpty()) { familyName.setError("Введите название семьи"); return; }
			write(() -> { api.saveName(person); api.createFamily(family); return null; });
		});
		gap(body, 12);
		LinearLayout join = card(body, CARD);
		add(join, text("Присоединиться", 21, true));
		paragraph(join, "Вставьте код, который вам передали.");
		EditText code = field(join, "Код приглашения", "Вставьте код",
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, 64);
		action(join, "Присоединиться", false, () -> {
			String person = value(name);
			String inviteCode = value(code);
			if (person.isEmpty()) { name.setError("Введите имя"); return; }
			// Accepts codes typed with or without spaces and hyphens; after removing them, exactly
			// 24 hex characters must remain, which matches the hyphen-grouped form family() shows.
			if (!inviteCode.replaceAll("[\\s-]", "").matches("(?i)[0-9a-f]{24}")) {
				code.setError("Проверьте код из раздела «Семья»");
				return;
			}
			write(() -> { api.saveName(person); api.joinFamily(inviteCode); return null; });
		});
		action(body, "Выйти из аккаунта", false, this::signOut);
	}

	/**
	 * Lists only the current user's active wishes, with a card for taste-based suggestions. The
	 * quiz button is shown until the quiz is complete and shows progress as answered out of
	 * Preferences.total().
	 */
	private void wishes() {
		heading("Хочу поесть", "Мои пожелания");
		LinearLayout profileCard = card(body, PEACH);
		add(profileCard, text("Мой вкус", 21, true));
		Preferences.Profile profile =
			PersonalQuizActivity.profile(this, data.user);
		int answered = profile.count();
		if (!profile.quizCompleted()) action(profileCard, answered > 0
				? "Мой квиз · " + answered + " из " + Preferences.total()
				: "Пройти квиз", false, this::openPersonalQuiz);
		action(profileCard, "Рецепты по моему вкусу", true,
			() -> catalog(true));
		gap(body,12);
		boolean any = false;
		for (JSONObject wish : rows(data.snapshot, "wishes")) {
			if (!wish.optBoolean("active") || !wish.optString("author_id").equals(data.user))
				continue;
			any = true;
			String recipeId = wish.optString("recipe_id");
			JSONObject recipe = recipe(recipeId);
			// A null wish id keeps the card's actions visible instead of collapsed.
			LinearLayout item = dishCard(recipe, "♡ В списке желаний", 2, null, null);
			action(item, "Убрать из желаний", false, () -> write(() -> {
				// Passes the existing wish row with false, which removes the dish from the wish
				// list.
				api.wish(recipeId, wish, false);
				return null;
			}));
		}
		if (!any) paragraph(body, "Откройте каталог и отметьте блюда, которые хотите поесть.");
		action(body, "＋ Добавить блюдо", true, this::catalog);
	}

	/**
	 * The quiz is opened for the signed-in account, and onActivityResult() reacts when it closes.
	 */
	private void openPersonalQuiz() {
		Intent quiz = new Intent(this, PersonalQuizActivity.class);
		quiz.putExtra("account", data.user);
		startActivityForResult(quiz, PERSONAL_QUIZ_REQUEST);
	}

	/**
	 * After the quiz, a user still on the wishes tab with a completed quiz moves to the recipes
	 * tab; otherwise the screen redraws in place to update quiz progress.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request == PERSONAL_QUIZ_REQUEST && this.data != null
			&& this.data.hasFamily()) {
			if (tab == 0 && PersonalQuizActivity.profile(this,
				this.data.user).quizCompleted()) openTab(RECIPES_TAB);
			else render(true);
		}
	}

	/**
	 * Opens the full catalog as a dialog.
	 */
	private void catalog() { catalog(false); }

	private void catalog(boolean personalTaste) {
		catalog(personalTaste, false);
	}

	private void catalog(boolean personalTaste, boolean inline) {
		catalog(personalTaste, inline, null);
	}

	/**
	 * Draws the catalog either into the screen body (recipes tab, `inline`) or into a dialog.
	 * Taste mode first checks the quiz profile and explains the problem instead of opening. Grid
	 * sizing comes from the visible window, recipes are filtered (and in taste mode scored and
	 * sorted), and clicking a category chip fills the grid; `restored` brings back the category
	 * and scroll of a dialog closed to show a recipe.
	 */
	private void catalog(boolean personalTaste, boolean inline,
		Bundle restored) {
		if (data == null || !data.hasFamily()) return;
		Preferences.Profile profile =
			PersonalQuizActivity.profile(this, data.user);
		if (personalTaste) {
			String unacceptableTaste =
				RecipeBook.profileGate(profile, "Мой квиз");
			// Taste mode needs at least one quiz answer and no message from
			// RecipeBook.profileGate(); otherwise a dialog explains why and offers the quiz.
			if (profile.count() == 0 || !unacceptableTaste.isEmpty()) {
				new AlertDialog.Builder(this)
					.setTitle("Мой вкус")
					.setMessage(profile.count() == 0
						? "Сначала заполните свой квиз о продуктах."
						: unacceptableTaste)
					.setPositiveButton("Открыть квиз",
						(tasteDialog, choice) -> openPersonalQuiz())
					.setNegativeButton("Закрыть", null)
					.show();
				return;
			}
		}
		Dialog dialog = inline ? null : new Dialog(this);
		LinearLayout panel = inline ? body
			: column();
		if (!inline) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			panel.setPadding(dp(12), dp(12), dp(12), dp(6));
			panel.setBackground(shape(BG, Color.TRANSPARENT, 18));
		}
		String title = personalTaste ? "По моему вкусу"
			: inline && favoritesOnly ? "Избранное" : "Рецепты семьи";
		TextView heading = text(title, 24, true);
		heading.setPadding(dp(4), 0, 0, 0);
		add(panel, heading);
		if (inline) action(panel, favoritesOnly
			? "Показать все рецепты" : "☆ Избранное", false, () -> {
			favoritesOnly = !favoritesOnly;
			catalogCategory = "";
			render(false);
		});
		gap(panel, 8);
		Rect visible = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
		// Uses the visible frame, which excludes the system bars, falling back to the full display
		// width before the window has been measured.
		int screenWidth = visible.width() > 0
			? visible.width() : getResources().getDisplayMetrics().widthPixels;
		// Width is capped at 480 dp. Example at density 1 with a 360 px wide screen in dialog
		// mode: min(480, 360 − 28) = 332.
		int dialogWidth = Math.min(dp(480), screenWidth - dp(inline ? 32 : 28));
		int gap = dp(8), margins = dp(24);
		// Two columns with one gap; the dialog also subtracts its 24 dp margins. Continuing the
		// example: (332 − 24 − 8) / 2 = 150.
		int columnWidth = (dialogWidth - (inline ? 0 : margins) - gap) / 2;
		// Height left for the grid after the heading, chips and buttons; taste mode reserves more
		// for its hint and add button, and it never goes below 96 dp.
		int catalogHeight = Math.max(dp(96),
			visible.height() - dp(personalTaste ? 235 : 195));
		int verticalGap = gap * 2;
		// A row is at most square and small enough for three rows to fit. Example with a 640 px
		// high frame, not in taste mode: catalog 445, (445 − 16) / 3 = 143, min(150, 143) = 143.
		int rowHeight = Math.max(dp(96),
			Math.min(columnWidth, (catalogHeight - verticalGap) / 3));
		List<JSONObject> visibleRecipes = new ArrayList<>();
		Map<String, Integer> ratings = new HashMap<>();
		for (JSONObject recipe : objects(data.recipes)) {
			// Favorites mode shows favorited recipes even if archived; every other mode hides
			// recipes marked inactive.
			if (inline && favoritesOnly) {
				if (!isFavorite(recipe.optString("id"))) continue;
			} else if (!recipe.optBoolean("active", true)) continue;
			if (personalTaste) {
				List<String> ingredients = new ArrayList<>();
				for (JSONObject ingredient : rows(recipe, "nd_recipe_ingredients"))
					ingredients.add(ingredient.optString("ingredient_id"));
				int score = PersonalTaste.score(profile, ingredients,
					recipe.optString("tag"), recipe.optString("category"));
				// A negative score excludes the recipe for this profile; other scores are kept for
				// sorting.
				if (score < 0) continue;
				ratings.put(recipe.optString("id"), score);
			}
			visibleRecipes.add(recipe);
		}
		if (personalTaste) {
			// Highest score first.
			visibleRecipes.sort(Comparator.comparingInt((JSONObject recipe) ->
				ratings.get(recipe.optString("id"))).reversed());
			paragraph(panel, "Удерживайте карточку, чтобы выбрать несколько блюд. Проверьте полный состав перед готовкой.");
			// An empty result lets the user edit the quiz; taste mode always runs as a dialog, so
			// `dialog` is present here.
			if (visibleRecipes.isEmpty()) action(panel, "Изменить ответы",
				false, () -> {
					dialog.dismiss();
					openPersonalQuiz();
				});
		}
		HorizontalScrollView tabs = new HorizontalScrollView(this);
		tabs.setHorizontalScrollBarEnabled(false);
		LinearLayout categories = row();
		tabs.addView(categories);
		add(panel, tabs);
		gap(panel, 8);
		LinearLayout grid = column();
		ScrollView gridScrollView = inline ? null : new ScrollView(this);
		if (inline) {
			add(panel, grid);
		} else {
			gridScrollView.addView(grid);
			panel.addView(gridScrollView, new LinearLayout.LayoutParams(MATCH_PARENT, dp(96)));
		}
		// Insertion-ordered selection for bulk wish adding in taste mode; it survives category
		// switches because every chip shares this set.
		Set<String> selectedWishes = new LinkedHashSet<>();
		Button addMany = button("Добавить в желания", CORAL, true);
		// One-element arrays let the click lambdas change these values.
		String[] activeCategory = {""};
		TextView selectionStatus = text("", 14, false);
		selectionStatus.setVisibility(View.GONE);
		boolean[] addingWishes = {false};
		Runnable updateSelection = () -> {
			addMany.setVisibility(selectedWishes.isEmpty() ? View.GONE : View.VISIBLE);
			addMany.setText("Добавить в желания · " + selectedWishes.size());
		};
		if (personalTaste) {
			add(panel, selectionStatus);
			add(panel, addMany);
			updateSelection.run();
			// Adds every selected dish in one call. The job catches its own errors and returns
			// false, so failure() is not used and the selection is kept for a retry. While the
			// call runs, `addingWishes` blocks taps, long presses and a second send.
			View.OnClickListener addSelected = ignored -> {
				if (addingWishes[0]) return;
				if (busy) {
					selectionStatus.setText(
						"Список обновляется. Выбор сохранён, попробуйте ещё раз.");
					selectionStatus.setVisibility(View.VISIBLE);
					return;
				}
				List<String> ids = new ArrayList<>(selectedWishes);
				addingWishes[0] = true;
				addMany.setEnabled(false);
				selectionStatus.setText("Добавляем блюда…");
				selectionStatus.setVisibility(View.VISIBLE);
				perform(null, () -> {
					try {
						api.addWishes(ids);
						return true;
					} catch (Exception error) {
						return false;
					}
				}, saved -> {
					addingWishes[0] = false;
					addMany.setEnabled(true);
					if (saved) {
						// Only the ids actually sent are removed; if none are left the dialog
						// closes, then the screen reloads to show the new wishes.
						selectedWishes.removeAll(ids);
						if (selectedWishes.isEmpty()) dialog.dismiss();
						else updateSelection.run();
						selectionStatus.setVisibility(View.GONE);
						refresh(true);
					} else {
						selectionStatus.setText(
							"Не удалось отправить. Выбор сохранён.");
						addMany.setText("Повторить · " + selectedWishes.size());
					}
				});
			};
			addMany.setOnClickListener(addSelected);
		}
		// The empty key means all recipes. "ready" shows only ready-to-buy products, and every
		// other key shows cooked dishes of that category, excluding ready-to-buy items.
		String[][] categoryPairs = {{"", "Все"}, {"soups", "Супы"},
			{"mains", "Вторые"}, {"porridge", "Каши"}, {"pies", "Пироги"},
			{"desserts", "Десерты"}, {"breakfast", "Завтраки"},
			{"salads", "Салаты"}, {"sides", "Гарниры"}, {"ready", "Готовые сладости"}};
		// The inline catalog remembers its category in a field; the dialog takes it from the
		// Bundle saved when it was closed to open a recipe.
		if (inline) {
			activeCategory[0] = catalogCategory;
		} else if (restored != null) {
			activeCategory[0] = restored.getString("category", "");
		}
		int chipGap = dp(8);
		int initialSelectedIndex = 0;
		for (String[] category : categoryPairs) {
			if (category[0].equals(activeCategory[0]))
				initialSelectedIndex = categories.getChildCount();
			Button tab = button(category[1], PEACH, false);
			LinearLayout.LayoutParams chipLayout =
				new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			chipLayout.rightMargin = chipGap;
			categories.addView(tab, chipLayout);
			// Highlights the tapped chip, filters the recipes already chosen for this catalog, and
			// rebuilds the grid.
			tab.setOnClickListener(ignored -> {
				activeCategory[0] = category[0];
				if (inline) catalogCategory = category[0];
				for (int i = 0; i < categories.getChildCount(); i++) {
					View child = categories.getChildAt(i);
					boolean selected = child == tab;
					child.setSelected(selected);
					child.setBackground(shape(selected ? CORAL : PEACH, 0, 22));
				}
				List<JSONObject> filtered = new ArrayList<>();
				for (JSONObject recipe : visibleRecipes) {
					if (!category[0].isEmpty()) {
						if (category[0].equals("ready")
							? !recipe.optBoolean("ready_to_buy")
							: recipe.optBoolean("ready_to_buy")
								|| !category[0].equals(recipe.optString("category")))
							continue;
					}
					filtered.add(recipe);
				}
				fillRecipeGrid(gridScrollView, grid, filtered, columnWidth,
					rowHeight, catalogHeight, gap, personalTaste ? selectedWishes : null,
					updateSelection, () -> addingWishes[0], recipeId -> {
						// Opening a recipe from the dialog saves the mode, category and grid
						// scroll and closes the dialog, so onBackPressed() can reopen it the same
						// way.
						Bundle origin = null;
						if (dialog != null) {
							origin = new Bundle();
							origin.putBoolean("personal", personalTaste);
							origin.putString("category", activeCategory[0]);
							origin.putInt("scroll", gridScrollView.getScrollY());
							dialog.dismiss();
						}
						openRecipe(recipeId, 2, null, origin);
					});
			});
		}
		// Clicking the initial chip in code draws the first grid; scrolling the chip strip waits
		// for layout, when the chip has a position.
		View initialTab = categories.getChildAt(initialSelectedIndex);
		initialTab.performClick();
		tabs.post(() -> tabs.scrollTo(initialTab.getLeft(), 0));
		// The inline catalog is part of the page, so it needs no close button or window setup.
		if (inline) return;
		Button close = button("Закрыть", BG, false);
		close.setTextColor(MUTED);
		LinearLayout.LayoutParams closeLayout =
			new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		closeLayout.gravity = Gravity.END;
		panel.addView(close, closeLayout);
		close.setOnClickListener(ignored -> dialog.dismiss());
		dialog.setContentView(panel);
		// A transparent window lets the panel's rounded background show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		if (restored != null) restoreScroll(gridScrollView,
			restored.getInt("scroll"));
		dialog.show();
		// The width has to be set after show(), when the dialog window exists.
		dialog.getWindow().setLayout(dialogWidth, WRAP_CONTENT);
	}

	/**
	 * Clears the grid and lays out recipes two per row, highlighting the user's active wishes.
	 * When `selectedIds` is given, long press toggles selection and, while anything is selected, a
	 * tap toggles too; otherwise a tap opens the recipe. In the dialog, the scroll view's height
	 * is then fitted to at most three rows.
	 */
	private void fillRecipeGrid(ScrollView scroll, LinearLayout grid,
		List<JSONObject> recipes, int columnWidth, int rowHeight,
		int maximumHeight, int gap, Set<String> selectedIds,
		Runnable updateSelection, BooleanSupplier adding,
		Consumer<String> openDetail) {
		grid.removeAllViews();
		if (recipes.isEmpty()) paragraph(grid, "В этом разделе пока нет блюд.");
		for (int offset = 0; offset < recipes.size(); offset += 2) {
			LinearLayout line = row();
			line.setGravity(Gravity.TOP);
			for (int column = 0; column < 2; column++) {
				int index = offset + column;
				if (index >= recipes.size()) break;
				JSONObject recipe = recipes.get(index);
				String recipeId = recipe.optString("id");
				JSONObject myWish = myWish(recipeId);
				boolean inWishes = myWish != null && myWish.optBoolean("active");
				LinearLayout recipeCell = column();
				recipeCell.setPadding(dp(5), dp(6), dp(5), dp(5));
				recipeCell.setBackground(shape(PEACH, inWishes ? 0xFFF68F6B : Color.TRANSPARENT, 13));
				View picture = recipeImage(recipe, true);
				picture.setImportantForAccessibility(
					View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				int imageHeight = Math.max(dp(52), rowHeight - dp(56));
				recipeCell.addView(picture,
					new LinearLayout.LayoutParams(MATCH_PARENT,imageHeight));
				String name = recipe.optString("title");
				TextView caption = text(inWishes ? "♡ " + name : name, 14, true);
				caption.setGravity(Gravity.CENTER);
				caption.setMinLines(2);
				caption.setImportantForAccessibility(
					View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				add(recipeCell, caption);
				recipeCell.setContentDescription(name + (inWishes ? ", в списке желаний" : ""));
				recipeCell.setFocusable(true);
				// Redraws one cell for its current state: selected (green, check mark), in wishes
				// (border, heart) or plain, including the accessibility description.
				Runnable refreshSelection = () -> {
					boolean selected = selectedIds != null && selectedIds.contains(recipeId);
					recipeCell.setSelected(selected);
					recipeCell.setBackground(shape(
						selected ? GREEN : PEACH,
						selected ? 0xFF4D7849 : inWishes ? 0xFFF68F6B : Color.TRANSPARENT,
						13));
					caption.setText((selected ? "✓ " : inWishes ? "♡ " : "") + name);
					recipeCell.setContentDescription(name + (selected
						? ", выбрано" : inWishes ? ", в списке желаний" : ""));
				};
				Runnable toggleSelection = () -> {
					// add() returns false when the id was already selected, in which case it is
					// removed instead.
					if (!selectedIds.add(recipeId)) selectedIds.remove(recipeId);
					refreshSelection.run();
					updateSelection.run();
				};
				refreshSelection.run();
				if (selectedIds != null) recipeCell.setOnLongClickListener(view -> {
					if (!adding.getAsBoolean()) toggleSelection.run();
					return true;
				});
				recipeCell.setOnClickListener(view -> {
					// Taps are ignored while a bulk add is running, so the selection can't change
					// during the call.
					if (adding.getAsBoolean()) return;
					if (selectedIds != null && !selectedIds.isEmpty()) toggleSelection.run();
					else openDetail.accept(recipeId);
				});
				LinearLayout.LayoutParams layout =
					new LinearLayout.LayoutParams(columnWidth, WRAP_CONTENT);
				if (column > 0) layout.leftMargin = gap;
				line.addView(recipeCell, layout);
			}
			// The spacing goes between rows, never above the first.
			if (offset > 0) gap(grid, 8);
			add(grid, line);
		}
		if (scroll != null) {
			// Rows are clamped to between one and three. Example: 5 recipes give (5 + 1) / 2 = 3
			// rows, so height = 3 × rowHeight + 2 × gap, capped at maximumHeight; 0 recipes still
			// reserve one row for the empty message.
			int cellRows = Math.max(1, Math.min((recipes.size() + 1) / 2, 3));
			int gridHeight = cellRows * rowHeight + (cellRows - 1) * gap;
			scroll.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,
				Math.min(gridHeight, maximumHeight)));
			scroll.scrollTo(0, 0);
		}
	}

	/**
	 * Family cooking plan: first the active cooking rows with their portions, sauce and actions,
	 * then the family's wishes not yet planned. "Готово" is queued with an 8-second delay, and the
	 * card offers to cancel it until it is sent.
	 */
	private void cooking() {
		heading("Будем готовить", "Общий список семьи");
		action(body, "☆ Избранное", false, () -> {
			favoritesOnly = true;
			openTab(RECIPES_TAB);
		});
		int plannedDishes = 0;
		for (JSONObject cooking : rows(data.snapshot, "cooking")) {
			if (!cooking.optBoolean("active")) continue;
			JSONObject wish = wish(cooking.optString("wish_id"));
			// A cooking row whose wish is gone from the snapshot is skipped and not counted.
			if (wish == null) continue;
			plannedDishes++;
			JSONObject recipe = recipe(wish.optString("recipe_id"));
			int portions = cooking.optInt("portions", 2);
			JSONObject sauce = selectedSauce(recipe, cooking);
			String plan = portionsLabel(portions)
				+ (sauce == null ? "" : " · " + sauce.optString("label"));
			String wishId = wish.optString("id");
			LinearLayout item = dishCard(recipe, plan, portions, cooking, wishId);
			if (recipe != null) {
				action(item, favoriteLabel(recipe), false,
					() -> toggleFavorite(recipe));
				// Archived recipes can still be marked done or removed, but their portions can't
				// be changed.
				if (recipe.optBoolean("active", true)) action(item,
					sauce == null ? "Изменить порции" : "Изменить порции и соус",
					false, () -> choosePortions(wish, cooking, portions));
			}
			gap(item, 8);
			// Same key as dishCard() uses for expansion, so the queued finish matches exactly this
			// plan row.
			String finishKey = cooking.optString("wish_id") + "/"
				+ cooking.optString("shopping_date");
			JSONObject queuedFinish = pending("finish", finishKey);
			if (queuedFinish != null) action(item, "Отменить «Готово»", true,
				() -> cancelFinish(queuedFinish));
			else {
				Button ready = button("✓ Готово", GREEN, false);
				ready.setTextColor(0xFF254C28);
				ready.setOnClickListener(view -> enqueue(FamilyOutbox.fields("type",
					"finish","key",finishKey,"title",recipe == null
						? "Блюдо" : recipe.optString("title"),"row",cooking),
					8_000));
				add(item, ready);
				action(item, "Убрать из готовки", false,
					() -> changeSelection(wish, cooking, portions, null, "remove"));
			}
		}
		if (plannedDishes == 0) paragraph(body, "Запланированные блюда появятся здесь.");
		else action(body, "К покупкам  ›", true, () -> openTab(2));
		gap(body, 16);
		add(body, text("Пожелания семьи", 22, true));
		boolean any = false;
		for (JSONObject wish : rows(data.snapshot, "wishes")) {
			// Wishes already planned or completed are left out of this list, because selection()
			// returns either kind of row.
			if (!wish.optBoolean("active") || selection(wish.optString("id")) != null) continue;
			JSONObject recipe = recipe(wish.optString("recipe_id"));
			if (recipe == null || !recipe.optBoolean("active", true)) continue;
			any = true;
			LinearLayout item = dishCard(recipe, "♡ " + data.nameOf(wish.optString("author_id")),
				2, null, wish.optString("id"));
			action(item, favoriteLabel(recipe), false,
				() -> toggleFavorite(recipe));
			// Ready-made products skip planning and go straight to the shopping list.
			if (recipe.optBoolean("ready_to_buy")) action(item, "В покупки", true,
				() -> addReadyProduct(recipe));
			else action(item, "Будем готовить", true, () -> choosePortions(wish, null, 2));
		}
		if (!any) paragraph(body, "Добавьте блюда в разделе «Желания».");
	}

	/**
	 * Dialog for portions (1 to 12) and, when the recipe has sauces, a sauce pre-set to the
	 * current choice. Saving plans the wish or updates `existing`.
	 */
	private void choosePortions(JSONObject wish, JSONObject existing, int current) {
		JSONObject recipe = recipe(wish.optString("recipe_id"));
		List<JSONObject> sauces = recipe == null ? new ArrayList<>()
			: rows(recipe, "sauces");
		LinearLayout controls = column();
		controls.setPadding(dp(20), dp(8), dp(20), dp(8));
		NumberPicker picker = new NumberPicker(this);
		picker.setMinValue(1);
		picker.setMaxValue(12);
		picker.setValue(current);
		picker.setWrapSelectorWheel(false);
		add(controls, picker);
		Spinner sauce = new Spinner(this);
		if (!sauces.isEmpty()) {
			add(controls, text("Соус", 17, true));
			List<String> labels = new ArrayList<>();
			for (JSONObject candidate : sauces) labels.add(candidate.optString("label"));
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_dropdown_item, labels);
			sauce.setAdapter(adapter);
			add(controls, sauce);
			JSONObject selected = selectedSauce(recipe, existing);
			if (selected != null) for (int i = 0; i < sauces.size(); i++)
				if (sauces.get(i).optString("id").equals(selected.optString("id")))
					sauce.setSelection(i);
		}
		new AlertDialog.Builder(this)
			.setTitle("Сколько порций приготовить?")
			.setView(controls)
			.setNegativeButton("Отмена", null)
			.setPositiveButton("Сохранить", (dialog, which) -> {
				// Clearing focus commits a number typed into the picker, so getValue() returns it.
				picker.clearFocus();
				String selectedSauceId = sauces.isEmpty() ? null
					: sauces.get(sauce.getSelectedItemPosition())
						.optString("id");
				changeSelection(wish, existing, picker.getValue(),
					selectedSauceId, "plan");
			})
			.show();
	}

	/**
	 * Sends a plan change for the wish through write(); `action` is "plan" to create or update, or
	 * "remove".
	 */
	private void changeSelection(JSONObject wish, JSONObject selection, int portions,
		String sauceId, String action) {
		write(() -> {
			api.choose(wish.optString("id"), selection, portions, sauceId, action);
			return null;
		});
	}

	/**
	 * Chooses the sauce to show: the saved sauce_key for a planned dish, otherwise the local
	 * draft, falling back to the first sauce. Returns null only when the recipe or its sauce list
	 * is missing or empty.
	 */
	private JSONObject selectedSauce(JSONObject recipe, JSONObject selection) {
		if (recipe == null) return null;
		List<JSONObject> sauces = rows(recipe, "sauces");
		String selected = selection == null ? sauceDrafts.get(recipe.optString("id"))
			: selection.optString("sauce_key");
		for (JSONObject sauce : sauces)
			if (sauce.optString("id").equals(selected)) return sauce;
		return sauces.isEmpty() ? null : sauces.get(0);
	}

	/**
	 * The snapshot's "favorites" array holds recipe ids.
	 */
	private boolean isFavorite(String recipeId) {
		JSONArray favorites = data.snapshot.optJSONArray("favorites");
		if (favorites != null) for (int i = 0; i < favorites.length(); i++)
			if (recipeId.equals(favorites.optString(i))) return true;
		return false;
	}

	private String favoriteLabel(JSONObject recipe) {
		return isFavorite(recipe.optString("id"))
			? "★ В избранном" : "☆ В избранное";
	}

	private void toggleFavorite(JSONObject recipe) {
		String recipeId = recipe.optString("id");
		// The new state is the opposite of what the snapshot currently shows.
		boolean active = !isFavorite(recipeId);
		write(() -> { api.favorite(recipeId, active); return null; });
	}

	private void addReadyProduct(JSONObject recipe) {
		write(() -> { api.addReady(recipe.optString("id")); return null; });
	}

	/**
	 * Shopping list grouped as needed, purchased and at home, in that order. Within each group
	 * recipe ingredients come first, then manual items, then sauce ingredients under their own
	 * heading; manual items with any other status, for example "removed", appear in no group.
	 */
	private void shopping() {
		int dishes = 0;
		for (JSONObject cooking : rows(data.snapshot, "cooking"))
			if (cooking.optBoolean("active")) dishes++;
		heading("Покупки", dishes == 0
			? "Общий список для семьи" : "Выбрано блюд: " + dishes);
		List<JSONObject> ingredients = rows(data.snapshot, "shopping");
		List<JSONObject> manual = rows(data.snapshot, "manual");
		if (ingredients.isEmpty() && manual.isEmpty())
			paragraph(body, "Выберите блюда в разделе «Готовим» или добавьте продукты вручную.");
		String[] groups = {"needed", "purchased", "at_home"};
		for (String group : groups) {
			boolean any = false;
			for (JSONObject item : ingredients) if (shoppingGroup(item).equals(group)) any = true;
			for (JSONObject item : manual) if (group.equals(item.optString("status"))) any = true;
			if (!any) continue;
			add(body, text(group.equals("needed") ? "Нужно купить"
				: group.equals("purchased") ? "Куплено" : "Есть дома", 20, true));
			gap(body, 8);
			for (JSONObject item : ingredients) if (!item.optBoolean("sauce")
				&& shoppingGroup(item).equals(group)) ingredientRow(item, group);
			for (JSONObject item : manual) {
				if (!group.equals(item.optString("status"))) continue;
				boolean needed = group.equals("needed");
				JSONObject queued = pending("manual", item.optString("id"));
				String manualDetail = item.optString("quantity");
				// A queued change adds a note below the quantity, and the checkbox shows the
				// queued state instead of the server's.
				if (queued != null) manualDetail = (manualDetail.isEmpty()
					? "" : manualDetail + "\n") + "Ждёт отправки";
				checkRow(item.optString("title"), manualDetail,
					queued == null ? !needed : "purchased".equals(queued.optString("state"))
						|| "at_home".equals(queued.optString("state")),
					() -> markManual(item, needed ? "purchased" : "needed"),
					() -> manualOptions(item),
					null);
			}
			boolean sauceHeading = false;
			for (JSONObject item : ingredients) if (item.optBoolean("sauce")
				&& shoppingGroup(item).equals(group)) {
				if (!sauceHeading) {
					add(body, text("Для соусов", 17, true));
					gap(body, 6);
					sauceHeading = true;
				}
				ingredientRow(item, group);
			}
			gap(body, 10);
		}
		action(body, "＋ Добавить покупку", true, this::addManual);
	}

	/**
	 * One shopping row for an ingredient. A partly covered need shows what is left, for example
	 * remaining 200 of required 500 g gives "200 g осталось из 500 g". With more than one recipe
	 * behind it, a sum line such as "300 + 200 g" is added, and tapping the text expands
	 * per-recipe lines.
	 */
	private void ingredientRow(JSONObject item, String group) {
		boolean needed = group.equals("needed");
		String unit = item.optString("unit");
		String ingredientId = item.optString("ingredient_id");
		BigDecimal required = number(item, "required");
		String detail = formatAmount(required, unit);
		if (needed && number(item, "remaining").compareTo(required) < 0)
			detail = formatAmount(number(item, "remaining"), unit)
				+ " осталось из " + detail;
		List<JSONObject> breakdown = rows(item, "breakdown");
		if (breakdown.size() > 1) {
			List<String> parts = new ArrayList<>();
			for (JSONObject part : breakdown)
				parts.add(number(part, "amount").stripTrailingZeros().toPlainString());
			detail += "\n" + String.join(" + ", parts) + " " + unit;
		}
		boolean details = expandedIngredients.contains(ingredientId);
		if (!breakdown.isEmpty()) detail += details ? "  ▴" : "  ▾";
		JSONObject queued = pending("ingredient", ingredientId);
		if (queued != null) detail += "\nЖдёт отправки";
		// Checking a needed row covers the rest as purchased; unchecking a purchased or at-home
		// row clears that mark.
		checkRow(item.optString("title"), detail, queued == null
			? !needed : queued.optBoolean("cover"),
			() -> markIngredient(item, needed ? "purchased" : group, needed),
			() -> ingredientOptions(item),
			breakdown.isEmpty() ? null : () -> {
				if (!expandedIngredients.add(ingredientId))
					expandedIngredients.remove(ingredientId);
				render(true);
			});
		if (details) for (JSONObject part : breakdown) {
			// JSON null and the literal text "null" both count as "no sauce name".
			String sauceAlias = part.isNull("sauce") ? "" : part.optString("sauce")
				.trim();
			if ("null".equalsIgnoreCase(sauceAlias)) sauceAlias = "";
			String recipeTitle = part.optString("title");
			String suffix = sauceAlias.isEmpty() ? "" : " · " + sauceAlias;
			String text = recipeTitle + suffix + " — "
				+ formatAmount(number(part, "amount"), unit);
			TextView explanation = text(text, 15, false);
			explanation.setPadding(dp(54), 0, dp(10), dp(6));
			add(body, explanation);
		}
	}

	/**
	 * Anything still remaining is needed; otherwise any purchased amount makes it purchased, and
	 * the rest (including all zeros) counts as at home.
	 */
	private String shoppingGroup(JSONObject item) {
		if (number(item, "remaining").signum() > 0) return "needed";
		return number(item, "purchased").signum() > 0 ? "purchased" : "at_home";
	}

	/**
	 * Adds a list row with a checkbox, title, muted detail, an options button and, optionally, a
	 * tappable detail area. The checkbox is reset to `checked` on click, so it keeps showing the
	 * data until the next render changes it.
	 */
	private void checkRow(String title, String detail, boolean checked,
		Runnable toggle, Runnable options, Runnable detailsToggle) {
		LinearLayout row = row();
		row.setBackground(shape(checked ? GREEN : CARD, 0, 16));
		row.setPadding(dp(6), 0, dp(4), 0);
		CheckBox check = new CheckBox(this);
		check.setContentDescription(title + (checked
			? ", снять отметку" : ", отметить купленным"));
		check.setChecked(checked);
		check.setOnClickListener(view -> {
			check.setChecked(checked);
			toggle.run();
		});
		row.addView(check, new LinearLayout.LayoutParams(dp(48), dp(54)));
		LinearLayout labels = column();
		TextView name = text(title, 16, true);
		if (checked) name.setPaintFlags(name.getPaintFlags()
			| android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
		add(labels, name);
		if (!detail.isEmpty()) {
			TextView amount = text(detail, 13, false);
			amount.setTextColor(MUTED);
			add(labels, amount);
		}
		if (detailsToggle != null) {
			labels.setMinimumHeight(dp(48));
			labels.setGravity(Gravity.CENTER_VERTICAL);
			labels.setFocusable(true);
			labels.setOnClickListener(view -> detailsToggle.run());
		}
		row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		Button more = button("⋯", checked ? GREEN : CARD, false);
		more.setContentDescription("Отметки для " + title);
		row.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
		more.setOnClickListener(view -> options.run());
		add(body, row);
		gap(body, 6);
	}

	/**
	 * Offers only actions that make sense for the current amounts; each calls markIngredient()
	 * with a kind and whether to cover or clear it.
	 */
	private void ingredientOptions(JSONObject ingredient) {
		List<String> labels = new ArrayList<>();
		List<Runnable> actions = new ArrayList<>();
		if (number(ingredient, "remaining").signum() > 0) {
			labels.add("Отметить остаток купленным");
			actions.add(() -> markIngredient(ingredient, "purchased", true));
			labels.add("Остаток есть дома");
			actions.add(() -> markIngredient(ingredient, "at_home", true));
		}
		if (number(ingredient, "purchased").signum() > 0) {
			labels.add("Снять отметку «Куплено»");
			actions.add(() -> markIngredient(ingredient, "purchased", false));
		}
		if (number(ingredient, "at_home").signum() > 0) {
			labels.add("Снять отметку «Есть дома»");
			actions.add(() -> markIngredient(ingredient, "at_home", false));
		}
		new AlertDialog.Builder(this)
			.setTitle(ingredient.optString("title"))
			.setItems(labels.toArray(new String[0]),
				(dialog, which) -> actions.get(which).run())
			.show();
	}

	/**
	 * Queues a purchased or at-home change for one ingredient, read again from the current
	 * snapshot. With `cover` the target is remaining plus what is already marked for that kind,
	 * for example 200 + 300 = 500; clearing sends 0. The current revisions of both marks (0 when
	 * none) travel with the operation.
	 */
	private void markIngredient(JSONObject displayedItem, String kind, boolean cover) {
		String ingredientId = displayedItem.optString("ingredient_id");
		JSONObject item = null;
		for (JSONObject current : rows(data.snapshot, "shopping"))
			if (ingredientId.equals(current.optString("ingredient_id"))) {
				item = current;
				break;
			}
		if (item == null) {
			setNotice("Этот продукт больше не нужен для выбранных блюд.", false);
			return;
		}
		long boughtRevision = revision(ingredientId, "purchased");
		long homeRevision = revision(ingredientId, "at_home");
		BigDecimal required = number(item, "required");
		// Only one queued change per ingredient; more taps are ignored until it has been sent.
		if (pending("ingredient", ingredientId) != null) return;
		BigDecimal targetTotal = cover ? number(item, "remaining")
			.add(number(item, kind)) : BigDecimal.ZERO;
		enqueue(FamilyOutbox.fields("type", "ingredient", "key", ingredientId,
			"title", item.optString("title"), "kind", kind, "cover", cover,
			"required", required.toPlainString(), "target", targetTotal.toPlainString(),
			"bought", boughtRevision, "home", homeRevision), 0);
	}

	/**
	 * Revision of the mark for this ingredient and kind, or 0 when the snapshot has none.
	 */
	private long revision(String ingredientId, String kind) {
		for (JSONObject mark : rows(data.snapshot, "marks"))
			if (ingredientId.equals(mark.optString("ingredient_id"))
				&& kind.equals(mark.optString("kind")))
				return mark.optLong("revision");
		return 0;
	}

	/**
	 * Choices map by index to status values; deletion (index 3) asks for confirmation first.
	 */
	private void manualOptions(JSONObject item) {
		String[] labels = {"Куплено", "Есть дома",
			"Снова нужно купить", "Удалить из списка"};
		String[] values = {"purchased", "at_home", "needed", "removed"};
		new AlertDialog.Builder(this)
			.setTitle(item.optString("title"))
			.setItems(labels, (dialog, which) -> {
				if (which != 3) { markManual(item, values[which]); return; }
				new AlertDialog.Builder(this)
					.setTitle("Удалить покупку?")
					.setMessage(item.optString("title"))
					.setNegativeButton("Отмена", null)
					.setPositiveButton("Удалить", (confirm, ignored) ->
						markManual(item, values[which]))
					.show();
			})
			.show();
	}

	/**
	 * Queues a status change for a manual item, at most one per item at a time.
	 */
	private void markManual(JSONObject item, String state) {
		String itemId = item.optString("id");
		if (pending("manual", itemId) != null) return;
		enqueue(FamilyOutbox.fields("type", "manual", "key", itemId,
			"title", item.optString("title"), "row", item, "state", state), 0);
	}

	/**
	 * Dialog for a hand-written shopping item. The positive button's listener is replaced after
	 * show so a missing name keeps the dialog open, and freshness is checked again because the
	 * data may have changed while the dialog was open.
	 */
	private void addManual() {
		if (!readyToWrite()) return;
		LinearLayout form = column();
		form.setPadding(dp(20), dp(4), dp(20), dp(8));
		EditText title = field(form, "Продукт", "Например, хлеб", InputType.TYPE_CLASS_TEXT, 120);
		EditText amount = field(form, "Количество",
			"Например, 1 буханка", InputType.TYPE_CLASS_TEXT, 40);
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("Добавить покупку")
			.setView(form)
			.setNegativeButton("Отмена", null)
			.setPositiveButton("Добавить", null)
			.create();
		dialog.setOnShowListener(ignored ->
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
				String name = value(title);
				if (name.isEmpty()) {
					title.setError("Введите продукт");
					return;
				}
				if (!readyToWrite()) return;
				String quantity = value(amount);
				dialog.dismiss();
				write(() -> { api.addManual(name, quantity); return null; });
			}));
		dialog.show();
	}

	/**
	 * Family tab: the user's own card, an invite card while the family has fewer than two members,
	 * and links to the quiz, settings, update check and sign-out.
	 */
	private void family() {
		heading("Ваша семья", data.snapshot.optJSONObject("family").optString("name"));
		LinearLayout members = card(body, CARD);
		add(members, text(data.nameOf(data.user), 20, true));
		paragraph(members, data.email);
		add(members, text("Участников: " + data.snapshot.optInt("members") + " из 2", 15, false));
		gap(body, 12);
		if (data.snapshot.optInt("members") < 2) {
			LinearLayout invitation = card(body, CARD);
			add(invitation, text("Пригласить в семью", 21, true));
			paragraph(invitation, "Передайте код близкому человеку. Код действует 24 часа "
				+ "и подходит для одного входа в семью.");
			if (!invite.isEmpty()) {
				TextView code = text(invite, 21, true);
				code.setTextIsSelectable(true);
				add(invitation, code);
				action(invitation, "Скопировать код", true, () -> {
					ClipboardManager clipboard =
						(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText("Код семьи", invite));
					// From API 33 the system shows its own clipboard confirmation, so the toast is
					// shown only on older versions.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
						Toast.makeText(this, "Код скопирован", Toast.LENGTH_SHORT).show();
				});
			}
			action(invitation, invite.isEmpty() ? "Получить код" : "Выпустить новый код",
				invite.isEmpty(), () -> {
					if (!readyToWrite()) return;
					// Uses perform() rather than write(), so no refresh follows; only the invite
					// field and screen change.
					perform("Получаем код…", api::createInvite,
						created -> {
							// Inserts a hyphen after every six characters except at the end; a
							// 24-character code becomes four groups of six.
							invite = created.replaceAll("(.{6})(?!$)", "$1-");
							setNotice("", false);
							render(true);
						});
				});
		} else paragraph(body, "Семья подключена. Изменения в желаниях и покупках видны на обоих телефонах.");
		action(body, "Мой квиз", false, this::openPersonalQuiz);
		// Leaves this activity.
		action(body, "Настройки кухни", false, this::finish);
		action(body, "Проверить обновления", false, this::checkRelease);
		action(body, "Выйти из аккаунта", false, this::signOut);
	}

	/**
	 * Casts the application to ReleaseUpdates and asks it to check for a new release.
	 */
	private void checkRelease() {
		((ReleaseUpdates) getApplication()).check(true);
	}

	/**
	 * After confirmation, signs out in the background and resets every piece of per-account state,
	 * so the next user starts on a clean screen.
	 */
	private void signOut() {
		if (busy) return;
		new AlertDialog.Builder(this)
			.setTitle("Выйти из аккаунта?")
			.setNegativeButton("Отмена", null)
			.setPositiveButton("Выйти", (dialog, which) ->
				perform("Выходим…", () -> { api.signOut(); return null; },
					ignored -> {
						data = OnlineData.guest();
						invite = "";
						detailId = "";
						tab = -1;
						catalogCategory = "";
						favoritesOnly = false;
						expandedIngredients.clear();
						expandedCookingCards.clear();
						sauceDrafts.clear();
						syncConflict = "";
						setNotice("", false);
						render(false);
					}))
			.show();
	}

	/**
	 * Switching tabs always leaves the recipe detail and starts at the top.
	 */
	private void openTab(int value) {
		tab = value;
		detailId = "";
		render(false);
	}

	private void navigation(LinearLayout root) {
		LinearLayout nav = row();
		for (int i = 0; i < TABS.length; i++) {
			final int index = i;
			// The selected tab is coral and marked selected for accessibility.
			Button button = button(TABS[i], tab == i ? CORAL : BG, false);
			button.setTextSize(13);
			button.setPadding(0, dp(5), 0, dp(5));
			button.setSelected(tab == i);
			nav.addView(button, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
			button.setOnClickListener(view -> openTab(index));
		}
		add(root, nav);
	}

	/**
	 * Adds a dish card to the body and returns the container where callers add action buttons.
	 * With a wish id, the actions go into a collapsible panel toggled by tapping the header, and
	 * its state is kept in expandedCookingCards; without one, they go straight onto the card. A
	 * "Рецепт" button is always added for a known recipe.
	 */
	private LinearLayout dishCard(JSONObject recipe, String plan, int portions,
		JSONObject cooking, String wishId) {
		LinearLayout item = card(body, CARD);
		if (cooking != null) item.setBackground(shape(CARD, 0xFFF68F6B, 18));
		LinearLayout row = row();
		if (recipe != null) {
			View image = recipeImage(recipe);
			row.addView(image, new LinearLayout.LayoutParams(dp(100), dp(98)));
		}
		LinearLayout labels = column();
		labels.setPadding(dp(8), 0, 0, 0);
		String title = recipe == null ? "Рецепт из архива" : recipe.optString("title");
		add(labels, text(title, 20, true));
		if (recipe != null) paragraph(labels, timing(recipe));
		add(labels, text(plan, 14, true));
		if (cooking != null) {
			TextView cookingBadge = text("Будем готовить", 12, true);
			cookingBadge.setTextColor(0xFF35513A);
			cookingBadge.setBackground(shape(GREEN, 0, 9));
			cookingBadge.setPadding(dp(7), dp(2), dp(7), dp(2));
			LinearLayout.LayoutParams badgeLayout =
				new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			badgeLayout.topMargin = dp(6);
			labels.addView(cookingBadge, badgeLayout);
		}
		row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		add(item, row);
		String recipeId = recipe == null ? "" : recipe.optString("id");
		// Cards with a wish id keep their actions collapsed behind the header.
		if (wishId != null) {
			// Planned dishes also include the shopping date, so two plans of one wish collapse on
			// their own.
			String key = cooking == null ? wishId : wishId + "/"
				+ cooking.optString("shopping_date");
			LinearLayout details = column();
			add(item, details);
			LinearLayout side = column();
			side.setGravity(Gravity.CENTER_HORIZONTAL);
			side.setPadding(dp(5), 0, 0, 0);
			boolean favorite = isFavorite(recipeId);
			if (favorite) {
				TextView star = text("★", 22, true);
				star.setTextColor(0xFFA76A05);
				side.addView(star);
			}
			TextView arrow = text("", 18, true);
			arrow.setTextColor(MUTED);
			side.addView(arrow);
			row.addView(side,new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
			Runnable refreshExpanded = () -> {
				boolean expanded = expandedCookingCards.contains(key);
				details.setVisibility(expanded
					? View.VISIBLE : View.GONE);
				arrow.setText(expanded ? "⌃" : "⌄");
				row.setContentDescription(title + ". " + (recipe == null ? ""
					: timing(recipe) + ". ") + plan
					+ (favorite ? ". В избранном" : "")
					+ (cooking != null ? ". Будем готовить" : "")
					+ (expanded ? ". Свернуть действия"
						: ". Показать действия"));
			};
			row.setFocusable(true);
			// remove() returns false when the card was collapsed, in which case it is expanded
			// instead.
			View.OnClickListener toggle = ignored -> {
				if (!expandedCookingCards.remove(key))
					expandedCookingCards.add(key);
				refreshExpanded.run();
			};
			row.setOnClickListener(toggle);
			item.setOnClickListener(toggle);
			// Only the header row is focusable, so screen readers announce the card once with its
			// expanded state.
			item.setFocusable(false);
			item.setImportantForAccessibility(
				View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			refreshExpanded.run();
			// Later actions go into the collapsible panel rather than onto the card.
			item = details;
		}
		if (recipe != null) action(item, "Рецепт  ›", false,
			() -> openRecipe(recipeId, portions, cooking));
		gap(body, 12);
		return item;
	}

	/**
	 * Opens a recipe without a catalog dialog to return to.
	 */
	private void openRecipe(String recipeId, int portions, JSONObject operation) {
		openRecipe(recipeId, portions, operation, null);
	}

	/**
	 * Remembers where the user came from, records the wish and shopping date of the cooking row if
	 * any, sets the portions and redraws as the detail.
	 */
	private void openRecipe(String recipeId, int portions, JSONObject operation,
		Bundle originCatalog) {
		recipeOriginScroll = scroll == null ? 0 : scroll.getScrollY();
		recipeOriginCatalog = originCatalog;
		detailId = recipeId;
		detailWishId = operation == null ? "" : operation.optString("wish_id");
		detailPlanDate = operation == null ? ""
			: operation.optString("shopping_date");
		recipePortions = portions;
		render(false);
	}

	/**
	 * Recipe detail: wish and favorite actions, plan editing, a portion counter for viewing,
	 * ingredients scaled to those portions, an optional sauce section and numbered steps.
	 * Ready-made products stop after the shopping button.
	 */
	private void recipeDetail(JSONObject recipe) {
		RecipeReadingLayout reading = new RecipeReadingLayout(this);
		String recipeId = recipe.optString("id");
		JSONObject myWish = myWish(recipeId);
		boolean inWishes = myWish != null && myWish.optBoolean("active");
		paragraph(body, timing(recipe));
		gap(body, 8);
		body.addView(recipeImage(recipe), new LinearLayout.LayoutParams(MATCH_PARENT, dp(175)));
		// Archived recipes still show the favorite button when they are favorited, so they can be
		// removed from favorites.
		if (recipe.optBoolean("active", true) || isFavorite(recipeId))
			action(body, favoriteLabel(recipe), false,
				() -> toggleFavorite(recipe));
		if (recipe.optBoolean("active", true)) action(body, inWishes ? "♡ В списке желаний"
			: "♡ Хочу поесть", !inWishes, () -> {
			// A dish already in wishes goes to the wishes tab instead of being added again.
			if (inWishes) { openTab(0); return; }
			write(() -> { api.wish(recipeId, myWish, true); return null; });
		});
		else paragraph(body, "Рецепт из архива");
		if (recipe.optBoolean("ready_to_buy")) {
			paragraph(body, "Готовый продукт. Проверьте состав и аллергены на упаковке.");
			action(body, "В покупки · 1 упаковка", true, () -> addReadyProduct(recipe));
			return;
		}
		JSONObject plannedDish = activeRecipePlan(myWish);
		// The wish that owns the active plan, or the user's own wish when nothing is planned.
		JSONObject planned = plannedDish == null ? myWish
			: wish(plannedDish.optString("wish_id"));
		JSONObject sauce = selectedSauce(recipe, plannedDish);
		if (inWishes || plannedDish != null) {
			String planAction = sauce == null ? "Изменить порции"
				: "Изменить порции и соус";
			action(body, plannedDish == null ? "Будем готовить"
				: planAction, false, () -> choosePortions(planned, plannedDish,
					recipePortions));
		}
		// selectedSauce() is non-null exactly when the recipe has sauces, so this appears only for
		// sauce recipes.
		if (sauce != null) action(body, "Соус · " + sauce.optString("label"), false,
			() -> pickRecipeSauce(recipe, planned, plannedDish));
		paragraph(body, "Перед готовкой проверьте состав и свои ограничения.");
		LinearLayout controls = row();
		controls.addView(text(portionsLabel(recipePortions), 18, true),
			new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		for (int delta : new int[]{-1, 1}) {
			Button change = button(delta < 0 ? "−" : "+", PEACH, false);
			change.setContentDescription(delta < 0
				? "Уменьшить порции" : "Увеличить порции");
			// Disables the button that would leave the 1 to 12 range.
			change.setEnabled(recipePortions + delta >= 1 && recipePortions + delta <= 12);
			controls.addView(change, new LinearLayout.LayoutParams(dp(50), dp(48)));
			change.setOnClickListener(view -> {
				recipePortions += delta;
				render(true);
			});
		}
		add(body, controls);
		if (plannedDish != null && planned != null) {
			int plannedPortions = plannedDish.optInt("portions", 2);
			// The counter only changes the displayed amounts; when it differs from the plan, an
			// explicit button applies it, keeping the planned sauce.
			if (plannedPortions != recipePortions) {
				paragraph(body, "В плане: " + portionsLabel(plannedPortions)
					+ ". Выше — расчёт для просмотра.");
				action(body, "Применить к плану · " + portionsLabel(recipePortions), true, () ->
					changeSelection(planned, plannedDish, recipePortions,
						plannedDish.isNull("sauce_key") ? null
							: plannedDish.optString("sauce_key"), "plan"));
			}
		}
		reading.section(body, "Ингредиенты");
		List<JSONObject> recipeIngredients = rows(recipe, "nd_recipe_ingredients");
		recipeIngredients.sort(Comparator.comparingInt(row -> row.optInt("position")));
		for (JSONObject recipeIngredient : recipeIngredients) {
			JSONObject ingredient = recipeIngredient.optJSONObject("nd_ingredients");
			if (ingredient == null) continue;
			// Amounts scale linearly, for example 0.25 per portion × 3 portions = 0.75, shown as
			// "0,75".
			BigDecimal needed = number(recipeIngredient, "per_portion")
				.multiply(BigDecimal.valueOf(recipePortions));
			reading.ingredient(body, ingredient.optString("title"),
				formatAmount(needed, ingredient.optString("unit")));
		}
		if (sauce != null) {
			reading.section(body, "Для соуса · " + sauce.optString("label"));
			// Sauce ingredients map ingredient ids to per-portion amounts; names and units come
			// from the snapshot's ingredient_names, and unknown ids are skipped.
			JSONObject catalog = data.snapshot.optJSONObject("ingredient_names");
			JSONObject sauceIngredients = sauce.optJSONObject("ingredients");
			if (catalog != null && sauceIngredients != null) {
				Iterator<String> ids = sauceIngredients.keys();
				while (ids.hasNext()) {
					String id = ids.next();
					JSONObject ingredient = catalog.optJSONObject(id);
					if (ingredient == null) continue;
					BigDecimal needed = number(sauceIngredients, id)
						.multiply(BigDecimal.valueOf(recipePortions));
					reading.ingredient(body, ingredient.optString("title"),
						formatAmount(needed, ingredient.optString("unit")));
				}
			}
		}
		reading.section(body, "Как приготовить");
		JSONArray steps = recipe.optJSONArray("steps");
		if (steps != null) for (int i = 0; i < steps.length(); i++)
			reading.step(body, i + 1, steps.optString(i));
		if (sauce != null && sauce.optJSONArray("steps") != null) {
			reading.section(body, "Как подготовить соус");
			JSONArray sauceSteps = sauce.optJSONArray("steps");
			for (int i = 0; i < sauceSteps.length(); i++)
				reading.step(body, i + 1, sauceSteps.optString(i));
		}
	}

	/**
	 * Finds the plan row this detail belongs to. When opened from a cooking card, it must match
	 * both wish id and shopping date; otherwise it is the active plan of the user's own wish, or
	 * null.
	 */
	private JSONObject activeRecipePlan(JSONObject myWish) {
		if (!detailWishId.isEmpty()) {
			for (JSONObject row : rows(data.snapshot, "cooking"))
				if (row.optBoolean("active")
					&& detailWishId.equals(row.optString("wish_id"))
					&& detailPlanDate.equals(row.optString("shopping_date")))
					return row;
			return null;
		}
		JSONObject own = myWish == null ? null : selection(myWish.optString("id"));
		return own != null && own.optBoolean("active") ? own : null;
	}

	/**
	 * Single-choice sauce picker. For a planned dish the change is sent right away, keeping the
	 * planned portions; otherwise it is kept only locally in sauceDrafts.
	 */
	private void pickRecipeSauce(JSONObject recipe, JSONObject wish, JSONObject selection) {
		List<JSONObject> sauces = rows(recipe, "sauces");
		JSONObject current = selectedSauce(recipe, selection);
		String[] labels = new String[sauces.size()];
		int checked = 0;
		for (int i = 0; i < sauces.size(); i++) {
			labels[i] = sauces.get(i).optString("label");
			if (current != null && sauces.get(i).optString("id")
				.equals(current.optString("id"))) checked = i;
		}
		new AlertDialog.Builder(this)
			.setTitle("Выберите соус")
			.setSingleChoiceItems(labels, checked, (dialog, which) -> {
				dialog.dismiss();
				String sauceId = sauces.get(which).optString("id");
				if (selection != null) changeSelection(wish, selection,
					selection.optInt("portions", 2), sauceId, "plan");
				else {
					sauceDrafts.put(recipe.optString("id"), sauceId);
					render(true);
				}
			})
			.setNegativeButton("Отмена", null)
			.show();
	}

	private View recipeImage(JSONObject recipe) {
		return recipeImage(recipe, false);
	}

	/**
	 * Uses the bundled illustration when RecipeBook knows the recipe id, otherwise an extra
	 * illustration by image_index. If no bitmap is returned, a category emoji is used and hidden
	 * from accessibility.
	 */
	private View recipeImage(JSONObject recipe, boolean compact) {
		RecipeBook.Recipe localRecipe = RecipeBook.find(recipe.optString("id"));
		Bitmap image = localRecipe != null
			? Illustrations.get(this, "recipe", localRecipe.image)
			: Illustrations.getExtraRecipe(this,
				recipe.optInt("image_index", -1),
				compact);
		if (image == null) {
			String emoji = switch (recipe.optString("category")) {
				case "soups" -> "🥣"; case "porridge" -> "🌾"; case "pies" -> "🥧";
				case "desserts" -> "🍨"; case "breakfast" -> "🍳"; case "salads" -> "🥗";
				case "sides" -> "🥔"; default -> "🍽";
			};
			TextView fallback = text(emoji, 34, false);
			fallback.setGravity(Gravity.CENTER);
			fallback.setImportantForAccessibility(
				View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			return fallback;
		}
		ImageView picture = new ImageView(this);
		picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		picture.setImageBitmap(image);
		picture.setContentDescription("Блюдо: " + recipe.optString("title"));
		return picture;
	}

	/**
	 * Line such as "≈30 мин · <equipment>". Equipment indexes outside
	 * CookingSettings.EQUIPMENT_LABELS, including a missing one (-1), show "Без нагрева".
	 */
	private String timing(JSONObject recipe) {
		if (recipe.optBoolean("ready_to_buy")) return "Готовый продукт";
		int equipmentIndex = recipe.optInt("equipment", -1);
		String equipment = equipmentIndex >= 0
			&& equipmentIndex < CookingSettings.EQUIPMENT_LABELS.length
			? CookingSettings.EQUIPMENT_LABELS[equipmentIndex] : "Без нагрева";
		return "≈" + recipe.optInt("minutes") + " мин · "
			+ equipment;
	}

	/**
	 * Linear search by id; returns null before data is loaded or for unknown ids.
	 */
	private JSONObject recipe(String id) {
		if (data == null) return null;
		for (JSONObject recipe : objects(data.recipes))
			if (id.equals(recipe.optString("id"))) return recipe;
		return null;
	}

	/**
	 * First wish by the current user for this recipe, active or not, so re-adding can reuse the
	 * existing row.
	 */
	private JSONObject myWish(String recipeId) {
		for (JSONObject wish : rows(data.snapshot, "wishes"))
			if (recipeId.equals(wish.optString("recipe_id"))
				&& data.user.equals(wish.optString("author_id"))) return wish;
		return null;
	}

	private JSONObject wish(String wishId) {
		for (JSONObject wish : rows(data.snapshot, "wishes"))
			if (wishId.equals(wish.optString("id"))) return wish;
		return null;
	}

	/**
	 * Prefers the active plan row for a wish; otherwise returns the last completed row, or null
	 * when neither exists.
	 */
	private JSONObject selection(String wishId) {
		JSONObject inactive = null;
		for (JSONObject selection : rows(data.snapshot, "cooking")) {
			if (!wishId.equals(selection.optString("wish_id"))) continue;
			if (selection.optBoolean("active")) return selection;
			if (selection.optBoolean("completed")) inactive = selection;
		}
		return inactive;
	}

	private static List<JSONObject> rows(JSONObject source, String key) {
		return objects(source.optJSONArray(key));
	}

	/**
	 * Returns an empty list for a missing array and skips entries that are not objects.
	 */
	private static List<JSONObject> objects(JSONArray array) {
		List<JSONObject> result = new ArrayList<>();
		if (array == null) return result;
		for (int i = 0; i < array.length(); i++) {
			JSONObject row = array.optJSONObject(i);
			if (row != null) result.add(row);
		}
		return result;
	}

	/**
	 * A missing key reads as zero; the text is parsed as an exact decimal, so amounts don't pick
	 * up floating-point error.
	 */
	private static BigDecimal number(JSONObject row, String key) {
		return new BigDecimal(row.optString(key, "0"));
	}

	/**
	 * Drops trailing zeros and uses a decimal comma, for example 0.750 becomes "0,75" and 2.00
	 * becomes "2".
	 */
	private static String formatAmount(BigDecimal value, String unit) {
		return value.stripTrailingZeros().toPlainString().replace('.', ',') + " " + unit;
	}

	/**
	 * Russian plural ending for 1 to 12 portions: 1 takes "порция", 2 to 4 take "порции", 5 to 12
	 * take "порций".
	 */
	private static String portionsLabel(int value) {
		return value + (value == 1 ? " порция"
			: value >= 2 && value <= 4 ? " порции" : " порций");
	}

	/**
	 * Converts density-independent pixels to rounded device pixels.
	 */
	private int dp(int value) {
		float density = getResources().getDisplayMetrics().density;
		return Math.round(value * density);
	}

	private LinearLayout column() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	/**
	 * Horizontal by default, with children centered vertically.
	 */
	private LinearLayout row() {
		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		return layout;
	}

	private void add(LinearLayout layout, View view) {
		layout.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
	}

	/**
	 * A 1-pixel-wide empty view used as vertical spacing.
	 */
	private void gap(LinearLayout layout, int height) {
		layout.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
	}

	/**
	 * A stroke of Color.TRANSPARENT (also the value 0 passed by many callers) means no border.
	 */
	private GradientDrawable shape(int fill, int stroke, int radius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fill);
		drawable.setCornerRadius(dp(radius));
		if (stroke != Color.TRANSPARENT) drawable.setStroke(dp(1), stroke);
		return drawable;
	}

	private TextView text(String value, int sizeSp, boolean bold) {
		TextView result = new TextView(this);
		result.setText(value);
		result.setTextSize(sizeSp);
		result.setTextColor(INK);
		result.setTypeface(Typeface.create("sans-serif-rounded", bold
			? Typeface.BOLD : Typeface.NORMAL));
		return result;
	}

	private void heading(String title, String subtitle) {
		add(body, text(title, 30, true));
		paragraph(body, subtitle);
		gap(body, 8);
	}

	private void paragraph(LinearLayout layout, String value) {
		TextView label = text(value, 15, false);
		label.setTextColor(MUTED);
		label.setPadding(0, dp(4), 0, dp(7));
		add(layout, label);
	}

	private LinearLayout card(LinearLayout parent, int color) {
		LinearLayout item = column();
		item.setBackground(shape(color, Color.TRANSPARENT, 18));
		item.setPadding(dp(12), dp(12), dp(12), dp(12));
		add(parent, item);
		return item;
	}

	/**
	 * Primary buttons get a fixed orange gradient and ignore `color`; the 48 dp minimum height
	 * keeps touch targets usable.
	 */
	private Button button(String label, int color, boolean primary) {
		Button button = new Button(this);
		button.setAllCaps(false);
		button.setText(label);
		button.setTextColor(INK);
		button.setTextSize(15);
		button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setMinHeight(dp(48));
		button.setMinimumHeight(dp(48));
		button.setPadding(dp(8), dp(7), dp(8), dp(7));
		button.setStateListAnimator(null);
		GradientDrawable shape = primary
			? new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[]{0xFFFFBE74, 0xFFFF8B70})
			: shape(color, Color.TRANSPARENT, 16);
		if (primary) shape.setCornerRadius(dp(16));
		button.setBackground(shape);
		return button;
	}

	/**
	 * Each action adds 8 dp of spacing above itself.
	 */
	private void action(LinearLayout parent, String label, boolean primary, Runnable onClick) {
		gap(parent, 8);
		Button button = button(label, PEACH, primary);
		add(parent, button);
		button.setOnClickListener(view -> onClick.run());
	}

	/**
	 * Adds a label and a single-line input capped at maxLength characters; the label also becomes
	 * the field's accessibility description.
	 */
	private EditText field(LinearLayout parent, String label, String hint,
		int inputType, int maxLength) {
		gap(parent, 8);
		add(parent, text(label, 15, true));
		gap(parent, 4);
		EditText field = new EditText(this);
		field.setSingleLine(true);
		field.setInputType(inputType);
		field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		field.setHint(hint);
		field.setContentDescription(label);
		field.setTextSize(16);
		field.setTextColor(INK);
		field.setHintTextColor(MUTED);
		field.setBackground(shape(BG, 0xFFE0AE96, 13));
		field.setPadding(dp(12), dp(8), dp(12), dp(8));
		field.setMinHeight(dp(50));
		add(parent, field);
		return field;
	}

	private static String value(EditText field) {
		return field.getText().toString().trim();
	}

	private void hideKeyboard() {
		View focus = getCurrentFocus();
		if (focus == null) return;
		InputMethodManager keyboard =
			(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	/**
	 * Immutable pair of user identity and loaded data. An empty user means signed out, and a
	 * missing "family" object means no family yet.
	 */
	private static final class OnlineData {
		final String user;
		final String email;
		final JSONObject snapshot;
		final JSONArray recipes;

		OnlineData(String user, String email, JSONObject snapshot, JSONArray recipes) {
			this.user = user;
			this.email = email;
			this.snapshot = snapshot;
			this.recipes = recipes;
		}

		static OnlineData guest() {
			return new OnlineData("", "", new JSONObject(), new JSONArray());
		}

		boolean signedIn() { return !user.isEmpty(); }
		boolean hasFamily() { return snapshot.optJSONObject("family") != null; }

		/**
		 * Current user's display name from the snapshot, or empty.
		 */
		String name() {
			JSONObject names = snapshot.optJSONObject("names");
			return names == null ? "" : names.optString(user);
		}

		/**
		 * Falls back to a generic member label when names are missing.
		 */
		String nameOf(String id) {
			JSONObject names = snapshot.optJSONObject("names");
			return names == null ? "Участник семьи"
				: names.optString(id, "Участник семьи");
		}

		/**
		 * Recipes are compared by identity, because refresh() reuses the same array for the same
		 * user; a download that replaced the list therefore always counts as a change.
		 */
		boolean sameScreenData(OnlineData other) {
			return user.equals(other.user)
				&& snapshot.toString().equals(other.snapshot.toString())
				&& recipes == other.recipes;
		}
	}
}
