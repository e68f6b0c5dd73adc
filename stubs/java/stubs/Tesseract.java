// Stand-in helper shared by the ML Kit and HyperLPR3 stand-ins: it hands a bitmap's pixels to
// Debian's Tesseract (tesseract-ocr, tesseract-ocr-chi-sim) and answers the text it read.
package stubs;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public final class Tesseract {
    private Tesseract() {}

    /** The lines read from the bitmap, grouped in blocks as Tesseract separates them by blank lines. */
    public static List<List<String>> read(Bitmap bitmap) throws IOException, InterruptedException {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        File png = File.createTempFile("ocr", ".png");
        try {
            ImageIO.write(image, "png", png);
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "chi_sim", "--psm", "6")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("tesseract failed");
            List<List<String>> blocks = new ArrayList<>();
            List<String> block = new ArrayList<>();
            for (String line : output.split("\n")) {
                if (!line.isBlank()) {
                    block.add(line.strip());
                } else if (!block.isEmpty()) {
                    blocks.add(block);
                    block = new ArrayList<>();
                }
            }
            if (!block.isEmpty()) blocks.add(block);
            return blocks;
        } finally {
            png.delete();
        }
    }
}
