/*
 * Opens Help and About from the main menu. It checks that their text is split into lines no wider
 * than the page, and that up, down and keypad 2 and 8 move one page at a time and stop at both
 * ends. It also checks that About shows the JAD's MIDlet-Version. Both tests share one game
 * started once: test a leaves the cursor on About and test b goes up from there, so the fixed name
 * order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help (44) and About (45): text pages (screen 5) wrapped to the page and paged with up and down. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPagesTest {

    /**
     * Same start as the other menu tests: FIRE on screen 2, left soft on page 8, then the main
     * menu.
     */
    @BeforeClass
    public static void toMainMenu() {
        Game.start("game.jad");
        Game.waitForScreen(2);
        Game.press(Game.FIRE);
        Game.waitForScreen(8);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(4);
    }

    @Test
    public void a_helpIsPagedWithUpDownAndTheKeypadAboutShowsTheVersionBackReturns() throws Exception {
        // Two downs from the top reach Help.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitForScreen(5);
        assertEquals(text(44), Game.get("message"));
        assertTrue("longer than a page", Game.getInt("lineCount") > Game.getInt("linesPerPage"));
        assertEquals(0, Game.getInt("firstLine"));
        // One down must add exactly this many lines to firstLine. For example, if linesPerPage
        // were 8, firstLine would go from 0 to 8, and up would bring it back to 0.
        int page = Game.getInt("linesPerPage");
        Game.press(Game.DOWN);
        assertEquals("the next page", page, Game.getInt("firstLine"));
        Game.press('2'); // keypad 2 is up
        assertEquals(0, Game.getInt("firstLine"));
        Game.press('8'); // keypad 8 is down
        assertEquals(page, Game.getInt("firstLine"));
        Game.press(Game.UP);
        assertEquals(0, Game.getInt("firstLine"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);

        // The cursor is still on Help after backing out, so one down reaches About.
        Game.press(Game.DOWN); // the cursor stayed on Help
        Game.press(Game.FIRE);
        Game.waitForScreen(5);
        assertEquals(text(45), Game.get("message"));
        String version = null;
        // Reads the JAD whose path the game.jad system property holds. The last MIDlet-Version
        // line wins, and substring(15) skips the 15 characters of that key.
        for (String line : Files.readAllLines(new File(System.getProperty("game.jad")).toPath())) {
            if (line.startsWith("MIDlet-Version:")) {
                version = line.substring(15).trim();
            }
        }
        // String.valueOf joins all the lines, so the version may appear on any of them.
        assertTrue(Game.get("lines") + " shows " + version, String.valueOf(Game.get("lines")).contains(version));
        Game.press(Game.CLEAR);
        Game.waitForScreen(4);
    }

    @Test
    public void b_theTextIsWrappedAtSpacesToThePageWidthAndPagingStopsAtBothEnds() {
        // From About, one up is Help again.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitForScreen(5);
        String rest = text(60);
        Vector<?> lines = (Vector<?>) Game.get("lines");
        // Glyph widths come from tileLayers[1] at row lastKey and are indexed by the low byte of
        // each char. Their sum is a line's width in pixels.
        short[] widths = ((short[][][]) Game.get("tileLayers"))[1][Game.getInt("lastKey")];
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.get(i);
            int width = 0;
            for (char c : line.toCharArray()) {
                width += widths[c & 255];
            }
            assertTrue(line + " fits the 190 pixels of the page", width <= 190);
            // Each line must be the next prefix of what is left of string 60. After it, the one
            // space or new line where the break fell is dropped, so nothing may remain at the end.
            assertTrue(line + " is the next piece of the text", rest.startsWith(line));
            rest = rest.substring(line.length());
            if (!rest.isEmpty()) {
                assertTrue("broken at a space or a new line: " + line, rest.charAt(0) == ' ' || rest.charAt(0) == '\n');
                rest = rest.substring(1);
            }
        }
        assertEquals("", rest);

        Game.press(Game.UP);
        assertEquals("no page above the first", 0, Game.getInt("firstLine"));
        // Five downs aim for the last page. There firstLine has to stop while the page still holds
        // the last line.
        for (int i = 0; i < 5; i++) {
            Game.press(Game.DOWN);
        }
        int last = Game.getInt("firstLine");
        assertTrue("the last page shows the last line", last < Game.getInt("lineCount")
                && last + Game.getInt("linesPerPage") >= Game.getInt("lineCount"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(4);
    }

    /**
     * Looks up a string of the game's string table by index.
     */
    private static String text(int id) {
        return ((String[]) Game.get("stringTable"))[id];
    }
}
