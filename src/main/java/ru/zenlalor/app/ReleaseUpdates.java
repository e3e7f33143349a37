/*
 * Checks for a newer APK release once per foreground session, and again whenever an activity calls
 * check(true), then shows the outcome in whichever activity is resumed. It counts started
 * activities to find each new foreground session, and the first one schedules a silent check 650
 * ms later. The network work runs on FamilyApi.WORKER and posts back to the main handler. There a
 * result is dropped if the session changed, and is otherwise held in pendingResult until a live
 * activity is resumed. showResult compares the release versionCode with the installed one and
 * offers a download link only when its scheme, host and path match. Failures and "already current"
 * are reported only for manual checks.
 */
package ru.zenlalor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

public final class ReleaseUpdates extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Every field below is read and written on the main thread only, through lifecycle callbacks
     * and runnables posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable startupCheck = () -> check(false);
    /**
     * started counts activities that are started and not yet stopped. foregroundSession increases
     * each time that count falls to zero, so a check can tell whether it finished in the session
     * it began in.
     */
    private int started, foregroundSession;
    private boolean queuedStartup, requestedManually, checking;
    private Activity resumed;
    private AlertDialog dialog;
    private Runnable pendingResult;

    @Override public void onCreate() { super.onCreate(); registerActivityLifecycleCallbacks(this); }
    @Override public void onActivityStarted(Activity activity) {
        // Only the 0→1 transition schedules a check. A rotation drops the count to zero without
        // resetting queuedStartup, so it does not schedule a second one.
        if (started++ == 0 && !queuedStartup) { queuedStartup = true; handler.postDelayed(startupCheck, 650L); }
    }
    @Override public void onActivityResumed(Activity activity) { resumed = activity; deliverResult(); }
    @Override public void onActivityPaused(Activity activity) { if (resumed == activity) resumed = null; }
    @Override public void onActivityStopped(Activity activity) {
        // A stop caused by a configuration change keeps the same session and its queued or pending
        // work.
        if (--started == 0 && !activity.isChangingConfigurations()) {
            foregroundSession++; queuedStartup = false; requestedManually = false; pendingResult = null;
            handler.removeCallbacks(startupCheck);
        }
    }
    @Override public void onActivityDestroyed(Activity activity) {
        // The dismiss listener set in show() then clears the field, so later checks are not
        // blocked by a dead dialog.
        if (dialog != null && dialog.getOwnerActivity() == activity) dialog.dismiss();
    }
    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    void check(boolean manual) {
        // While a dialog is visible, every request is ignored, manual ones included.
        if (dialog != null && dialog.isShowing()) return;
        // This is ORed before the in-flight guard, so a manual request made during an automatic
        // check makes that check's result be reported as manual.
        requestedManually |= manual;
        if (checking) return;
        handler.removeCallbacks(startupCheck);
        checking = true;
        int session = foregroundSession;
        FamilyApi.WORKER.execute(() -> {
            // If an exception is thrown after signedIn became true, result stays null, and a
            // manual check then shows the "try later" toast instead of the sign-in one.
            JSONObject result = null; boolean signedIn = false;
            try {
                FamilyApi api = FamilyApi.get(this);
                signedIn = api.signedIn();
                if (signedIn) result = api.release();
            } catch (Exception ignored) {}
            JSONObject fetched = result; boolean wasSignedIn = signedIn;
            handler.post(() -> {
                checking = false;
                if (session != foregroundSession) {
                    // A stale result is discarded. If the app is in the foreground again and a
                    // check is still wanted, it is rerun with the carried manual flag.
                    if (started > 0 && (queuedStartup || requestedManually)) check(requestedManually);
                    return;
                }
                boolean userRequested = requestedManually; requestedManually = false;
                // resumed is read when the runnable runs, not now, so the result goes to whichever
                // activity is current at delivery.
                pendingResult = () -> showResult(resumed, fetched, userRequested, wasSignedIn);
                deliverResult();
            });
        });
    }

    private void deliverResult() {
        // The result stays queued until a resumed activity that is not finishing or destroyed
        // exists.
        if (pendingResult == null || resumed == null || resumed.isFinishing() || resumed.isDestroyed()) return;
        Runnable next = pendingResult; pendingResult = null; next.run();
    }

    private void showResult(Activity activity, JSONObject release, boolean manual, boolean signedIn) {
        // A missing release or a versionCode of 0 or less counts as no release.
        if (release == null || release.optInt("versionCode") <= 0) {
            if (manual) Toast.makeText(activity, signedIn ? "Не удалось проверить обновления. Попробуйте позже."
                    : "Войдите в семейный аккаунт, чтобы проверить обновления.", Toast.LENGTH_LONG).show();
            return;
        }
        PackageInfo info;
        try { info = getPackageManager().getPackageInfo(getPackageName(), 0); }
        catch (PackageManager.NameNotFoundException ignored) {
            if (manual) Toast.makeText(activity, "Не удалось узнать установленную версию.", Toast.LENGTH_SHORT).show();
            return;
        }
        // From API 28 the long version code is used; older releases only expose the int field.
        long installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        // Example: a release of 43 against an installed 42 offers the update, while 42 against 42
        // is treated as current.
        if (release.optInt("versionCode") <= installed) {
            if (manual) show(activity, new AlertDialog.Builder(activity)
                    .setTitle("У вас актуальная версия").setMessage("Установлена версия " + info.versionName)
                    .setPositiveButton("Закрыть", null));
            return;
        }
        Uri apk = Uri.parse(release.optString("downloadUrl"));
        Uri supabase = Uri.parse("https://YOUR_PROJECT_REF.supabase.co");
        String path = apk.getPath();
        // Only https links on the Supabase host under the signed zenlalor-releases path are opened.
        if (!"https".equals(apk.getScheme()) || !supabase.getHost().equals(apk.getHost()) ||
                path == null || !path.startsWith("/storage/v1/object/sign/zenlalor-releases/")) {
            if (manual) Toast.makeText(activity, "Ссылка на обновление недоступна.", Toast.LENGTH_SHORT).show();
            return;
        }
        show(activity, new AlertDialog.Builder(activity)
                .setTitle("Доступно обновление " + release.optString("version"))
                .setMessage("Скачайте APK и подтвердите установку в Android.")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Скачать", (d, i) -> {
                    // ACTION_VIEW hands the link to whatever app handles it. If no app can, a
                    // toast is shown instead.
                    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, apk)); }
                    catch (ActivityNotFoundException ignored) {
                        Toast.makeText(activity, "Не удалось открыть ссылку в браузере.", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    private void show(Activity activity, AlertDialog.Builder builder) {
        // The owner lets onActivityDestroyed dismiss this dialog. The listener nulls the field so
        // check() works again.
        dialog = builder.create(); dialog.setOwnerActivity(activity);
        dialog.setOnDismissListener(d -> dialog = null); dialog.show();
    }
}
