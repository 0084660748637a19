package stub.server;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in for the app's server: the small pictures and voice clips that the seeded
 * people's avatars, photos, banners and voice greetings point to, made at start (no text, so no
 * fonts are needed).
 */
final class Images {

    private Images() {
    }

    static int rgb(String hex) {
        try {
            return Integer.parseInt(hex.replace("#", ""), 16);
        } catch (Exception e) {
            return 0x888888;
        }
    }

    /** A head-and-shoulders shape on the person's colour; women get a wider head outline. */
    static byte[] avatar(int rgb, int sex) throws IOException {
        BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(image, rgb);
        g.setColor(new Color(255, 255, 255, 200));
        int head = sex == 2 ? 70 : 60;
        g.fillOval(80 - head / 2, 30, head, head + 6);
        g.fillOval(30, 104, 100, 90);
        g.dispose();
        return png(image);
    }

    /** A photo: the colour in a gradient with circles placed by the photo's number. */
    static byte[] photo(int rgb, int index) throws IOException {
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(image, rgb);
        g.setColor(new Color(255, 255, 255, 120));
        for (int i = 0; i < index + 1; i++) {
            int size = 40 + 17 * ((i * 7 + index) % 5);
            g.fillOval((i * 71 + index * 29) % 200, (i * 97 + index * 53) % 280, size, size);
        }
        g.dispose();
        return png(image);
    }

    static byte[] banner(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(720, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(image, rgb);
        g.setColor(new Color(255, 255, 255, 140));
        g.fillRoundRect(60, 70, 400, 100, 50, 50);
        g.dispose();
        return png(image);
    }

    /** An AMR-NB clip of the given length (12.2 kbit/s frames, 20 ms each). */
    static byte[] silentAmr(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
        out.write(header, 0, header.length);
        byte[] frame = new byte[32];
        frame[0] = 0x3C;
        for (int i = 0; i < seconds * 50; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    private static Graphics2D start(BufferedImage image, int rgb) {
        System.setProperty("java.awt.headless", "true");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color base = new Color(rgb);
        g.setPaint(new GradientPaint(0, 0, base.brighter(), image.getWidth(), image.getHeight(), base.darker()));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        return g;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
