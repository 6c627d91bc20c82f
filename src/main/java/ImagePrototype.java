/*
 * Draws a 32x32 red/green gradient, saves it as a JPEG in a new temporary file and prints that
 * file's path, logging any write failure.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class ImagePrototype {

    public static void main(String[] args) {
        //draw a 32x32 red/green gradient and write it as a temporary JPEG
        BufferedImage bi = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 256; x++) {
            for (int y = 0; y < 256; y++) {
                // Each pixel gets 64 writes and the last one wins, so pixel (k, j) ends with green
                // 8k+7 and red 8j+7.
                bi.setRGB(x / 8, y / 8, (y << 16) | (x << 8));
            }
        }
        try {
            File datei = File.createTempFile("aaa", ".jpg");
            ImageIO.write(bi, "JPEG", datei);
            System.out.println(datei);
        } catch (IOException ex) {
            Logger.getLogger(ImagePrototype.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
}
