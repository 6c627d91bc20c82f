/*
 * Runs ImagePrototype's main with console output captured, opens the image file at the path it
 * prints, deletes that file and expects it to be 32 by 32 pixels.
 */
import org.junit.jupiter.api.Test;
import peldanor.SampleTrace;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ImagePrototypeTest {

    @Test
    void writesA32By32Jpeg() throws Exception {
        String out = SampleTrace.output(() -> ImagePrototype.main(new String[0]));

        // trim removes whitespace around the captured path, such as the line break after it.
        File image = new File(out.trim());
        BufferedImage read = ImageIO.read(image);
        // The file is deleted before the size checks, so a failing assertion leaves no file
        // behind.
        image.delete();
        assertEquals(32, read.getWidth());
        assertEquals(32, read.getHeight());
    }
}
