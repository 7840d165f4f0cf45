/*
 * Checks the reader buttons on the main window: opening an interface, beep, version and serial. It
 * also checks how each button reports failure through lblResult when no interface is open.
 */
package ru.ixleria.clescar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReaderJobsTest extends WindowTest {

    @Test
    void openBeepsAndCloseReopens() throws Exception {
        assertEquals("OK", openInterface(0));
        assertEquals("Close", controller.btnOpen.getText());
        assertEquals("OK", fire(controller.btnBeep));
        // Firing btnOpen again closes the interface, and the text goes back to Open.
        fire(controller.btnOpen);
        assertEquals("Open", controller.btnOpen.getText());
    }

    @Test
    void openWithNothingChosenFails() throws Exception {
        // With no entry selected in cbInterface, opening fails and the button keeps its Open text.
        assertTrue(fire(controller.btnOpen).startsWith("Failed to open an interface"));
        assertEquals("Open", controller.btnOpen.getText());
    }

    @Test
    void versionAndSerialFillTheirLabels() throws Exception {
        openInterface(0);
        assertEquals("OK", fire(controller.btnVersion));
        // The label must hold one or more pairs of uppercase hex digits, such as 0A1B.
        assertTrue(controller.lblVersion.getText().matches("([0-9A-F]{2})+"));
        assertEquals("OK", fire(controller.btnSerial));
        assertTrue(controller.lblSerial.getText().matches("([0-9A-F]{2})+"));
    }

    @Test
    void versionAndSerialShowTheErrorWhileClosed() throws Exception {
        assertTrue(fire(controller.btnVersion).startsWith("jniGetVersion: Error code returned!"));
        assertTrue(fire(controller.btnSerial).startsWith("jniGetSerial: Error code returned!"));
        // On an error the labels stay empty, and only lblResult carries the message.
        assertEquals("", controller.lblVersion.getText());
        assertEquals("", controller.lblSerial.getText());
    }
}
