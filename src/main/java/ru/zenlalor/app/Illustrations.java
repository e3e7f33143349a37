package ru.zenlalor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pictures cut out of one sheet per kind in assets/illustrations: 64 px cells, twelve a row, each
 * isolated by SpriteMask from the cell's centre.
 */
public final class Illustrations {
    private static final int CELL = 64;
    private static final int COLUMNS = 12;

    private Illustrations() {}

    /** kind is "food", "equipment" or "recipe". */
    public static Bitmap get(Context context, String kind, int index) {
        return cut(context, kind, index);
    }

    /** Family recipes outside the bundled book; null for a negative or unknown index. */
    public static Bitmap getExtraRecipe(Context context, int imageIndex, boolean compact) {
        Bitmap picture = cut(context, "extra", imageIndex);
        if (picture == null || !compact) return picture;
        return Bitmap.createScaledBitmap(picture, CELL / 2, CELL / 2, true);
    }

    private static Bitmap cut(Context context, String kind, int index) {
        Bitmap sheet;
        try (InputStream in = context.getAssets().open("illustrations/" + kind + ".png")) {
            sheet = BitmapFactory.decodeStream(in);
        } catch (IOException missing) {
            return null;
        }
        int x = index % COLUMNS * CELL, y = index / COLUMNS * CELL;
        if (sheet == null || index < 0 || x + CELL > sheet.getWidth() || y + CELL > sheet.getHeight()) return null;
        int[] pixels = new int[CELL * CELL];
        sheet.getPixels(pixels, 0, CELL, x, y, CELL, CELL);
        try {
            pixels = SpriteMask.isolate(pixels, CELL, CELL, CELL / 2, CELL / 2);
        } catch (IllegalArgumentException emptyCell) {
            return null;
        }
        return Bitmap.createBitmap(pixels, CELL, CELL, Bitmap.Config.ARGB_8888);
    }
}
