/*
 * Checks what CLESCAR.start puts on screen and that a close request stops the autosearch
 * background thread, reading FX state through get and run.
 */
package ru.ixleria.clescar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

class CLESCARTest extends WindowTest {

    @Test
    void startShowsTheWindowWithItsControls() throws Exception {
        assertTrue(get(() -> stage.isShowing()));
        assertEquals("CLESCAR", stage.getTitle());
        // The controller's field and the node found in the scene under the id btnOpen must be the
        // same object, so the controller is wired to this window's scene.
        assertSame(controller.btnOpen, get(() -> stage.getScene().lookup("#btnOpen")));
        assertEquals("Open", controller.btnOpen.getText());
        // The interface choice box starts with three entries.
        assertEquals(3, controller.cbInterface.getItems().size());
    }

    @Test
    void closingTheWindowEndsTheAutosearchThread() throws Exception {
        // An autosearch thread is already running as soon as the window has started.
        assertTrue(autosearchThreads() > 0);
        // The close request goes through the stage's event handling the way a user's close would.
        // The test then polls for up to five seconds until no thread has a TaskAutosearch frame.
        run(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertTrue(!get(() -> stage.isShowing()));
        waitFor(() -> autosearchThreads() == 0);
    }
}
