package ru.zenlalor.app;

import android.content.Context;
import android.content.SharedPreferences;

/** MainActivity's quiz in personal mode: one signed-in account's own answers. */
public final class PersonalQuizActivity extends MainActivity {
  /** A missing key reads as "". */
  static Preferences.Store store(SharedPreferences preferences) {
    return new Preferences.Store() {
      @Override public String get(String key) { return preferences.getString(key, ""); }
      @Override public void put(String key, String value) { preferences.edit().putString(key, value).apply(); }
    };
  }

  /** Each account keeps its answers in its own file; only a user id (a UUID) is accepted. */
  static SharedPreferences preferences(Context context, String account) {
    if (account == null || !account.matches("(?i)[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"))
      throw new IllegalArgumentException("Unknown account");
    return context.getSharedPreferences("personal_quiz_v1_" + account.toLowerCase(), Context.MODE_PRIVATE);
  }

  static Preferences.Profile profile(Context context, String account) {
    return new Preferences.Profile(store(preferences(context, account)), "boris");
  }
}
