/**
 * Stand-in for the app's server (stubs/, not the real server): the pictures it serves. Solid-colour
 * PNGs named "name_WxH.png" (colour from the name) and image-code PNGs drawn with a built-in
 * 5x7 digit font (no system fonts needed). java.awt in headless mode.
 */
package stubs.mapi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Pictures {

    static final int DEFAULT_WIDTH = 120;
    static final int DEFAULT_HEIGHT = 80;
    private static final int MAX_SIDE = 2000;
    private static final Pattern SIZE = Pattern.compile("_(\\d{1,4})x(\\d{1,4})$");

    /** Rows of 5 pixels, 7 rows per digit 0..9. */
    private static final String[] DIGITS = {
            "01110100011001110101110011000101110",
            "00100011000010000100001000010001110",
            "01110100010000100010001000100011111",
            "11111000100010000010000011000101110",
            "00010001100101010010111110001000010",
            "11111100001111000001000011000101110",
            "00110010001000011110100011000101110",
            "11111000010001000100010000100001000",
            "01110100011000101110100011000101110",
            "01110100011000101111000010001001100",
    };

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Pictures() {
    }

    /**
     * PNG for a served name without ".png", e.g. "feed_sh1_690x388" or "feed_sh1_690x388_s"
     * (the "_s" variant is half the size, same colour). No size in the name: 120x80.
     */
    static byte[] solid(String name) throws IOException {
        boolean small = name.endsWith("_s");
        String base = small ? name.substring(0, name.length() - 2) : name;
        int w = DEFAULT_WIDTH;
        int h = DEFAULT_HEIGHT;
        Matcher m = SIZE.matcher(base);
        if (m.find()) {
            w = Integer.parseInt(m.group(1));
            h = Integer.parseInt(m.group(2));
        }
        if (small) {
            w /= 2;
            h /= 2;
        }
        w = Math.max(1, Math.min(MAX_SIDE, w));
        h = Math.max(1, Math.min(MAX_SIDE, h));
        float hue = (base.hashCode() & 0xffff) / 65536f;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(hue, 0.45f, 0.85f)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(img);
    }

    /** PNG showing the digits of code (100 px wide per 4 digits, 40 px high) over a few noise lines. */
    static byte[] code(String code, Random random) throws IOException {
        int scale = 4;
        int cell = 5 * scale + 5;
        int w = 10 + cell * code.length();
        int h = 40;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(random.nextInt(0xFFFFFF)).brighter());
            g.drawLine(random.nextInt(w), random.nextInt(h), random.nextInt(w), random.nextInt(h));
        }
        for (int i = 0; i < code.length(); i++) {
            String glyph = DIGITS[code.charAt(i) - '0'];
            g.setColor(new Color(Color.HSBtoRGB(random.nextFloat(), 0.8f, 0.6f)));
            int x0 = 5 + i * cell;
            int y0 = 6 + random.nextInt(h - 7 * scale - 10);
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    if (glyph.charAt(row * 5 + col) == '1') {
                        g.fillRect(x0 + col * scale, y0 + row * scale, scale, scale);
                    }
                }
            }
        }
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
