package ru.zenlalor.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Finds and taps views by their text, as a user reads the screen. */
final class Ui {
  private Ui() {}

  static List<TextView> texts(View root) {
    List<TextView> found = new ArrayList<>();
    collect(root, found);
    return found;
  }

  private static void collect(View view, List<TextView> found) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) found.add((TextView) view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
  }

  static View root(Activity activity) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
  }

  static TextView find(Activity activity, String text) {
    for (TextView view : texts(root(activity)))
      if (view.getText().toString().contains(text) || String.valueOf(view.getContentDescription()).contains(text)) return view;
    return null;
  }

  static boolean has(Activity activity, String text) { return find(activity, text) != null; }

  /** Taps the view with the text, or its first clickable parent, and lets the screen settle. */
  static void tap(Activity activity, String text) {
    View view = find(activity, text);
    assertNotNull("no «" + text + "» in " + screen(activity), view);
    while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
    view.performClick();
    idle(400);
  }

  static EditText field(Activity activity, String hint, int index) {
    for (TextView view : texts(root(activity)))
      if (view instanceof EditText && hint.equals(String.valueOf(view.getHint())) && index-- == 0) return (EditText) view;
    throw new AssertionError("no field «" + hint + "»");
  }

  static String screen(Activity activity) {
    StringBuilder all = new StringBuilder();
    for (TextView view : texts(root(activity))) all.append(view.getText()).append(" | ");
    return all.toString();
  }

  static void idle(long milliseconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds)); }

  /** Runs the main looper until the background work has answered. */
  static void await(BooleanSupplier done) {
    for (int tries = 0; !done.getAsBoolean(); tries++) {
      if (tries > 1000) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
      try { Thread.sleep(10); } catch (InterruptedException stop) { throw new AssertionError(stop); }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
