package ro.milatra.d300;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.fxml.FXMLLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControllerTest {

    private static final String NL = System.lineSeparator();

    @TempDir Path root;

    @BeforeAll
    static void startToolkit() {
        Fx.start();
    }

    private static String declaration(String version) {
        return "<declaratie300 xmlns=\"mfp:anaf:dgti:d300:declaratie:" + version + "\"" + NL
                + "R17_1=\"100\" totalPlata_A=\"19\"/>" + NL;
    }

    private static Path write(Path folder, String name, String content) throws IOException {
        Files.createDirectories(folder);
        return Files.writeString(folder.resolve(name), content);
    }

    @Test
    void folderWalkConvertsV4AndV5FilesAndSkipsTheRest() throws Exception {
        Path v5 = write(root, "D300_v5_2019_07.XML", declaration("v5"));
        Path v4 = write(root.resolve("sub"), "D300_v4_2019_07.XML", declaration("v4"));
        Path v6 = write(root, "D300_v6_2019_07.XML", declaration("v6"));
        Path lowercase = write(root, "D300_low_2019_07.xml", declaration("v5"));
        Path level5 = root.resolve("l2/l3/l4/l5");
        Path deepest = write(level5, "D300_deep_2019_07.XML", declaration("v5"));
        Path tooDeep = write(level5.resolve("l6"), "D300_deeper_2019_07.XML", declaration("v5"));

        String output = Fx.call(() -> {
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("sample.fxml"));
            loader.load();
            Controller controller = loader.getController();
            // The button's handler opens a native dialog, then walks the chosen folder like this.
            Method processFolder = Controller.class.getDeclaredMethod("processFolder", File.class, int.class);
            processFolder.setAccessible(true);
            processFolder.invoke(controller, root.toFile(), 1);
            return controller.outputTextArea.getText();
        });

        String converted = "<declaratie300 xmlns=\"mfp:anaf:dgti:d300:declaratie:v6\"" + NL
                + "R64_1=\"0\" R64_2=\"0\"" + NL + "R65_1=\"0\" R65_2=\"0\"" + NL + "R17_1=\"100\" "
                + "total_precedent=\"0\"" + NL + "total_curent=\"0\"" + NL + "totalPlata_A=\"19\"/>" + NL;
        assertEquals(converted, Files.readString(v5));
        assertEquals(converted, Files.readString(v4));
        assertEquals(converted, Files.readString(deepest));
        assertEquals(declaration("v6"), Files.readString(v6));
        assertEquals(declaration("v5"), Files.readString(lowercase));
        assertEquals(declaration("v5"), Files.readString(tooDeep));

        assertTrue(output.contains("Found [2] D300 files for 2019.07 in folder [" + root + "]" + NL), output);
        assertTrue(output.contains("Found [1] D300 files for 2019.07 in folder [" + level5 + "]" + NL), output);
        assertTrue(output.contains("[" + v5 + "] - processed successfully" + NL), output);
        assertTrue(output.contains("[" + v4 + "] - processed successfully" + NL), output);
        assertTrue(output.contains("[" + deepest + "] - processed successfully" + NL), output);
        assertTrue(output.contains("[" + v6 + "] - skipped, invalid version of D300 file" + NL), output);
        assertFalse(output.contains(level5.resolve("l6").toString()), output);
    }
}
