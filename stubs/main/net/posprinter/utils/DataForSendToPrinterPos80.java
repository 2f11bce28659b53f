/*
 * Replacement for the printer maker's SDK (no registry serves it): ESC/POS raster picture
 * commands, GS v 0 m xL xH yL yH followed by the rows (x in bytes, y in rows).
 */
package net.posprinter.utils;

import android.graphics.Bitmap;

public class DataForSendToPrinterPos80 {

    /** The picture at its own size, thresholded. */
    public static byte[] printRasterBmpFast(int mode, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] gray = BitmapToByteData.luminance(bitmap, width, height);
        return raster(mode, (width + 7) / 8, height,
                BitmapToByteData.rows(gray, width, height, BitmapToByteData.BmpType.Threshold, 0, width));
    }

    /** The picture fitted to pageWidth dots (scaled down when wider) and aligned within it. */
    public static byte[] printRasterBmp(int mode, Bitmap bitmap, BitmapToByteData.BmpType bmpType,
                                        BitmapToByteData.AlignType alignType, int pageWidth) {
        int width = Math.min(bitmap.getWidth(), pageWidth);
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        int[] gray = BitmapToByteData.luminance(bitmap, width, height);
        int offsetX = (pageWidth - width) / 2;
        return raster(mode, (pageWidth + 7) / 8, height,
                BitmapToByteData.rows(gray, width, height, bmpType, offsetX, pageWidth));
    }

    private static byte[] raster(int mode, int xBytes, int height, byte[] rows) {
        byte[] command = new byte[8 + rows.length];
        command[0] = 0x1D;
        command[1] = 'v';
        command[2] = '0';
        command[3] = (byte) mode;
        command[4] = (byte) xBytes;
        command[5] = (byte) (xBytes >> 8);
        command[6] = (byte) height;
        command[7] = (byte) (height >> 8);
        System.arraycopy(rows, 0, command, 8, rows.length);
        return command;
    }
}
