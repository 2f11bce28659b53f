/*
 * Replacement for the printer maker's SDK (no registry serves it): the TSPL BITMAP command,
 * "BITMAP x,y,width in bytes,height,mode," followed by the rows and CRLF; in its data a 0 bit
 * prints.
 */
package net.posprinter.utils;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;

public class DataForSendToPrinterTSC {

    public static byte[] bitmap(int x, int y, int mode, Bitmap bitmap, BitmapToByteData.BmpType bmpType) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int widthBytes = (width + 7) / 8;
        byte[] rows = BitmapToByteData.rows(BitmapToByteData.luminance(bitmap, width, height),
                width, height, bmpType, 0, width);
        byte[] header = ("BITMAP " + x + "," + y + "," + widthBytes + "," + height + "," + mode + ",")
                .getBytes(StandardCharsets.US_ASCII);
        byte[] command = new byte[header.length + rows.length + 2];
        System.arraycopy(header, 0, command, 0, header.length);
        for (int i = 0; i < rows.length; i++) {
            command[header.length + i] = (byte) ~rows[i];
        }
        command[command.length - 2] = '\r';
        command[command.length - 1] = '\n';
        return command;
    }
}
