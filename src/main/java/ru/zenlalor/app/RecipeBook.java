/*
 * Holds a fixed catalogue of recipes whose ingredient quantities are written for two portions, and
 * scales amounts and cooking time by portion count. reason() decides whether one recipe fits
 * today's request by running checks in a fixed order: profile gates, portion range, time limit,
 * equipment, and then per-person food and dish-type approvals. It returns an empty string on
 * success, or the first failing check's short message for the interface. matches() applies
 * reason() to every active recipe, using both people's portions added together. Menu stores a
 * day's chosen recipes in the shared Preferences.Store as text, and re-reads and rewrites the
 * whole list on each change.
 */
package ru.zenlalor.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Рецепты, проверка совместимости меню и сохранение дня как набора рецепт→порции. */
public final class RecipeBook {
    /**
     * Ingredient links to a food through the food id, which reason() looks up in
     * Preferences.GROUPS. An empty food id marks an item, such as water or oil, that is never
     * checked against profiles. label is what the interface and rejection messages show.
     */
    public static final class Ingredient {
        public final String food, label, unit;
        public final double quantity; // на две порции
        Ingredient(String food, String label, double quantity, String unit) {
            this.food = food; this.label = label; this.quantity = quantity; this.unit = unit;
        }
        /**
         * Scales the two-portion quantity linearly. For example, rice at 150 g with 5 portions
         * gives 150 * 5 / 2 = 375, shown as "375 г". Eggs at 4 шт with 1 portion give 2, shown as
         * "2 шт".
         */
        public String amount(int portions) {
            double value = quantity * portions / 2.0;
            // Whole values print without decimals, and anything else prints with one decimal and a
            // comma separator. A quantity of 5 for 3 portions gives 7.5, which prints as "7,5".
            // Locale.ROOT keeps the dot that replace() then turns into a comma, whatever the
            // device locale.
            String n = String.format(Locale.ROOT, value == Math.rint(value) ? "%.0f" : "%.1f", value)
                    .replace('.', ',');
            return n + " " + unit;
        }
    }
    /**
     * Recipe groups the other parts of a dish. equipment is an index into
     * CookingSettings.EQUIPMENT_LABELS and into the equipment flag arrays, and a negative value
     * means no heating is needed. A non-empty tag is a food id that each eating person must
     * approve as a dish type in reason(). steps holds the instructions in cooking order.
     */
    public static final class Recipe {
        public final String id, title, tag;
        public final int minutes, equipment, image;
        public final Ingredient[] ingredients;
        public final String[] steps;
        Recipe(String id, String title, int minutes, int equipment, int image, String tag,
               Ingredient[] ingredients, String... steps) {
            this.id = id; this.title = title; this.minutes = minutes; this.equipment = equipment;
            this.image = image; this.tag = tag; this.ingredients = ingredients; this.steps = steps;
        }
        /**
         * Adds 5 minutes for every two portions beyond the first, using integer division. With a
         * 30-minute recipe, 1 or 2 portions take 30, 3 or 4 take 35, and 12 take 30 + 5 * 5 = 55.
         * Math.max keeps negative portion counts from lowering the time.
         */
        public int time(int portions) { return minutes + Math.max(0, (portions - 1) / 2) * 5; }
        public String equipmentLabel() {
            // A non-negative equipment value must be a valid index into EQUIPMENT_LABELS. The
            // catalogue uses 0 to 3, or -1 for dishes with no heating.
            return equipment < 0 ? "Без нагрева" : CookingSettings.EQUIPMENT_LABELS[equipment];
        }
    }

    private static Ingredient ingredient(String id, String label, double n, String unit) {
        return new Ingredient(id, label, n, unit);
    }
    /**
     * Shorthand for an ingredient measured in grams.
     */
    private static Ingredient gramIngredient(String id, String label, double n) {
        return ingredient(id, label, n, "г");
    }
    /**
     * Water has an empty food id, so reason() skips it and no profile has to approve it.
     */
    private static Ingredient water(double ml) { return ingredient("", "Вода", ml, "мл"); }
    /**
     * Oil is a fixed 10 g per two portions with an empty food id, so like water it is never
     * checked against profiles.
     */
    private static Ingredient oil() {
        return gramIngredient("", "Растительное масло", 10);
    }

    /**
     * The array order is the order in which matches() returns recipes. Each id appears once, so
     * find() resolves it unambiguously. The non-empty tags are omelette_only, soup, baked,
     * porridge and salad, and reason() resolves them as food ids.
     */
    public static final Recipe[] ALL = new Recipe[]{
        new Recipe("chicken_rice", "Курица с рисом", 30, 0, 0, "", new Ingredient[]{
                gramIngredient("chicken", "Куриное филе", 300),
                gramIngredient("rice", "Рис (сухой)", 150),
                gramIngredient("carrot", "Морковь", 100),
                oil(), water(320)},
                "Размороженное филе нарежьте полосками толщиной около 1 см на отдельной доске. Морковь очистите и нарежьте мелко. Рис промойте. Вымойте руки и инвентарь после сырой птицы.",
                "В кастрюлю положите рис и морковь, влейте воду. Доведите до кипения; затем готовьте под крышкой на слабом огне около 15–20 минут или по инструкции на упаковке риса. При необходимости подлейте немного воды.",
                "Параллельно разогрейте масло. Разложите полоски курицы в один слой и жарьте на среднем огне около 10–12 минут, переворачивая, до лёгкой золотистой корочки. Если сковорода тесная, готовьте партиями.",
                "Дайте рису постоять под крышкой 3 минуты. Разложите рис с морковью и курицу по порциям. Количество воды уточняйте по сорту риса.",
                "Проверка готовности. Время зависит от толщины и нагрева. Термометром проверьте самую толстую часть птицы перед подачей или смешиванием с готовыми продуктами. Ориентир — не ниже 74 °C."),
        new Recipe("turkey_veg", "Индейка с овощами", 25, 0, 1, "", new Ingredient[]{
                gramIngredient("turkey", "Филе индейки", 300),
                gramIngredient("zucchini", "Кабачок", 200),
                gramIngredient("pepper", "Сладкий перец", 150),
                oil()},
                "Размороженное филе нарежьте тонкими полосками поперёк волокон. Овощи вымойте, перец очистите, нарежьте полосками. После сырой птицы вымойте руки и инструменты.",
                "Разогрейте масло на сковороде. Готовьте индейку 5–6 минут, перемешивая.",
                "Добавьте перец и кабачок. Готовьте ещё 8–10 минут на среднем огне; если пригорает, добавьте ложку воды и ненадолго накройте крышкой.",
                "Подавайте индейку с овощами, когда кабачок станет мягким, а перец сохранит лёгкую упругость.",
                "Проверка готовности. Время зависит от толщины и нагрева. Термометром проверьте самую толстую часть птицы перед подачей или смешиванием с готовыми продуктами. Ориентир — не ниже 74 °C."),
        new Recipe("mushroom_pasta", "Паста с грибами", 25, 0, 2, "", new Ingredient[]{
                gramIngredient("pasta", "Макароны (сухие)", 160),
                gramIngredient("mushroom", "Шампиньоны", 250),
                gramIngredient("sour_cream", "Сметана", 100), oil(), water(1500)},
                "Шампиньоны очистите и нарежьте ломтиками. Вскипятите воду в кастрюле.",
                "Отварите макароны по инструкции упаковки, обычно 8–12 минут. Перед сливом сохраните несколько ложек воды от варки.",
                "Параллельно разогрейте масло на сковороде. Готовьте грибы 8–10 минут, пока испарится выделившаяся жидкость.",
                "Убавьте нагрев. Добавьте сметану и 2–3 ложки воды от варки, прогрейте 2 минуты. Смешайте с готовыми макаронами и подавайте. Используйте только пищевые культивируемые грибы."),
        new Recipe("tomato_omelette", "Омлет с помидорами", 15, 0, 3, "omelette_only", new Ingredient[]{
                ingredient("eggs", "Яйца", 4, "шт"),
                gramIngredient("tomato", "Помидоры", 200),
                oil()},
                "Вымойте помидоры и нарежьте мелкими кубиками. Яйца разбейте в отдельную миску, взбейте вилкой.",
                "Разогрейте масло в сковороде. Готовьте помидоры 3–4 минуты, чтобы часть жидкости испарилась.",
                "Влейте яйца, убавьте огонь до слабого и накройте крышкой. Готовьте около 6–8 минут, пока омлет полностью не схватится и в центре не останется жидкого яйца.",
                "Снимите с огня, разделите на порции и подавайте. При необходимости дайте больше времени до полной готовности яиц.",
                "Проверка готовности. Для проверки яичной смеси термометром ориентир — не ниже 71 °C в центре."),
        new Recipe("buckwheat_mushroom", "Гречка с грибами", 30, 0, 4, "", new Ingredient[]{
                gramIngredient("buckwheat", "Гречка (сухая)", 150),
                gramIngredient("mushroom", "Шампиньоны", 250),
                gramIngredient("onion", "Лук", 80), oil(), water(330)},
                "Гречку промойте. Лук очистите и нарежьте мелко, шампиньоны очистите и нарежьте ломтиками.",
                "Залейте гречку водой, доведите до кипения, затем готовьте под крышкой на слабом огне около 15–20 минут или по инструкции упаковки.",
                "Параллельно разогрейте масло в сковороде. Готовьте лук 4 минуты, затем добавьте грибы и готовьте ещё 8–10 минут до испарения жидкости.",
                "Соедините готовую гречку с грибами и луком, прогрейте 1–2 минуты. Если крупа ещё твёрдая, добавьте немного воды и доведите под крышкой до готовности."),
        new Recipe("lentil_soup", "Чечевичный суп", 30, 0, 5, "soup", new Ingredient[]{
                gramIngredient("lentils", "Красная колотая чечевица", 150),
                gramIngredient("carrot", "Морковь", 120), oil(), water(750)},
                "Красную колотую чечевицу промойте. Морковь очистите и натрите крупно.",
                "В кастрюле с толстым дном разогрейте масло и готовьте морковь 3–4 минуты, помешивая.",
                "Добавьте чечевицу и воду. Доведите до кипения, снимите пену и готовьте на слабом огне около 15–20 минут до мягкости чечевицы.",
                "Разомните часть чечевицы ложкой для густоты. При необходимости добавьте немного воды и прогрейте. Рецепт рассчитан на красную колотую чечевицу, другие сорта могут требовать больше времени."),
        new Recipe("cod_potato", "Треска с картофелем", 45, 1, 6, "baked", new Ingredient[]{
                gramIngredient("cod", "Филе трески без костей", 300),
                gramIngredient("potato", "Картофель", 400),
                oil()},
                "Разогрейте духовку до 200 °C. Картофель очистите и нарежьте тонкими дольками толщиной не больше 1 см; рыбу разморозьте и проверьте на кости.",
                "Смешайте картофель с большей частью масла, разложите в один слой и запекайте около 20 минут.",
                "Смажьте рыбу оставшимся маслом, положите к картофелю и запекайте ещё 12–18 минут; ориентируйтесь на толщину филе.",
                "Картофель должен легко прокалываться вилкой, а рыба в самой толстой части стать непрозрачной и легко разделяться вилкой на слои. Если одно готово раньше, выньте его чистыми щипцами или лопаткой."),
        new Recipe("air_chicken", "Курица с брокколи в аэрогриле", 30, 3, 7, "", new Ingredient[]{
                gramIngredient("chicken", "Куриное филе", 300),
                gramIngredient("broccoli_only", "Брокколи", 250), oil()},
                "Размороженное филе нарежьте полосками толщиной около 1 см. Брокколи промойте и разделите на небольшие соцветия. После работы с сырой птицей вымойте руки и инвентарь.",
                "Если прибор требует предварительного нагрева, прогрейте его до 180 °C по инструкции. Смешайте курицу и брокколи с маслом отдельно.",
                "Готовьте курицу в один слой при 180 °C около 15–20 минут, перевернув полоски в середине. Если корзина мала, разделите курицу на партии.",
                "Брокколи готовьте отдельно при 180 °C около 8–12 минут, встряхнув корзину в середине. Соцветия должны стать мягче, а кончики слегка подрумяниться. Подавайте вместе с курицей.",
                "Проверка готовности. Время зависит от толщины и нагрева. Термометром проверьте самую толстую часть птицы перед подачей или смешиванием с готовыми продуктами. Ориентир — не ниже 74 °C."),
        new Recipe("curd_banana", "Творог с бананом", 5, -1, 8, "", new Ingredient[]{
                gramIngredient("curd", "Творог", 300),
                gramIngredient("banana", "Банан без кожуры", 200)},
                "Используйте готовый к употреблению творог из холодильника в пределах срока годности. Вымойте руки и посуду.",
                "Банан очистите и нарежьте кружочками или разомните вилкой.",
                "Разложите творог по порциям и добавьте банан. Сахар, орехи и другие добавки в этот рецепт не входят.",
                "Подавайте сразу. Не оставляйте молочные продукты надолго при комнатной температуре."),
        new Recipe("milk_oats", "Овсяная каша на молоке", 15, 0, 9, "porridge", new Ingredient[]{
                gramIngredient("oats", "Овсяные хлопья (5–10 минут варки)", 80),
                ingredient("milk", "Молоко", 400, "мл"),
                water(100)},
                "Возьмите хлопья, на упаковке которых указана варка 5–10 минут. Для цельного овса этот рецепт по времени не подходит.",
                "Влейте молоко и воду в кастрюлю с толстым дном. Нагрейте на среднем огне почти до кипения, помешивая.",
                "Всыпьте хлопья. Варите на слабом огне по инструкции упаковки, регулярно перемешивая, чтобы каша не пригорела.",
                "Снимите с огня и дайте постоять 2 минуты. При необходимости добавьте немного горячей воды до желаемой густоты и разложите по порциям."),
        new Recipe("chickpea_salad", "Салат с нутом", 10, -1, 10, "salad", new Ingredient[]{
                gramIngredient("chickpea", "Готовый консервированный нут (без жидкости)", 250),
                gramIngredient("tomato", "Помидоры", 150),
                gramIngredient("cucumber", "Огурец", 150),
                oil()},
                "Возьмите готовый консервированный нут: сухой нут требует отдельной длительной варки и не подходит для этого времени.",
                "Слейте жидкость из банки, промойте нут питьевой водой и дайте воде стечь.",
                "Овощи тщательно вымойте и нарежьте кубиками. Смешайте нут, помидоры и огурец в чистой миске.",
                "Добавьте растительное масло, перемешайте и разложите по порциям. Состав консервов проверьте по упаковке."),
        new Recipe("micro_potato", "Картофель с горошком", 25, 2, 11, "", new Ingredient[]{
                gramIngredient("potato", "Картофель", 400),
                gramIngredient("peas", "Замороженный зелёный горошек", 150),
                oil(), water(60)},
                "Картофель очистите и нарежьте кубиками около 1,5 см. Положите в посуду для микроволновки, влейте воду, накройте крышкой с отверстием для пара.",
                "Готовьте при 800 Вт 8 минут. Осторожно откройте крышку от себя, перемешайте и добавьте замороженный горошек.",
                "Готовьте ещё 5–7 минут. Проверьте мягкость картофеля и полное прогревание горошка, при необходимости добавляйте по 1–2 минуты. При другой мощности время изменится.",
                "Дайте постоять 2 минуты, осторожно слейте лишнюю воду и перемешайте с маслом. Учитывайте инструкцию на упаковке замороженного горошка."),
    };

    /**
     * Two recipe ids are left out of automatic matching. find() still resolves them, so Menu can
     * store and read them.
     */
    public static boolean active(Recipe r) {
        return !r.id.equals("micro_potato") && !r.id.equals("buckwheat_mushroom");
    }

    /**
     * Linear scan over ALL by exact id. Returns null for an unknown id, which Menu uses to reject
     * or skip entries.
     */
    public static Recipe find(String id) {
        for (Recipe r : ALL) if (r.id.equals(id)) return r;
        return null;
    }
    /**
     * Searches every Preferences group in order and returns the first food with this id, or null.
     * reason() treats null as a product that is not allowed.
     */
    public static Preferences.Food food(String id) {
        for (Preferences.Food[] group : Preferences.GROUPS) for (Preferences.Food f : group) if (f.id.equals(id)) return f;
        return null;
    }

    /**
     * Accepts only the three "nothing" answers, ignoring case, surrounding spaces and trailing
     * runs of "." or "!". So " Нет! " counts, but "нет, спасибо" does not. Trimming happens before
     * the punctuation is stripped, so "нет !" keeps an inner space and fails.
     */
    private static boolean none(String value) {
        String v = value.toLowerCase(Locale.ROOT).trim().replaceAll("[.!]+$", "");
        return v.equals("нет") || v.equals("отсутствуют") || v.equals("не имеется");
    }

    /** Пустая строка, если для профиля разрешён автоподбор; иначе пояснение. */
    public static String profileGate(Preferences.Profile p, String name) {
        // Blocks the profile until its safety review is confirmed and both free-text fields are
        // non-blank. A blank field is not taken as "none"; the user must write it out.
        if (!p.safetyReviewed() || p.get("allergies").trim().isEmpty() || p.get("exclusions").trim().isEmpty())
            return name + ": укажите аллергии и обязательные исключения в конце квиза и подтвердите проверку. Если их нет — напишите «нет».";
        // Any allergy or exclusion text other than a "none" answer disables matching for this
        // profile, because the free text is not checked against recipes. Both fields must pass,
        // for example "нет" for allergies and "отсутствуют." for exclusions.
        if (!none(p.get("allergies")) || !none(p.get("exclusions")))
            return name + ": записаны обязательные ограничения. Их автоматическая проверка по свободному тексту пока не поддерживается, поэтому автоподбор для этого профиля отключён.";
        return "";
    }

    public static String gate(Preferences.Store store, DailyCooking.State request) {
        // An error already found in the request outranks all profile messages.
        if (!request.error().isEmpty()) return request.error();
        // Profile "boris" is checked only when request.anton > 0, and "wife" only when request.wife
        // > 0. The first non-empty message wins.
        String s = request.anton > 0 ? profileGate(new Preferences.Profile(store, "boris"), "Борис") : "";
        if (!s.isEmpty()) return s;
        return request.wife > 0 ? profileGate(new Preferences.Profile(store, "wife"), "Жена") : "";
    }

    /** Пустая строка = блюдо подходит; иначе короткая причина для интерфейса. */
    public static String reason(Recipe r, DailyCooking.State request, CookingSettings.State kitchen,
                                Preferences.Store store, int portions) {
        // The gate runs first, so a profile or request problem is reported for every recipe before
        // any recipe-specific reason.
        String gate = gate(store, request);
        if (!gate.isEmpty()) return gate;
        // Uses the same 1–12 range that Menu accepts for stored portions.
        if (portions < 1 || portions > 12) return "Выберите от 1 до 12 порций";
        // Time is checked for the requested portion count. For example, a 30-minute recipe at 4
        // portions needs 35 minutes and fails against a 30-minute limit.
        if (r.time(portions) > request.minutes) return "Больше выбранного времени на готовку";
        // A dish that needs equipment passes only when that item is both available in the kitchen
        // settings and selected for today. Dishes with no heating skip this check.
        if (r.equipment >= 0 && (!kitchen.equipment[r.equipment] || !request.equipment[r.equipment]))
            return "Нужная техника не выбрана на сегодня";
        // The two arrays are parallel: the profile at index n is checked only when the matching
        // portion count is non-zero. A person not eating today does not restrict the menu.
        String[] people = {"boris", "wife"};
        int[] portionsForPerson = {request.anton, request.wife};
        for (int n = 0; n < people.length; n++) if (portionsForPerson[n] != 0) {
            Preferences.Profile p = new Preferences.Profile(store, people[n]);
            // Ingredients with an empty food id, such as water and oil, are skipped. Every other
            // ingredient must resolve to a known food that this person's profile allows for the
            // main menu.
            for (Ingredient i : r.ingredients) if (!i.food.isEmpty()) {
                Preferences.Food f = food(i.food);
                // The first disallowed ingredient ends the check, and its label is named in the
                // message.
                if (f == null || !p.mainMenuAllowed(f)) return "Есть продукт без ответа «Люблю» или «Ем»: " + i.label;
            }
            // After all ingredients pass, a tagged recipe also needs the person's approval of the
            // dish type named by the tag.
            if (!r.tag.isEmpty() && !p.mainMenuAllowed(food(r.tag))) return "Не подтверждён тип блюда: " + food(r.tag).label;
        }
        return "";
    }

    /**
     * Returns the active recipes for which reason() finds nothing wrong, in catalogue order, sized
     * for everyone eating today.
     */
    public static List<Recipe> matches(Preferences.Store store, DailyCooking.State request, CookingSettings.State kitchen) {
        List<Recipe> result = new ArrayList<>();
        // Portions are the sum of both people's counts. If both are zero, reason() returns the
        // portion-range message for every recipe and the list is empty. The gate is evaluated
        // again for each recipe.
        for (Recipe r : ALL) if (active(r)
                && reason(r, request, kitchen, store, request.anton + request.wife).isEmpty()) result.add(r);
        return result;
    }

    /**
     * Menu is one day's saved selection. Recipe ids map to portion counts and are kept as a single
     * string in the store.
     */
    public static final class Menu {
        private final Preferences.Store store;
        private final String key;
        public Menu(Preferences.Store store, String date) {
            this.store = store;
            // Each date gets its own key. The stored value looks like
            // "chicken_rice:4;lentil_soup:2".
            this.key = "menu.v1." + date;
        }
        /**
         * Rebuilds the map from the stored text on every call, keeping the stored order. An empty
         * stored string yields an empty map, because its single empty pair is skipped.
         */
        public Map<String, Integer> entries() {
            Map<String, Integer> result = new LinkedHashMap<>();
            for (String pair : store.get(key).split(";")) {
                String[] p = pair.split(":");
                try {
                    // Drops pairs without exactly one colon, pairs naming an unknown recipe, and,
                    // through the catch, pairs whose count is not an integer.
                    if (p.length != 2 || find(p[0]) == null) continue;
                    int portions = Integer.parseInt(p[1]);
                    // Counts outside 1–12 are dropped. If an id appears twice, the later count
                    // wins but the id keeps its first position.
                    if (portions >= 1 && portions <= 12) result.put(p[0], portions);
                } catch (NumberFormatException ignored) {}
            }
            return result;
        }
        /**
         * Joins the pairs back with ":" and ";" and replaces the whole stored value. An empty map
         * stores an empty string.
         */
        private void write(Map<String, Integer> entries) {
            StringBuilder data = new StringBuilder();
            for (Map.Entry<String, Integer> e : entries.entrySet()) {
                if (data.length() > 0) data.append(';');
                data.append(e.getKey()).append(':').append(e.getValue());
            }
            store.put(key, data.toString());
        }
        /**
         * Validates before touching the store and throws IllegalArgumentException for an unknown
         * recipe or a count outside 1–12. An existing recipe keeps its position with the new
         * count, and a new one is appended. Pairs that entries() discarded are not written back.
         */
        public void put(String recipe, int portions) {
            if (find(recipe) == null || portions < 1 || portions > 12) throw new IllegalArgumentException();
            Map<String, Integer> entries = entries();
            entries.put(recipe, portions);
            write(entries);
        }
        /**
         * Removing an id that is not present still rewrites the value. Only the entries that
         * entries() could parse are kept.
         */
        public void remove(String recipe) {
            Map<String, Integer> entries = entries();
            entries.remove(recipe);
            write(entries);
        }
    }
}
