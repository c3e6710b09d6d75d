/*
 * Drives the vision host end to end by feeding tab-separated request lines to Main.main on a
 * replaced standard input and reading back the lines it prints. Every run prints a READY header
 * first, so the reply to the first request sits at index 1. Test images are written as PNG files
 * and requests carry the Base64 of their paths. Seeded generators make every noise background and
 * every coloured block identical on each call, so a needle cut from one haystack matches a block
 * drawn into another. Matching tests are skipped unless the machine is x86_64.
 */
package com.evnotec.visionhost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    /**
     * JUnit injects a fresh directory for each test, and save writes its PNG files there.
     */
    @TempDir
    Path dir;

    @Test
    void startsReadyAndIgnoresBlankLines() throws Exception {
        // Blank and whitespace-only lines get no reply, so only the header comes out.
        assertEquals(List.of("READY\t1\tEvnoTecVisionHost"), run("\n  \n"));
    }

    @Test
    void answersPing() throws Exception {
        assertEquals("PONG\t7\t1", run("PING\t7\n").get(1));
    }

    @Test
    void findsNeedleAtEachScale() throws Exception {
        assumeSikuliNative();
        BufferedImage haystack = noise();
        draw(haystack, 40, 30, 1);
        String needle = save("needle", haystack.getSubimage(40, 30, 20, 16));
        // The -1 limit keeps the trailing empty message field, so hit has ten entries; the score
        // at index 3 is checked apart because it need not be exactly 1.
        String[] hit = run(find("1", save("hay", haystack), needle, "1.0", "false")).get(1).split("\t", -1);
        assertEquals(List.of("RESULT", "1", "true", "40", "30", "20", "16", "1.000000", ""),
            List.of(hit[0], hit[1], hit[2], hit[4], hit[5], hit[6], hit[7], hit[8], hit[9]));
        assertTrue(Double.parseDouble(hit[3]) >= 0.99d, hit[3]);

        BufferedImage doubled = noise();
        draw(doubled, 100, 60, 2);
        // At factor 2 the block is 40x32 at 100,60, found by scaling the 20x16 needle by 2.0;
        // listing 1.0 as well checks that the stronger scale wins.
        String[] scaled = run(find("2", save("doubled", doubled), needle, "1.0,2.0", "false")).get(1).split("\t");
        assertEquals(List.of("100", "60", "40", "32", "2.000000"), List.of(scaled).subList(4, 9));
    }

    @Test
    void reportsMissWithEmptyMessage() throws Exception {
        assumeSikuliNative();
        BufferedImage absent = new BufferedImage(20, 16, BufferedImage.TYPE_INT_RGB);
        draw(absent, 0, 0, 1);
        // A miss still reports scale 1.000000 and an empty message, with zero score and a zero
        // box.
        assertEquals("RESULT\t3\tfalse\t0.000000\t0\t0\t0\t0\t1.000000\t",
            run(find("3", save("hay", noise()), save("absent", absent), "1.0", "false")).get(1));
    }

    @Test
    void answersErrorsWithRecoveredId() throws Exception {
        // The three requests are an unknown verb with an id, a line with no tab, and a FIND whose
        // similarity can't be parsed.
        List<String> out = run("BOGUS\t4\tx\nnotab\nFIND\t5\tYQ==\tYg==\tnan?\t1.0\tfalse\n");
        assertEquals("IllegalArgumentException: Unsupported request", error(out.get(1), "4"));
        // A line without a tab has no id field, so the error reply uses id 0.
        assertEquals("IllegalArgumentException: Unsupported request", error(out.get(2), "0"));
        assertTrue(error(out.get(3), "5").startsWith("NumberFormatException: "), out.get(3));
    }

    @Test
    void stopsEarlyOnlyWhenAskedAfterPerfectScore() throws Exception {
        assumeSikuliNative();
        BufferedImage haystack = noise();
        String hay = save("hay", haystack);
        String needle = save("needle", haystack.getSubimage(50, 40, 24, 18));
        // With stop-early, given here in upper case, the perfect match at 1.0 ends the search
        // before "x" is parsed; without it "x" is parsed and fails the whole request.
        List<String> out = run(find("6", hay, needle, "1.0,x", "TRUE") + find("7", hay, needle, "1.0,x", "false"));
        assertTrue(out.get(1).startsWith("RESULT\t6\ttrue\t"), out.get(1));
        assertTrue(error(out.get(2), "7").startsWith("NumberFormatException: "), out.get(2));
    }

    private static void assumeSikuliNative() {
        String arch = System.getProperty("os.arch");
        assumeTrue(arch.equals("amd64") || arch.equals("x86_64"), "SikuliX 2.0.5 brings OpenCV for x86_64 only, not " + arch);
    }

    private static List<String> run(String input) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
            // This call is synchronous, so main has to return once the input runs out or the test
            // hangs.
            Main.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8).lines().toList();
    }

    // A low similarity lets scale 1 find a weaker candidate in the doubled haystack, so the best score must win.
    private static String find(String id, String haystack, String needle, String scales, String stopEarly) {
        return String.join("\t", "FIND", id, haystack, needle, "0.3", scales, stopEarly) + "\n";
    }

    private static String error(String line, String id) {
        // The -1 limit keeps empty trailing fields; index 9 holds the Base64 of a UTF-8 message.
        String[] parts = line.split("\t", -1);
        assertEquals(List.of("RESULT", id, "false"), List.of(parts).subList(0, 3));
        return new String(Base64.getDecoder().decode(parts[9]), StandardCharsets.UTF_8);
    }

    private static BufferedImage noise() {
        Random random = new Random(7);
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The bound 0x1000000 allows any 24-bit RGB value.
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        return image;
    }

    // A 20x16 block, a 4x4 grid of coloured 5x4 cells, drawn at x, y and the given size factor.
    private static void draw(BufferedImage image, int x, int y, int factor) {
        // Seed 3 gives the same 16 colours on every call, so blocks drawn at different places or
        // sizes share one pattern.
        Random random = new Random(3);
        Graphics2D g = image.createGraphics();
        for (int cell = 0; cell < 16; cell++) {
            g.setColor(new Color(random.nextInt(0x1000000)));
            // cell % 4 picks the column and cell / 4 the row; for example, cell 6 at factor 2
            // fills a 10x8 rectangle at x+20, y+8.
            g.fillRect(x + cell % 4 * 5 * factor, y + cell / 4 * 4 * factor, 5 * factor, 4 * factor);
        }
        g.dispose();
    }

    private String save(String name, BufferedImage image) throws Exception {
        Path file = dir.resolve(name + ".png");
        ImageIO.write(image, "png", file.toFile());
        // The result encodes the file path, not the pixels, which is what FIND requests carry.
        return Base64.getEncoder().encodeToString(file.toString().getBytes(StandardCharsets.UTF_8));
    }
}
