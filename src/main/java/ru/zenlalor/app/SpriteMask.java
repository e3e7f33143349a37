/*
 * Cuts one object out of a packed ARGB pixel array, starting from a seed pixel. It returns a copy
 * in which everything outside that object is cleared. A breadth-first fill over the four
 * neighbours selects the connected pixels with alpha above 100. A second pass keeps faint pixels
 * (alpha 100 or less) that lie within a 5×5 window of the selection as edge, and sets all other
 * unselected pixels to 0. Opaque pixels in other, unconnected blobs are cleared.
 */
package ru.zenlalor.app;

public final class SpriteMask {
    private SpriteMask() {}

    // Заливка непрозрачных пикселей от точки seed; слабо непрозрачные пиксели в пределах 2 px от выделения
    // сохраняются как край, остальное обнуляется.
    public static int[] isolate(int[] source, int width, int height, int seedX, int seedY) {
        if (source.length != width * height || seedX < 0 || seedX >= width || seedY < 0 || seedY >= height)
            throw new IllegalArgumentException();
        int[] result = source.clone();
        boolean[] selected = new boolean[result.length];
        // A pixel is marked before it is queued, so each pixel enters once and the queue never
        // holds more than the pixel count.
        int[] queue = new int[result.length];
        int first = 0, last = 0, start = seedY * width + seedX;
        // The unsigned shift yields alpha as 0–255.
        if ((result[start] >>> 24) <= 100) throw new IllegalArgumentException("Seed is outside object");
        selected[start] = true; queue[last++] = start;
        while (first < last) {
            int current = queue[first++], x = current % width, y = current / width;
            for (int direction = 0; direction < 4; direction++) {
                // -1 marks a neighbour off the edge. The x checks stop a step left or right from
                // wrapping onto the adjacent row.
                int next = direction == 0 ? x > 0 ? current - 1 : -1
                        : direction == 1 ? x + 1 < width ? current + 1 : -1
                        : direction == 2 ? y > 0 ? current - width : -1
                        : y + 1 < height ? current + width : -1;
                if (next >= 0 && !selected[next] && (result[next] >>> 24) > 100) { selected[next] = true; queue[last++] = next; }
            }
        }
        for (int i = 0; i < result.length; i++) {
            if (selected[i]) continue;
            boolean antialiased = false;
            if ((result[i] >>> 24) <= 100) {
                int x = i % width, y = i / width;
                // Example: a pixel at (5,5) with alpha 40 is kept when (7,6) is selected, since
                // dx=2 and dy=1 fall inside the window.
                for (int dy = -2; dy <= 2 && !antialiased; dy++)
                    for (int dx = -2; dx <= 2; dx++) {
                        int ox = x + dx, oy = y + dy;
                        if (ox >= 0 && ox < width && oy >= 0 && oy < height && selected[oy * width + ox]) {
                            antialiased = true; break;
                        }
                    }
            }
            if (!antialiased) result[i] = 0;
        }
        return result;
    }
}
