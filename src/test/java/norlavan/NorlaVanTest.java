/*
 * Tests the NorlaVan tool end to end by starting it as a separate JVM in a temporary folder,
 * writing queries to its standard input and checking the combined output text. The archive helper
 * puts files into archive/ before a run, run closes input and waits before reading everything, and
 * count tallies occurrences of a literal string. secondRunAddsOnlyNewFiles calls run twice on one
 * folder, so the index from the first run is reused by the second.
 */
package norlavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the tool as its users do: a child java process in a fresh folder, queries on standard input. */
public class NorlaVanTest {
    /**
     * Each test gets a new empty directory that is the child's working directory, so archive/ and
     * the index start fresh per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The lone "bash" becomes $0, so "$@" holds the java command, and exec makes java inherit the
     * file limit.
     */
    private String run(String input) throws Exception {
        // The small limit on open files makes a program that leaks index readers fail within a few queries.
        final Process p = new ProcessBuilder("bash", "-c", "ulimit -n 64 && exec \"$@\"", "bash",
                System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), NorlaVan.class.getName())
                .directory(folder.getRoot()).redirectErrorStream(true).start();
        // Closing the stream gives the child end of input.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // Waiting first lets a program that ignores the end of input fail the test instead of hanging it.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // The "\A" delimiter makes next() return all remaining output as one token.
        return new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private void archive(String name, String text) throws Exception {
        final File dir = new File(folder.getRoot(), "archive");
        // mkdir simply returns false when the folder exists, so repeated calls are harmless.
        dir.mkdir();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static int count(String out, String part) {
        // The -1 limit keeps trailing empty pieces: "a fox b fox" split on "fox" gives three
        // pieces, so two hits; quoting makes the dot literal.
        return out.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void firstRunIndexesArchiveAndAnswersUntilQuit() throws Exception {
        archive("fox.txt", "the quick brown fox");
        archive("net.txt", "a fox in the net");
        archive("os.txt", "operating system");
        // An empty subfolder checks that directories are not indexed.
        new File(folder.getRoot(), "archive/sub").mkdir();
        // The blank first line is the one query expected to give "Cannot parse".
        String input = "\n";
        for (int i = 0; i < 20; i++) {
            input += "fox\n";
        }
        // "system" follows !quit!, so an answer would raise the "Found " count above 20.
        final String out = run(input + "!quit!\nsystem\n");
        assertTrue(out.contains("Index directory successfully created."));
        for (String name : new String[] {"fox.txt", "net.txt", "os.txt"}) {
            assertTrue(out.contains("Adding file " + name + " to index."));
        }
        assertFalse(out.contains("Adding file sub"));
        assertEquals(1, count(out, "Cannot parse"));
        assertEquals(20, count(out, "Found 2 hits."));
        assertEquals(20, count(out, ". fox.txt"));
        assertEquals(20, count(out, ". net.txt"));
        assertEquals(20, count(out, "Found "));
    }

    @Test
    public void noArchiveStillAnswersUntilEndOfInput() throws Exception {
        final String out = run("fox\n");
        assertTrue(out.contains("Index directory successfully created."));
        assertFalse(out.contains("Archive directory found."));
        assertTrue(out.contains("Found 0 hits."));
    }

    @Test
    public void secondRunAddsOnlyNewFiles() throws Exception {
        archive("fox.txt", "the quick brown fox");
        archive("os notes.txt", "operating system");
        // Empty input builds the index and exits at once.
        run("");
        archive("new.txt", "new text fox");
        // A name differing from "os notes.txt" only by a hyphen must still count as new.
        archive("os-notes.txt", "more notes");
        final String out = run("new\nfox\n");
        assertTrue(out.contains("Index directory already exists."));
        assertEquals(2, count(out, "Adding file"));
        assertTrue(out.contains("Adding file new.txt to index."));
        assertTrue(out.contains("Adding file os-notes.txt to index."));
        assertTrue(out.contains("Found 1 hits.\n1. new.txt"));
        assertTrue(out.contains("Found 2 hits."));
        assertEquals(2, count(out, ". new.txt"));
        // new.txt is listed once per query, fox.txt only for "fox".
        assertEquals(1, count(out, ". fox.txt"));
    }
}
