/*
 * Builds and rebuilds a scrollable recipe screen in code, in one of three modes chosen by the
 * constructor arguments: one recipe's detail when recipeId is non-empty, the active catalog when
 * browseAll is set, and otherwise today's filtered matches followed by the saved daily menu. The
 * constructor loads today's cooking request and menu once, restores a clamped portion count, then
 * calls render, which removes every child and rebuilds from current state. Button handlers update
 * the store or the menu and call render again. Navigation goes through the callbacks passed in,
 * and the store keys ui.recipePortions and ui.recipeOffset carry portion and paging state between
 * rebuilds and screens.
 */
package ru.zenlalor.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The view itself is the screen: a top bar, a ScrollView weighted to fill the remaining height,
 * and in detail mode a message line and a save button below the scroll area.
 */
public final class RecipesView extends LinearLayout {
    /**
     * Shared palette; INK is the text colour that text() and button() apply by default.
     */
    private static final int INK=0xff3e271d;
    private static final int MUTED=0xff7c6254;
    private static final int BG=0xfffff8f1;
    private static final int PEACH=0xffffe6d4;

    private final Activity activity;
    private final Preferences.Store store;
    private final CookingSettings.State kitchen;
    private final String recipeId;
    private final Runnable back;
    private final Runnable edit;
    private final Consumer<String> open;
    private final Consumer<String> editProfile;
    private final Consumer<String> openFamily;
    private final boolean browseAll;
    /**
     * Today's request, loaded once in the constructor. Its date is compared with the current date
     * again when saving, so a screen left open into the next day does not save.
     */
    private final DailyCooking.State request;
    /**
     * Today's saved menu, read as a map from recipe id to portion count.
     */
    private final RecipeBook.Menu menu;
    /**
     * Detail-mode portion count, kept within 1..12 by the constructor clamp and by enabling the
     * minus and plus buttons only inside that range.
     */
    private int portions;
    /**
     * Replaced on every render, so each builder method adds to the container created by the latest
     * rebuild.
     */
    private LinearLayout body;
    /**
     * Created only in detail mode; it stays unset in the list modes.
     */
    private TextView message;
    private ScrollView recipeScroll;

    public RecipesView(Activity context, Preferences.Store store, CookingSettings.State kitchen,
                       String recipeId, Runnable back, Runnable edit, Consumer<String> open,
                       Consumer<String> editProfile, Consumer<String> openFamily, boolean browseAll) {
        super(context);
        activity = context;
        this.store = store;
        this.kitchen = kitchen;
        this.recipeId = recipeId;
        this.back = back;
        this.edit = edit;
        this.open = open;
        this.editProfile = editProfile;
        this.openFamily = openFamily;
        this.browseAll = browseAll;
        // The date key is the ISO-8601 string that LocalDate.toString returns, the same form
        // compared in the save handler.
        request = new DailyCooking(store).load(kitchen, LocalDate.now().toString());
        menu = new RecipeBook.Menu(store, request.date);
        // A stored portion count wins. When the value does not parse (parseInt also throws
        // NumberFormatException for null), the sum of the request's two per-person counts is used.
        try {
            portions = Integer.parseInt(store.get("ui.recipePortions"));
        } catch (NumberFormatException ignored) {
            portions = request.anton + request.wife;
        }
        // Clamps to 1..12; for example, a stored 0 becomes 1 and a stored 15 becomes 12.
        portions = Math.max(1, Math.min(12, portions));
        setOrientation(VERTICAL);
        setBackgroundColor(BG);
        setPadding(dp(16), dp(8), dp(16), dp(12));
        // Adds system bar and keyboard insets to the base padding. Below API 30 the listener
        // leaves the padding untouched and passes the insets through.
        setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                v.setPadding(dp(16) + safe.left, dp(8) + safe.top,
                        dp(16) + safe.right, dp(12) + safe.bottom);
            }
            return insets;
        });
        // render must run last because the builders read request, menu and portions.
        render();
    }

    /**
     * Converts dp to pixels with rounding; for example, 48 at density 2.75 gives 132.
     */
    private int dp(float value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    private LinearLayout col() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(VERTICAL);
        return layout;
    }

    /**
     * Solid fill with 20dp rounded corners, used for cards and button backgrounds.
     */
    private GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(20));
        return drawable;
    }

    private TextView text(String value, int size, boolean bold) {
        TextView output = new TextView(activity);
        output.setText(value);
        output.setTextColor(INK);
        output.setTextSize(size);
        output.setTypeface(Typeface.create("sans-serif-rounded", bold
                ? Typeface.BOLD : Typeface.NORMAL));
        return output;
    }

    private void add(LinearLayout parent, View child) {
        parent.addView(child, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    private void gap(LinearLayout parent, int height) {
        // A 1px-wide blank view that acts only as a vertical spacer of the given dp height.
        parent.addView(new View(activity), new LayoutParams(1, dp(height)));
    }

    /**
     * Drops all-caps, the minimum width and the press elevation animator, and keeps a 48dp minimum
     * height as the touch target.
     */
    private Button button(String label) {
        Button output = new Button(activity);
        output.setText(label);
        output.setAllCaps(false);
        output.setTextSize(16);
        output.setTextColor(INK);
        output.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        output.setMinWidth(0);
        output.setMinimumWidth(0);
        output.setMinHeight(dp(48));
        output.setMinimumHeight(dp(48));
        output.setPadding(dp(12), dp(10), dp(12), dp(10));
        output.setBackground(shape(PEACH));
        output.setStateListAnimator(null);
        return output;
    }

    private ImageView image(RecipeBook.Recipe recipe) {
        ImageView output = new ImageView(activity);
        output.setScaleType(ImageView.ScaleType.FIT_CENTER);
        output.setBackgroundColor(Color.TRANSPARENT);
        output.setClipToOutline(true);
        output.setContentDescription("Пример подачи: " + recipe.title);
        // The bitmap comes from Illustrations, keyed by the "recipe" group and the recipe's image
        // field.
        output.setImageBitmap(Illustrations.get(activity, "recipe", recipe.image));
        return output;
    }

    /**
     * Every state change in this class ends here. Because the ScrollView and message are
     * recreated, the scroll position returns to the top and any message disappears.
     */
    private void render() {
        removeAllViews();
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        Button action = button("←");
        // Replaces the peach rounded background so the back arrow blends with the screen.
        action.setBackgroundColor(BG);
        action.setContentDescription("Назад");
        top.addView(action, new LayoutParams(dp(48), dp(48)));
        action.setOnClickListener(v -> back.run());
        top.addView(text(recipeId.isEmpty() ? "На двоих" : "Рецепт", 26, true),
                new LayoutParams(0, WRAP_CONTENT, 1));
        add(this, top);
        gap(this, 10);
        recipeScroll = new ScrollView(activity);
        // Height 0 with weight 1 gives the scroll area the leftover height, leaving room below it
        // for the message and save button that detail mode adds to this layout.
        addView(recipeScroll, new LayoutParams(MATCH_PARENT, 0, 1));
        body = col();
        body.setPadding(0, 0, 0, dp(12));
        recipeScroll.addView(body);
        // A recipe id takes priority over browseAll; listing is the fallback when neither applies.
        if (!recipeId.isEmpty()) detail();
        else if (browseAll) catalog();
        else listing();
    }

    /**
     * Lets a caller save the scroll offset before the view is replaced and later pass it to
     * restorePosition.
     */
    int scrollPosition() {
        return recipeScroll.getScrollY();
    }

    void restorePosition(int position) {
        // Zero or negative means there is nothing to restore, so no listener is registered.
        if (position <= 0) return;
        ScrollView target = recipeScroll;
        // Scroll once, after the content has been laid out.
        target.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removing the listener first makes it one-shot, so later layout passes do not
                // jump back to the saved offset.
                target.removeOnLayoutChangeListener(this);
                target.scrollTo(0, position);
            }
        });
    }

    /**
     * Shows every recipe in RecipeBook.ALL that RecipeBook.active accepts, without matching them
     * against the request.
     */
    private void catalog() {
        add(body, text("Рецепты", 28, true));
        gap(body, 12);
        Button parameters = button("Подобрать блюда на сегодня");
        add(body, parameters);
        parameters.setOnClickListener(v -> edit.run());
        gap(body, 12);
        for (RecipeBook.Recipe recipe : RecipeBook.ALL) {
            if (!RecipeBook.active(recipe)) continue;
            // The floor of 1 keeps times meaningful when both request counts are zero; times are
            // then computed for one portion.
            card(recipe, Math.max(1, request.anton + request.wife), false);
        }
    }

    /**
     * Offers a profile editor only for a person with a non-zero count, so zero, one or two buttons
     * appear.
     */
    private void profileButtons() {
        if (request.anton > 0) {
            Button anton = button("Изменить ответы Бориса");
            add(body, anton);
            anton.setOnClickListener(v -> editProfile.accept("boris"));
            gap(body, 8);
        }
        if (request.wife > 0) {
            Button wife = button("Изменить ответы жены");
            add(body, wife);
            wife.setOnClickListener(v -> editProfile.accept("wife"));
            gap(body, 8);
        }
    }

    /**
     * Counts slots that are both requested and present in the kitchen; the loop assumes both
     * arrays have at least 9 entries.
     */
    private int selectedCount() {
        int selected = 0;
        for (int index = 0; index < 9; index++) {
            if (request.equipment[index] && kitchen.equipment[index]) selected++;
        }
        return selected;
    }

    private String summary() {
        StringBuilder devices = new StringBuilder();
        for (int index=0; index<9; index++) {
            if (!request.equipment[index] || !kitchen.equipment[index]) continue;
            if (devices.length()>0) devices.append(", ");
            devices.append(CookingSettings.EQUIPMENT_LABELS[index]);
        }
        // The equipment text is "Без техники" when no slot is both requested and owned. It is a
        // count when DailyCooking.available returns more than two entries, and otherwise the
        // joined labels. For example, 30 minutes, two chosen devices and three available gives "До
        // 30 мин · Техника: выбрано 2 · N порций".
        String equipment = devices.length()==0 ? "Без техники" :
                DailyCooking.available(kitchen).length>2 ?
                "Техника: выбрано " + selectedCount() : devices.toString();
        return "До " + request.minutes + " мин · " + equipment
                + " · " + (request.anton + request.wife) + " порций";
    }

    private void listing() {
        add(body, text("Что приготовим?", 28, true));
        gap(body, 14);
        Button params = button(summary() + "\nИзменить");
        add(body, params);
        params.setOnClickListener(v -> edit.run());
        gap(body, 14);

        // A non-empty gate message replaces the results. Failing that, an empty match list shows
        // help text; otherwise a page of up to three matches is shown.
        String gate = RecipeBook.gate(store, request);
        List<RecipeBook.Recipe> found = RecipeBook.matches(store, request, kitchen);
        if (!gate.isEmpty()) {
            add(body, text(gate, 16, false)); gap(body, 12); profileButtons();
        } else if (found.isEmpty()) {
            add(body, text("Пока нет подходящих рецептов", 23, true)); gap(body, 8);
            add(body, text("В локальном каталоге 10 блюд. Для их ингредиентов нужны " +
                    "ответы «Люблю» или «Ем» у каждого, для кого готовите. " +
                    "Пропущенные, условные и непробованные продукты автоматически " +
                    "не включаем. Попробуйте другое время, доступную технику или уточните ответы.", 15, false));
            gap(body, 12); profileButtons();
        } else {
            add(body, text("Найдено вариантов: " + found.size(), 14, false));
            gap(body, 10);
            // Show three matches at a time, starting from the saved offset.
            int offset = 0;
            try {
                // floorMod keeps the offset in 0..size-1 even for a negative value or one saved
                // from a longer list; for example, a stored 7 with 5 matches gives 2. A missing or
                // non-numeric value leaves 0.
                offset = Math.floorMod(Integer.parseInt(store.get("ui.recipeOffset")), found.size());
            } catch (NumberFormatException ignored) {}
            for (int i=0; i<Math.min(3, found.size()); i++) {
                // Wraps around the list: offset 3 with 5 matches shows indices 3, 4 and 0.
                RecipeBook.Recipe recipe = found.get((offset+i) % found.size());
                card(recipe, request.anton + request.wife, false);
            }
            if (found.size()>3) {
                // The next page starts three further on, wrapping; for example, offset 3 with 5
                // matches stores 1, and render then reads it back.
                int next=(offset+3) % found.size();
                Button more=button("Предложить другие блюда");
                add(body, more); more.setOnClickListener(v -> {
                    store.put("ui.recipeOffset", Integer.toString(next)); render();
                });
            } else {
                add(body, text("Все найденные варианты показаны", 13, false));
            }
        }
        // The saved menu section follows every listing branch, including the gate message, and
        // shows each dish with its saved portion count.
        Map<String,Integer> saved = menu.entries();
        if (!saved.isEmpty()) {
            gap(body, 22); add(body, text("Выбрано на сегодня", 23, true)); gap(body, 12);
            for (Map.Entry<String,Integer> entry : saved.entrySet()) {
                RecipeBook.Recipe recipe = RecipeBook.find(entry.getKey());
                card(recipe, entry.getValue(), true);
            }
        }
    }

    /**
     * Appends to body rather than to a parameter, so it works only after render has created body.
     * The portions parameter shadows the field and is what the open button stores.
     */
    private void card(RecipeBook.Recipe recipe, int portions, boolean saved) {
        LinearLayout card = col();
        card.setPadding(dp(10), dp(10), dp(10), dp(12));
        card.setBackground(shape(0xffffecdd));
        card.addView(image(recipe), new LayoutParams(MATCH_PARENT, dp(155)));
        gap(card, 8);
        add(card, text(recipe.title, 22, true));
        gap(card, 5);
        add(card, text("≈" + recipe.time(portions) + " мин · " +
                recipe.equipmentLabel() + (saved ? " · " + portions + " порций" : ""), 14, false));
        // For saved entries, RecipeBook.reason is checked against the current request and kitchen,
        // and a non-empty reason shows a warning under the dish.
        if (saved && !RecipeBook.reason(recipe, request, kitchen, store, portions).isEmpty()) {
            gap(card, 5);
            add(card, text("Параметры изменились — проверьте блюдо перед готовкой", 13, false));
        }
        Button open = button("Открыть рецепт  ›");
        gap(card, 8); add(card, open);
        open.setOnClickListener(v -> {
            store.put("ui.recipePortions", Integer.toString(portions));
            // this.open reaches the callback field because the local button named open shadows it.
            this.open.accept(recipe.id);
        });
        if (saved) {
            Button remove = button("Убрать из меню");
            gap(card, 5);
            add(card, remove);
            remove.setOnClickListener(v -> {
                // The rebuild after removal drops the card and, when it was the last entry, the
                // whole saved section.
                menu.remove(recipe.id);
                render();
            });
        }
        add(body, card);
        gap(body, 14);
    }

    private void detail() {
        RecipeBook.Recipe recipe = RecipeBook.find(recipeId);
        // An unknown id shows only this line, with no portion controls or save button.
        if (recipe == null) {
            add(body, text("Рецепт не найден", 24, true));
            return;
        }
        // The reader supplies the heading, section titles, ingredient rows and numbered steps, all
        // added to body.
        RecipeReadingLayout reader = new RecipeReadingLayout(activity);
        body.addView(image(recipe), new LayoutParams(MATCH_PARENT, dp(210)));
        gap(body,12);
        add(body,reader.heading(recipe.title,28));
        gap(body,8);
        add(body,text("≈"+recipe.time(portions)+" мин · "+recipe.equipmentLabel(),16,false));
        gap(body,6);
        TextView estimate=text("Время ориентировочное: зависит от техники, размера "
                + "кусочков и числа порций.",12,false);
        estimate.setTextColor(MUTED);
        add(body,estimate);

        gap(body,12); LinearLayout size=new LinearLayout(activity);
        size.setGravity(Gravity.CENTER_VERTICAL);
        size.addView(text("Порции",18,true),new LayoutParams(0, WRAP_CONTENT,1));
        Button minus=button("−"), plus=button("+");
        TextView value=text(Integer.toString(portions),20,true);
        value.setGravity(Gravity.CENTER);
        size.addView(minus,new LayoutParams(dp(48),dp(48)));
        size.addView(value,new LayoutParams(dp(40), WRAP_CONTENT));
        size.addView(plus,new LayoutParams(dp(48),dp(48)));
        // Enabling keeps the count inside 1..12. Each press stores the new value and rebuilds, so
        // times and ingredient amounts are recomputed.
        add(body,size); minus.setEnabled(portions>1); plus.setEnabled(portions<12);
        minus.setContentDescription("Уменьшить порции"); plus.setContentDescription("Увеличить порции");
        minus.setOnClickListener(v -> {
            portions--; store.put("ui.recipePortions", Integer.toString(portions)); render();
        });
        plus.setOnClickListener(v -> {
            portions++; store.put("ui.recipePortions", Integer.toString(portions)); render();
        });

        if (RecipeBook.active(recipe)) {
            gap(body,12); Button wishes=button("♡  Хочу поесть · Семья онлайн");
            add(body,wishes);
            wishes.setOnClickListener(v -> openFamily.accept(recipe.id));
        }
        reader.section(body,"Ингредиенты");
        for (RecipeBook.Ingredient ingredient : recipe.ingredients)
            reader.ingredient(body,ingredient.label,ingredient.amount(portions));

        reader.section(body,"Как приготовить");
        for (int index=0; index<recipe.steps.length; index++)
            reader.step(body,index+1,recipe.steps[index]);
        TextView temperatures=text("Температуры готовности: справочник FoodSafety.gov",
                12,false);
        temperatures.setTextColor(0xff80503a);temperatures.setPadding(0,dp(10),0,dp(10));
        temperatures.setMinHeight(dp(44));temperatures.setFocusable(true);
        // Opens the external temperature chart with ACTION_VIEW; when no app can handle it, a
        // toast is shown instead of letting the exception escape.
        temperatures.setOnClickListener(v -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.foodsafety.gov/food-safety-charts/"
                                +"safe-minimum-internal-temperatures")));
            } catch (ActivityNotFoundException error) {
                Toast.makeText(activity,
                        "Не удалось открыть браузер",Toast.LENGTH_SHORT).show();
            }
        });add(body,temperatures);

        // A non-empty reason means the dish does not fit the current request, kitchen or portion
        // count. It shows the reason and an edit button, and disables saving.
        String reason = RecipeBook.reason(recipe, request, kitchen, store, portions);
        if (!reason.isEmpty()) {
            TextView note = text("Сейчас не подходит: " + reason, 14, true);
            add(body, note); gap(body, 10);
            Button adjust = button("Изменить параметры готовки");
            add(body, adjust);
            adjust.setOnClickListener(v -> edit.run());
        }
        // The message and save button go on this layout, not body, so they stay pinned below the
        // scroll area. The message starts hidden.
        message = text("", 14, true);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        message.setVisibility(GONE); add(this, message); gap(this,8);

        // The label depends on whether today's menu already contains this recipe.
        Button save = button(menu.entries().containsKey(recipe.id) ?
                "Обновить порции в меню" : "Добавить в меню  ›");
        save.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0xffffc66f, 0xffff956c }));

        ((GradientDrawable)save.getBackground()).setCornerRadius(dp(20));
        save.setEnabled(reason.isEmpty()); add(this, save);
        // Saving checks the request date against today first. It then re-runs reason with kitchen
        // settings loaded fresh from the store instead of the ones captured at construction, and
        // writes to the menu only when both checks pass. Only success turns the message green. The
        // label changes in place without a rebuild.
        save.setOnClickListener(v -> {
            if (!LocalDate.now().toString().equals(request.date)) {
                message.setText("Наступил новый день. Откройте подбор заново.");
                message.setVisibility(VISIBLE); return;
            }
            CookingSettings.State current = new CookingSettings(store).current();
            String recheck = RecipeBook.reason(recipe, request, current, store, portions);
            if (!recheck.isEmpty()) { message.setText(recheck); message.setVisibility(VISIBLE); return; }
            menu.put(recipe.id, portions);
            message.setText("Сохранено в меню на сегодня · " + portions + " порций");
            message.setTextColor(0xff35691e); message.setVisibility(VISIBLE);
            save.setText("Обновить порции в меню");
        });
    }

}
