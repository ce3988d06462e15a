/*
 * Starts the JavaFX application, loading sample.fxml from Main's package as the scene root and
 * showing it in a 700 by 300 window titled for D300 2019.07.
 */
package ro.milatra.d300;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("sample.fxml"));
        primaryStage.setTitle("D300 2019.07");
        primaryStage.setScene(new Scene(root, 700, 300));
        primaryStage.show();
    }


    public static void main(String[] args) {
        launch(args);
    }
}
