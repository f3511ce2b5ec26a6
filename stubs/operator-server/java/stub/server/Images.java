package stub.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Part of the plain stand-in for the operator server: small generated JPEG frames for camera
 * pictures, a dark frame with its name drawn.
 */
final class Images {
    private Images() {}

    static byte[] jpeg(String name) throws Exception {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1b, 0x26, 0x33));
        g.fillRect(0, 0, 160, 90);
        g.setColor(new Color(0x3d, 0x8b, 0xfd));
        g.fillRect(0, 80, 160, 10);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        g.drawString(name, 8, 45);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
