/*
 * Starts the JavaFX application: it loads the main.fxml layout that sits beside this class, links
 * window hiding to the controller's shutdown of autosearch, and shows a 600 by 275 window.
 */
package ru.ixleria.clescar;

import java.util.Objects;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class CLESCAR extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception{
        // Loading has to come first, because the FXML loader builds Controller and its constructor
        // stores itself in controllerObject, which is read just below.
        Parent root = FXMLLoader.load(Objects.requireNonNull(getClass().getResource("main.fxml")));
        // Closing the window ends the autosearch thread of the controller that main.fxml created.
        Controller controller = Controller.controllerObject;
        primaryStage.setOnHidden(event -> controller.onWindowClosing());
        primaryStage.setTitle("CLESCAR");
        primaryStage.setScene(new Scene(root, 600, 275));
        primaryStage.show();
    }


    public static void main(String[] args) {
        launch(args);
    }
}
