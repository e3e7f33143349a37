/*
 * Text-driven helpers for Robolectric tests. texts() collects visible TextViews depth-first from
 * root(), which prefers a showing dialog over the activity window. find, has, field and screen
 * search that list, and tap turns a text into a click. idle and settle advance the main looper and
 * wait on FamilyApi.WORKER, so results posted back from background work reach the screen before
 * the next assertion.
 */
package ru.zenlalor.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
    // A view that is not visible skips its whole subtree, so hidden controls never match.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) found.add((TextView) view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
  }

  static View root(Activity activity) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Only the latest dialog is checked, and only while it is showing.
    return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
  }

  static TextView find(Activity activity, String text) {
    for (TextView view : texts(root(activity)))
      if (view.getText().toString().contains(text) || String.valueOf(view.getContentDescription()).contains(text)) return view;
    return null;
  }

  static boolean has(Activity activity, String text) { return find(activity, text) != null; }

  /**
   * Taps a control with exactly the text, else one that contains it, else the first clickable
   * parent of a text that contains it; then lets the screen and the background work settle.
   */
  static void tap(Activity activity, String text) {
    View view = null;
    // First pass: a clickable text equal to the search, which beats "+" matching inside a longer
    // label.
    for (TextView candidate : texts(root(activity)))
      if (candidate.isClickable() && candidate.getText().toString().equals(text)) { view = candidate; break; }
    for (TextView candidate : texts(root(activity)))
      if (view == null && candidate.isClickable() && candidate.getText().toString().contains(text)) view = candidate;
    if (view == null) view = find(activity, text);
    assertNotNull("no «" + text + "» in " + screen(activity), view);
    // Climbs to the nearest clickable ancestor. Inside an AbsListView the row goes through
    // performItemClick instead, so the list's item listener runs.
    while (!view.isClickable() && view.getParent() instanceof View) {
      if (view.getParent() instanceof AbsListView) {
        AbsListView list = (AbsListView) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        view = null;
        break;
      }
      view = (View) view.getParent();
    }
    if (view != null) view.performClick();
    // Lets 400 ms of delayed posts run, then settles background work.
    idle(400);
    settle();
  }

  /** Waits for the family client's queued network work and delivers its results. */
  static void settle() {
    // Each round waits for an empty task on the worker, then runs the main looper. Work that posts
    // results which queue further work gets up to six turns.
    for (int round = 0; round < 6; round++) {
      try { FamilyApi.WORKER.submit(() -> {}).get(); } catch (Exception broken) { throw new AssertionError(broken); }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  static <T extends View> T view(Activity activity, Class<T> type) {
    // Breadth-first over every view, hidden ones included, so the shallowest match wins.
    java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>(List.of(root(activity)));
    while (!queue.isEmpty()) {
      View view = queue.poll();
      if (type.isInstance(view)) return type.cast(view);
      if (view instanceof ViewGroup)
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) queue.add(((ViewGroup) view).getChildAt(i));
    }
    throw new AssertionError("no " + type.getSimpleName());
  }

  static EditText field(Activity activity, String hint, int index) {
    for (TextView view : texts(root(activity)))
      if (view instanceof EditText && hint.equals(String.valueOf(view.getHint())) && index-- == 0) return (EditText) view;
    throw new AssertionError("no field «" + hint + "»");
  }

  static String screen(Activity activity) {
    StringBuilder all = new StringBuilder();
    // Joins all visible texts with " | ", used as an assertion message.
    for (TextView view : texts(root(activity))) all.append(view.getText()).append(" | ");
    return all.toString();
  }

  /**
   * Moves the looper clock forward and runs the tasks due by then.
   */
  static void idle(long milliseconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds)); }
}
