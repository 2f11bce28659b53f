/*
 * Checks the bitmap commands the xysdk module builds from PNG data URLs: a TSC BITMAP command and
 * ESC/POS GS v 0 rasters for 80 mm and 58 mm paper. Pictures are drawn with AWT, and the command
 * is the base64 string in the last answer. In the TSC bitmap a black dot clears its bit; in the
 * rasters a black dot sets it.
 */
package com.example.xysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import uni.UNIC8339F4.UniAppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class XysdkImageTest {
    private final UniAppHost host = new UniAppHost();

    @Before
    public void start() throws Exception {
        host.start();
    }

    /** A white picture with the given pixels in that colour, as a PNG data URL. */
    private static String dataUrl(int width, int height, Color color, int... blackXY) throws Exception {
        // Every pixel starts white, so unlisted pixels and the padding bits of a row's last byte
        // read as white.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, Color.WHITE.getRGB());
        for (int i = 0; i < blackXY.length; i += 2)
            image.setRGB(blackXY[i], blackXY[i + 1], color.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /**
     * Reads only the newest answer, so each call's command is decoded on its own.
     */
    private byte[] create(String method, JSONObject option) throws Exception {
        host.call("xysdk", method, option);
        return Base64.getDecoder().decode((String) host.answers.get(host.answers.size() - 1));
    }

    private static JSONObject option(int bitmapType, String imageData) {
        JSONObject option = new JSONObject();
        option.put("mode", 0);
        option.put("bitmapType", bitmapType);
        option.put("imageData", imageData);
        return option;
    }

    @Test
    public void tscBitmapNamesItsSizeAndClearsTheBitsOfBlackDots() throws Exception {
        // A 10 by 3 picture needs ceil(10/8) = 2 bytes a row, so the header names x 5, y 6, width
        // 2 bytes and 3 rows.
        JSONObject option = option(1, dataUrl(10, 3, Color.BLACK, 0, 0, 9, 2));
        option.put("x", 5);
        option.put("y", 6);

        byte[] command = create("createTSCImageSendData", option);

        byte[] header = "BITMAP 5,6,2,3,0,".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(header, Arrays.copyOf(command, header.length));
        // Row 0 is 0x7F because x=0 clears bit 7. Row 2's second byte is 0xBF because x=9 is bit 1
        // of that byte, which clears 0x40. The padding bits for x 10 to 15 stay set, and the rows
        // end with CRLF.
        byte[] rows = {0x7F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xBF, '\r', '\n'};
        assertArrayEquals(rows, Arrays.copyOfRange(command, header.length, command.length));
    }

    @Test
    public void pos80CutsATallPictureInto150RowRasters() throws Exception {
        byte[] command = create("create80ImageSendData", option(0, dataUrl(16, 160, Color.BLACK, 0, 0, 15, 159)));

        // 160 rows split into rasters of 150 and 10 rows; each has an 8-byte header and 2 bytes a
        // row, so the length is 8 + 300 + 8 + 20 = 336.
        assertEquals(8 + 2 * 150 + 8 + 2 * 10, command.length);
        assertArrayEquals(new byte[]{0x1D, 'v', '0', 0, 2, 0, (byte) 150, 0, (byte) 0x80, 0, 0, 0},
                Arrays.copyOf(command, 12));
        int second = 8 + 2 * 150;
        assertArrayEquals(new byte[]{0x1D, 'v', '0', 0, 2, 0, 10, 0}, Arrays.copyOfRange(command, second, second + 8));
        // The last row's last byte is 0x01 because x=15 is the lowest bit of byte 1.
        assertArrayEquals(new byte[]{0, 1}, Arrays.copyOfRange(command, command.length - 2, command.length));
    }

    @Test
    public void pos58CentresThePictureOn384DotsAndDithersOnlyWhenAsked() throws Exception {
        // Eight black dots on a 384-dot (48-byte) row start at (384 - 8) / 2 = 188 = 23 * 8 + 4,
        // so they fill the low nibble of byte 23 (0x0F) and the high nibble of byte 24 (0xF0).
        byte[] black = create("create58ImageSendData", option(1, dataUrl(8, 1, Color.BLACK, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0)));
        byte[] expected = new byte[8 + 48];
        System.arraycopy(new byte[]{0x1D, 'v', '0', 0, 48, 0, 1, 0}, 0, expected, 0, 8);
        expected[8 + 23] = 0x0F;
        expected[8 + 24] = (byte) 0xF0;
        assertArrayEquals(expected, black);

        int[] grey = new int[2 * 16 * 4];
        for (int i = 0; i < grey.length; i += 2) {
            // The pairs cover every pixel of the 16 by 4 picture, so the whole picture is grey.
            grey[i] = i / 2 % 16;
            grey[i + 1] = i / 2 / 16;
        }
        String greyPicture = dataUrl(16, 4, new Color(100, 100, 100), grey);
        byte[] threshold = create("create58ImageSendData", option(1, greyPicture));
        byte[] dithered = create("create58ImageSendData", option(0, greyPicture));
        assertEquals(threshold.length, dithered.length);
        assertNotEquals(Arrays.toString(threshold), Arrays.toString(dithered));
        int dots = 0;
        for (int i = 8; i < dithered.length; i++) dots += Integer.bitCount(dithered[i] & 0xFF);
        // Only 64 pixels exist, so the dithered raster must set between 1 and 63 bits, while it
        // still differs from the bitmapType 1 result.
        assertTrue("a grey of 100 prints some dots, not all: " + dots, dots > 0 && dots < 64);
    }
}
