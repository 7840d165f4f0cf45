package ru.ixleria.clescar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts CLESCAR on a new Stage on the FX thread before each test, as the program does, and
 * closes the window after it.
 */
abstract class WindowTest {
    Stage stage;
    Controller controller;

    interface FxAction {
        void run() throws Exception;
    }

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // an earlier test class started it
        }
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void openWindow() throws Exception {
        run(() -> {
            stage = new Stage();
            new CLESCAR().start(stage);
            controller = Controller.controllerObject;
        });
    }

    /**
     * Closes the window and waits for its autosearch thread to end, since that thread reaches the
     * newest controller.
     */
    @AfterEach
    void closeWindow() throws Exception {
        run(() -> stage.close());
        waitFor(() -> autosearchThreads() == 0);
    }

    static long autosearchThreads() {
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack)
                        .anyMatch(frame -> frame.getClassName().equals(TaskAutosearch.class.getName())))
                .count();
    }

    static <T> T get(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(5, TimeUnit.SECONDS);
    }

    static void run(FxAction action) throws Exception {
        get(() -> {
            action.run();
            return null;
        });
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /** Fires the button on the FX thread and returns what lblResult shows then. */
    String fire(Button button) throws Exception {
        return get(() -> {
            button.fire();
            return controller.lblResult.getText();
        });
    }

    String openInterface(int index) throws Exception {
        run(() -> controller.cbInterface.getSelectionModel().select(index));
        return fire(controller.btnOpen);
    }
}
