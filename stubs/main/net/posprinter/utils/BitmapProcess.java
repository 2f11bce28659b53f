/*
 * Replacement for the printer maker's SDK (no registry serves it): cuts a picture into slices
 * that a printer's buffer can take.
 */
package net.posprinter.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class BitmapProcess {

    /** The picture cut top to bottom into slices of that many rows; the last may be shorter. */
    public static List<Bitmap> cutBitmap(int height, Bitmap bitmap) {
        List<Bitmap> slices = new ArrayList<Bitmap>();
        for (int y = 0; y < bitmap.getHeight(); y += height) {
            slices.add(Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), Math.min(height, bitmap.getHeight() - y)));
        }
        return slices;
    }
}
