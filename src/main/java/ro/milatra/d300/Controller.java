/*
 * JavaFX controller that upgrades D300 declaration XML files in place after the user picks a
 * folder. It walks that folder and its subfolders, up to five levels deep. Each file whose name
 * matches is read as text and its v4 or v5 declaration tag is moved to v6. Two zero-valued
 * attribute pairs are inserted before R17_1, and two zero totals before totalPlata_A. The file is
 * then overwritten. Every step and error is appended to the output text area, synchronously inside
 * the button handler.
 */
package ro.milatra.d300;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

public class Controller {

    @FXML public TextField folderTextField;

    @FXML public TextArea outputTextArea;

    @FXML public VBox pane;

    /**
     * The replacement ends with "R17_1", so each occurrence keeps its name and gets two new lines
     * before it: R17_1="5" becomes R64 and R65 lines followed by R17_1="5".
     */
    private static final String R17_1_REPLACEMENT = "R64_1=\"0\" R64_2=\"0\"" + System.lineSeparator() + "R65_1=\"0\" R65_2=\"0\"" + System.lineSeparator() + "R17_1";
    /**
     * Works like the R17_1 replacement, putting two zero totals on separate lines before each
     * totalPlata_A.
     */
    private static final String TOTAL_PLATA_A_REPLACEMENT = "total_precedent=\"0\"" + System.lineSeparator() + "total_curent=\"0\"" + System.lineSeparator() + "totalPlata_A";
    /**
     * The match is case-sensitive: "D300_x_2019_07.XML" passes but "d300_x_2019_07.xml" does not.
     */
    private static final FilenameFilter FILE_FILTER = (dir, name) -> name.startsWith("D300") && name.endsWith("_2019_07.XML");

    @FXML
    private void onFolderChoosePressed(ActionEvent event) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setInitialDirectory(new File("."));
        // showDialog blocks until the user chooses, and a cancelled dialog returns null.
        File folder = directoryChooser.showDialog(pane.getScene().getWindow());
        if (folder == null) {
            return;
        }

        // Level 1 is the chosen folder itself.
        processFolder(folder, 1);
    }

    /**
     * The folder's own files are handled before its subfolders. A folder at level 5 still has its
     * files processed, but its subfolders are not visited.
     */
    private void processFolder(File folder, int level) {
        File[] d300Files = getListOfFiles(folder);

        for (File file : d300Files) {
            processFile(file);
        }

        // descend at most five folder levels
        if (level < 5) {
            File[] subFolders = getListOfSubFolders(folder);
            for (File subFolder : subFolders) {
                processFolder(subFolder, level + 1);
            }
        }
    }


    private File[] getListOfFiles(File folder) {
        File[] files = folder.listFiles(FILE_FILTER);
        // listFiles returns null when the folder cannot be listed, and an empty array keeps the
        // caller's loop and the count valid.
        if (files == null) {
            files = new File[0];
        }

        outputTextArea.appendText(String.format("Found [%d] D300 files for 2019.07 in folder [%s]", files.length, folder.getAbsolutePath()));
        outputTextArea.appendText(System.lineSeparator());

        return files;
    }

    private File[] getListOfSubFolders(File folder) {
        File[] subFolders = folder.listFiles(File::isDirectory);
        return subFolders != null ? subFolders : new File[0];
    }

    private void processFile(File file) {
        String fileContent = readFileContentToString(file.getAbsolutePath());
        // A read error returns an empty string, which fails this test, so such a file is skipped
        // rather than overwritten. A converted file has no v4 or v5 tag left, so a second run
        // skips it too.
        if (!fileContent.contains("d300:declaratie:v5") && !fileContent.contains("d300:declaratie:v4")) {
            outputTextArea.appendText(String.format("[%s] - skipped, invalid version of D300 file", file.getAbsolutePath()));
            outputTextArea.appendText(System.lineSeparator());
            return;
        }

        // The patterns contain no regex metacharacters, so replaceAll matches them literally.
        fileContent = fileContent.replaceAll("d300:declaratie:v5", "d300:declaratie:v6");
        fileContent = fileContent.replaceAll("d300:declaratie:v4", "d300:declaratie:v6");

        // replace does not rescan the text it inserts, so the R17_1 inside the replacement is not
        // expanded again.
        fileContent = fileContent.replace("R17_1", R17_1_REPLACEMENT);
        fileContent = fileContent.replace("totalPlata_A", TOTAL_PLATA_A_REPLACEMENT);

        // saveFile has already logged the error, so here only the success line is left out.
        if (!saveFile(file.getAbsolutePath(), fileContent)) {
            return;
        }
        outputTextArea.appendText(String.format("[%s] - processed successfully", file.getAbsolutePath()));
        outputTextArea.appendText(System.lineSeparator());
    }

    private String readFileContentToString(String contentPath) {
        StringBuilder contentBuilder = new StringBuilder();
        try (Stream<String> stream = Files.lines(Paths.get(contentPath)))
        {
            // Files.lines decodes UTF-8 and strips line endings. Each line is re-ended with the
            // platform separator, so the rewritten file uses platform line endings and ends with
            // one.
            stream.forEach(s -> contentBuilder.append(s).append(System.lineSeparator()));
        }
        catch (IOException | UncheckedIOException e)
        {
            // Drop the lines read before the error, so a partly read file is not rewritten.
            contentBuilder.setLength(0);
            outputTextArea.appendText(String.format("Error reading file %s", e.getMessage()));
            outputTextArea.appendText(System.lineSeparator());
        }
        return contentBuilder.toString();
    }

    private boolean saveFile(String filePath, String fileContent) {
        File file = new File(filePath);

        // With false, the source file is truncated and overwritten in place, in UTF-8 as it was read.
        try (FileWriter fileWriter = new FileWriter(file, StandardCharsets.UTF_8, false)) {
            BufferedWriter writer = new BufferedWriter(fileWriter);
            writer.write(fileContent);
            writer.flush();
            return true;
        } catch (IOException e) {
            outputTextArea.appendText(String.format("Error writing file %s", e.getMessage()));
            outputTextArea.appendText(System.lineSeparator());
            return false;
        }
    }
}
