/*
 * Stores a household's cooking preferences: time per session, days covered, two portion counts, a
 * repeat policy and nine equipment flags. They are kept as a pipe-delimited string under two store
 * keys, one for the committed settings and one for an in-progress draft. decode turns malformed or
 * out-of-range text into a blank State instead of throwing. draft() falls back to the committed
 * value when the stored draft is empty, and save validates before writing the committed value and
 * clearing the draft.
 */
package ru.zenlalor.app;

public final class CookingSettings {
    /**
     * EQUIPMENT_IDS and EQUIPMENT_LABELS are parallel by index, and their nine entries match
     * State.equipment and the nine-character flag pattern in decode.
     */
    public static final String[] EQUIPMENT_IDS = {
        "stove", "oven", "microwave", "air_fryer", "multicooker",
        "blender", "steamer", "grill_pan", "sous_vide"
    };
    public static final String[] EQUIPMENT_LABELS = {
        "Плита", "Духовка", "Микроволновка", "Аэрогриль", "Мультиварка",
        "Блендер", "Пароварка", "Сковорода-гриль", "Сувид"
    };
    public static final int[] TIMES = {15, 30, 45, 60};
    public static final String[] REPEATS = {"consecutive", "alternate", "varied"};
    public static final String[] REPEAT_LABELS = {
        "Можно несколько дней подряд",
        "Чередовать через день",
        "Предпочитаем разные блюда"
    };

    private static final String CURRENT = "family.cooking.v1.current";
    private static final String DRAFT = "family.cooking.v1.draft";
    private final Preferences.Store store;

    public CookingSettings(Preferences.Store store) { this.store = store; }

    public static final class State {
        /** 0 = not chosen yet; otherwise one of TIMES. */
        public int minutes = 0;
        public int days = 0;
        public int anton = 1;
        public int wife = 1;
        /** -1 = not chosen yet; otherwise a REPEATS index. */
        public int repeat = -1;
        /**
         * Index i corresponds to EQUIPMENT_IDS[i].
         */
        public final boolean[] equipment = new boolean[9];

        /**
         * Returns the message of the first failing check, or an empty string when valid, so
         * callers test isEmpty. Unlike decode, it rejects minutes 0, days 0, repeat -1 and zero
         * total portions.
         */
        public String error() {
            if (!allowedTime(minutes)) return "Выберите время на готовку";
            if (days < 1 || days > 3) return "Выберите, на сколько дней готовите";
            if (anton < 0 || anton > 6 || wife < 0 || wife > 6 || anton + wife == 0)
                return "Укажите хотя бы одну порцию";
            if (repeat < 0 || repeat >= REPEATS.length) return "Выберите, как повторять блюда";
            return "";
        }

        /**
         * Example: anton 2, wife 1, days 3 gives (2 + 1) * 3 = 9.
         */
        public int examplePortions() { return (anton + wife) * days; }

        /** Format: "1|minutes|days|anton|wife|repeat|equipment flags". */
        public String encode() {
            StringBuilder equipment = new StringBuilder();
            for (boolean entry : this.equipment) equipment.append(entry ? '1' : '0');
            // Example: 30 minutes, 2 days, 1 and 1 portions, repeat 0, stove and oven only gives
            // "1|30|2|1|1|0|110000000".
            return "1|" + minutes + "|" + days + "|" + anton + "|" + wife + "|" + repeat
                + "|" + equipment;
        }
    }

    private static boolean allowedTime(int minutes) {
        for (int candidate : TIMES) if (candidate == minutes) return true;
        return false;
    }

    public static State decode(String raw) {
        State state = new State();
        if (raw == null || raw.isEmpty()) return state;
        try {
            // The -1 limit keeps trailing empty fields, so they are counted and then fail the
            // parse or the flag pattern.
            String[] parts = raw.split("\\|", -1);
            if (parts.length != 7 || !parts[0].equals("1") || !parts[6].matches("[01]{9}"))
                return state;
            State decoded = new State();
            decoded.minutes = Integer.parseInt(parts[1]);
            decoded.days = Integer.parseInt(parts[2]);
            decoded.anton = Integer.parseInt(parts[3]);
            decoded.wife = Integer.parseInt(parts[4]);
            decoded.repeat = Integer.parseInt(parts[5]);
            // The "not chosen yet" values (minutes 0, days 0, repeat -1) are accepted, so a partly
            // filled draft survives a round trip; error() rejects them later.
            if ((decoded.minutes != 0 && !allowedTime(decoded.minutes)) || decoded.days < 0 || decoded.days > 3)
                return state;
            if (decoded.anton < 0 || decoded.anton > 6 || decoded.wife < 0 || decoded.wife > 6
                || decoded.repeat < -1 || decoded.repeat > 2) return state;
            for (int index = 0; index < decoded.equipment.length; index++)
                decoded.equipment[index] = parts[6].charAt(index) == '1';
            return decoded;
        } catch (NumberFormatException ignored) { return state; }
    }

    public State current() { return decode(store.get(CURRENT)); }

    public State draft() {
        String raw = store.get(DRAFT);
        // An empty draft means none is in progress, so editing starts from the saved settings.
        if (raw.isEmpty()) raw = store.get(CURRENT);
        return decode(raw);
    }

    public void draft(State state) { store.put(DRAFT, state.encode()); }

    /**
     * A stored but corrupt value decodes to a blank State, whose error() is non-empty, so this
     * returns false.
     */
    public boolean configured() { return !store.get(CURRENT).isEmpty() && current().error().isEmpty(); }

    public void save(State state) {
        String error = state.error();
        if (!error.isEmpty()) throw new IllegalArgumentException(error);
        store.put(CURRENT, state.encode());
        // Clearing the draft makes the next draft() call start from the newly saved value.
        store.put(DRAFT, "");
    }
}
