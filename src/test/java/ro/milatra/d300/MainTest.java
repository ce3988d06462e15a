/*
 * Builds the application's main window through Main.start on the JavaFX thread and checks the
 * title, scene size, root id and the controls that sample.fxml provides. The stage is hidden again
 * in a finally block on the same thread, so a failed assert does not leave the window open.
 */
package ro.milatra.d300;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import javafx.scene.Scene;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainTest {

    @BeforeAll
    static void startToolkit() {
        Fx.start();
    }

    @Test
    void startOpensTheWindowLaidOutBySampleFxml() throws Exception {
        Stage stage = Fx.call(() -> {
            Stage s = new Stage();
            new Main().start(s);
            return s;
        });
        try {
            Scene scene = stage.getScene();
            assertEquals("D300 2019.07", stage.getTitle());
            // Scene width and height are doubles, so these compare against 700.0 and 300.0.
            assertEquals(700, scene.getWidth());
            assertEquals(300, scene.getHeight());
            assertEquals("pane", scene.getRoot().getId());
            assertNotNull(scene.lookup("#folderTextField"));
            assertNotNull(scene.lookup("#outputTextArea"));
            // Finds the first node styled as a button, matched by class because the button has no
            // id to look up.
            assertNotNull(scene.lookup(".button"));
        } finally {
            Fx.call(() -> {
                stage.hide();
                return null;
            });
        }
    }
}
