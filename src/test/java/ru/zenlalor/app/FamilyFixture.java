package ru.zenlalor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import supabase.SupabaseStub;

/** The Supabase stand-in on 127.0.0.1 and the family space opened from MainActivity's button. */
abstract class FamilyFixture {
  static final String BORIS = "boris@example.com", WIFE = "wife@example.com", GUEST = "guest@example.com";
  SupabaseStub backend;
  ActivityController<FamilyActivity> controller;
  FamilyActivity family;

  @Before public void startBackend() throws Exception {
    backend = new SupabaseStub("stubs/supabase/data.json", 0, "https://YOUR_PROJECT_REF.supabase.co");
    System.setProperty("zenlalor.backend", backend.url());
    // The release the app runs, so the check at start stays quiet unless a test says otherwise.
    backend.release(new JSONObject().put("version", "1.2").put("versionCode", 3).put("file", "zenlalor-1.2.apk"));
  }

  @After public void stopBackend() { backend.stop(); }

  static String password(String email) {
    return email.equals(BORIS) ? "borscht-2026" : email.equals(WIFE) ? "pelmeni-2026" : "syrniki-2026";
  }

  static FamilyApi api() { return FamilyApi.get(RuntimeEnvironment.getApplication()); }

  /** Signs in through the API: a wife's family, with Борис in it when asked. */
  static String familyOfTwo(boolean withBoris) throws Exception {
    FamilyApi api = api();
    api.signIn(WIFE, password(WIFE));
    api.saveName("Оля");
    api.createFamily("Мы");
    String code = api.createInvite();
    api.signOut();
    api.signIn(BORIS, password(BORIS));
    api.saveName("Борис");
    if (withBoris) api.joinFamily(code);
    return code;
  }

  interface Step { void run(FamilyApi api) throws Exception; }

  /** The other member's change, made through the same client and back. */
  static void as(String email, Step step) throws Exception {
    FamilyApi api = api();
    String me = api.email();
    api.signOut();
    api.signIn(email, password(email));
    step.run(api);
    api.signOut();
    api.signIn(me, password(me));
  }

  /** Opens the family space the way MainActivity does. */
  FamilyActivity open() { return open(null); }

  FamilyActivity open(String recipe) {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Intent intent = shadowOf(main).getNextStartedActivity();
    if (intent == null) {
      Ui.tap(main, "Семья онлайн ›");
      intent = shadowOf(main).getNextStartedActivity();
    }
    if (recipe != null) intent.putExtra(FamilyActivity.EXTRA_RECIPE, recipe);
    controller = Robolectric.buildActivity(FamilyActivity.class, intent).setup();
    family = controller.get();
    Ui.settle();
    return family;
  }

  void signIn(String email, String secret) {
    Ui.field(family, "Введите почту", 0).setText(email);
    Ui.field(family, "Введите пароль", 0).setText(secret);
    Ui.tap(family, "Войти");
  }

  String shownCode() {
    for (TextView view : Ui.texts(Ui.root(family)))
      if (view.getText().toString().matches("[0-9a-f]{6}(-[0-9a-f]{6}){3}")) return view.getText().toString();
    return null;
  }

  /** Plans a wish of the signed-in member's own for today. */
  static void plan(String recipe, int portions) throws Exception {
    FamilyApi api = api();
    api.addWishes(java.util.List.of(recipe));
    for (JSONObject wish : rows(api.snapshot(), "wishes"))
      if (wish.getString("recipe_id").equals(recipe) && wish.getString("author_id").equals(api.userId()))
        api.choose(wish.getString("id"), null, portions, null, "plan");
  }

  static java.util.List<JSONObject> rows(JSONObject snapshot, String key) throws Exception {
    java.util.List<JSONObject> result = new java.util.ArrayList<>();
    for (int i = 0; i < snapshot.getJSONArray(key).length(); i++) result.add(snapshot.getJSONArray(key).getJSONObject(i));
    return result;
  }
}
