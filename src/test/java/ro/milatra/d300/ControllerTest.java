/*
 * Runs the folder walk behind the converter's button without its native dialog, against a fresh
 * temporary tree of D300 files. It loads the real window from sample.fxml on the JavaFX thread,
 * calls the controller's private processFolder on the tree's root, then compares each file's bytes
 * and the log text with the expected results. Files are written before the walk and checked only
 * after it returns.
 */
package ro.milatra.d300;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.fxml.FXMLLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControllerTest {

    /**
     * Expected file contents and log lines are built with the platform separator, so the asserts
     * hold on any OS.
     */
    private static final String NL = System.lineSeparator();
    /**
     * A trailing comment with non-ASCII letters: a converted file must keep it after the root
     * element, byte for byte in UTF-8.
     */
    private static final String NOTE = "<!-- Ştefănescu -->" + NL;

    /**
     * A new empty directory for each test, so one test's files never reach the other's walk.
     */
    @TempDir Path root;

    @BeforeAll
    static void startToolkit() {
        // The toolkit must be running before FXMLLoader builds controls; Fx.start ignores repeat
        // calls from other classes.
        Fx.start();
    }

    /**
     * The attributes sit on a second line so the expected output shows where the converter inserts
     * new ones.
     */
    private static String declaration(String version) {
        return "<declaratie300 xmlns=\"mfp:anaf:dgti:d300:declaratie:" + version + "\"" + NL
                + "R17_1=\"100\" totalPlata_A=\"19\"/>" + NL;
    }

    /**
     * Creates missing parent folders first, so nested paths such as l2/l3/l4/l5 can be written in
     * one call.
     */
    private static Path write(Path folder, String name, String content) throws IOException {
        Files.createDirectories(folder);
        return Files.writeString(folder.resolve(name), content);
    }

    private String convert() throws Exception {
        return Fx.call(() -> {
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("sample.fxml"));
            loader.load();
            Controller controller = loader.getController();
            // The button's handler opens a native dialog, then walks the chosen folder like this.
            Method processFolder = Controller.class.getDeclaredMethod("processFolder", File.class, int.class);
            processFolder.setAccessible(true);
            // The root is passed as depth 1; with this start the test expects files in l5 to be
            // converted and those in l6 to be left alone.
            processFolder.invoke(controller, root.toFile(), 1);
            return controller.outputTextArea.getText();
        });
    }

    @Test
    void folderWalkConvertsV4AndV5FilesAndSkipsTheRest() throws Exception {
        // The test JVM's default charset is ISO-8859-2 (see pom.xml); files stay UTF-8.
        Path v5 = write(root, "D300_v5_2019_07.XML", declaration("v5") + NOTE);
        Path v4 = write(root.resolve("sub"), "D300_v4_2019_07.XML", declaration("v4"));
        Path v6 = write(root, "D300_v6_2019_07.XML", declaration("v6"));
        // The extension is lowercase, and this file is expected to stay untouched and uncounted.
        Path lowercase = write(root, "D300_low_2019_07.xml", declaration("v5"));
        Path level5 = root.resolve("l2/l3/l4/l5");
        Path deepest = write(level5, "D300_deep_2019_07.XML", declaration("v5"));
        Path tooDeep = write(level5.resolve("l6"), "D300_deeper_2019_07.XML", declaration("v5"));
        // Not UTF-8, and the bad bytes lie past the reader's first buffer.
        byte[] legacyBytes = (declaration("v5") + " ".repeat(9000) + NOTE).getBytes(Charset.forName("ISO-8859-2"));
        // Expected to come back unchanged byte for byte, so a failed read must not lead to a
        // write.
        Path legacy = Files.write(root.resolve("D300_legacy_2019_07.XML"), legacyBytes);

        String output = convert();

        // A v4 or v5 file should come out with the v6 namespace, zeroed R64 and R65 pairs after
        // it, and zeroed total_precedent and total_curent before totalPlata_A.
        String converted = "<declaratie300 xmlns=\"mfp:anaf:dgti:d300:declaratie:v6\"" + NL
                + "R64_1=\"0\" R64_2=\"0\"" + NL + "R65_1=\"0\" R65_2=\"0\"" + NL + "R17_1=\"100\" "
                + "total_precedent=\"0\"" + NL + "total_curent=\"0\"" + NL + "totalPlata_A=\"19\"/>" + NL;
        assertEquals(converted + NOTE, Files.readString(v5));
        assertEquals(converted, Files.readString(v4));
        assertEquals(converted, Files.readString(deepest));
        assertEquals(declaration("v6"), Files.readString(v6));
        assertEquals(declaration("v5"), Files.readString(lowercase));
        assertEquals(declaration("v5"), Files.readString(tooDeep));
        assertArrayEquals(legacyBytes, Files.readAllBytes(legacy));

        // The root holds four files, but only v5, v6 and legacy match, so the count is 3; the file
        // in sub is counted in its own folder's line.
        assertTrue(output.contains("Found [3] D300 files for 2019.07 in folder [" + root + "]" + NL), output);
        assertTrue(output.contains("Found [1] D300 files for 2019.07 in folder [" + level5 + "]" + NL), output);
        assertTrue(output.contains("[" + v5 + "] - processed successfully" + NL), output);
        assertTrue(output.contains("[" + v4 + "] - processed successfully" + NL), output);
        assertTrue(output.contains("[" + deepest + "] - processed successfully" + NL), output);
        assertTrue(output.contains("[" + v6 + "] - skipped, invalid version of D300 file" + NL), output);
        // The legacy file's decode failure is logged first, then the file is reported as an
        // invalid version.
        assertTrue(output.contains("Error reading file "), output);
        assertTrue(output.contains("[" + legacy + "] - skipped, invalid version of D300 file" + NL), output);
        assertFalse(output.contains(level5.resolve("l6").toString()), output);
    }

    @Test
    void fileThatCannotBeWrittenIsNotReportedAsProcessed() throws Exception {
        Path readOnly = write(root, "D300_ro_2019_07.XML", declaration("v5"));
        readOnly.toFile().setWritable(false);
        // A process running as root, or a file system that ignores the flag, can still write the
        // file; the test is skipped then.
        assumeFalse(Files.isWritable(readOnly), "root can write any file");

        String output = convert();

        // The file is unchanged and no success line is logged when the write fails.
        assertEquals(declaration("v5"), Files.readString(readOnly));
        assertTrue(output.contains("Error writing file " + readOnly), output);
        assertFalse(output.contains("processed successfully"), output);
    }
}
