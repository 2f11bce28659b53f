/*
 * Replacement for the printer maker's SDK (no registry serves it): turns a picture into 1-bit
 * rows, each padded to whole bytes, most significant bit leftmost, a 1 bit where a dot prints.
 */
package net.posprinter.utils;

import android.graphics.Bitmap;

public class BitmapToByteData {

    public enum BmpType {
        /** Error diffusion (Floyd-Steinberg): grey comes out as a pattern of dots. */
        Dithering,
        /** A dot prints where the luminance is under 128. */
        Threshold
    }

    public enum AlignType {
        /** The picture sits in the middle of the page width. */
        Center
    }

    /**
     * The picture scaled (nearest pixel) to width x height, as luminance 0-255; transparent
     * pixels count as white.
     */
    static int[] luminance(Bitmap bitmap, int width, int height) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int[] gray = new int[width * height];
        for (int y = 0; y < height; y++) {
            int sourceRow = y * bitmap.getHeight() / height * bitmap.getWidth();
            for (int x = 0; x < width; x++) {
                int color = pixels[sourceRow + x * bitmap.getWidth() / width];
                int alpha = color >>> 24;
                int lum = (299 * ((color >> 16) & 0xff) + 587 * ((color >> 8) & 0xff) + 114 * (color & 0xff)) / 1000;
                gray[y * width + x] = (lum * alpha + 255 * (255 - alpha)) / 255;
            }
        }
        return gray;
    }

    /**
     * The rows of a width x height luminance picture placed at dot offsetX of a page
     * pageWidth dots wide.
     */
    static byte[] rows(int[] gray, int width, int height, BmpType type, int offsetX, int pageWidth) {
        if (type == BmpType.Dithering) {
            dither(gray, width, height);
        }
        int rowBytes = (pageWidth + 7) / 8;
        byte[] data = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (gray[y * width + x] < 128) {
                    int dot = offsetX + x;
                    data[y * rowBytes + dot / 8] |= (byte) (0x80 >> (dot % 8));
                }
            }
        }
        return data;
    }

    private static void dither(int[] gray, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int old = gray[i];
                int now = old < 128 ? 0 : 255;
                int error = old - now;
                gray[i] = now;
                if (x + 1 < width) gray[i + 1] += error * 7 / 16;
                if (y + 1 < height) {
                    if (x > 0) gray[i + width - 1] += error * 3 / 16;
                    gray[i + width] += error * 5 / 16;
                    if (x + 1 < width) gray[i + width + 1] += error / 16;
                }
            }
        }
    }
}
