/*
 * Drives the Mifare Classic tab through its buttons once autosearch has listed the card as
 * CARD_LINE. The helpers open interface 0, wait for the listing, fill the key record and key
 * fields, and set the sector and block spinners. Each test then fires buttons and compares what
 * lblResult shows. Authentication precedes every read or write that is expected to succeed, and a
 * failing step shows its message in lblResult instead of throwing.
 */
package ru.ixleria.clescar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class MifareClassicJobsTest extends WindowTest {
    /**
     * The exact entry the autosearch list must show for the card.
     */
    static final String CARD_LINE = "UID: 4A1B2C3D   ATQ: 0400   SAK: 8";

    /** Opens the reader and selects the Autosearch tab until it lists the card. */
    void listCard() throws Exception {
        openInterface(0);
        // Within waitFor, the nested get makes each poll read the list on the FX thread, every 50
        // ms for up to five seconds.
        run(() -> controller.tabAutosearch.getTabPane().getSelectionModel().select(controller.tabAutosearch));
        waitFor(() -> get(() -> controller.lvCards.getItems().contains(CARD_LINE)));
    }

    /** Lets autosearch see the card, then turns to the Mifare Classic tab. */
    void seeCard() throws Exception {
        listCard();
        run(() -> controller.tabAutosearch.getTabPane().getSelectionModel().select(1));
        Thread.sleep(300); // lets a polling cycle already under way finish
    }

    /**
     * Sets the record spinner and both key fields in one FX action, then fires Load Keys and
     * returns the result text.
     */
    String loadKeys(int record, String keyA, String keyB) throws Exception {
        run(() -> {
            controller.spMifareClassicRecord.getValueFactory().setValue(record);
            controller.txtMifareClassicKeyA.setText(keyA);
            controller.txtMifareClassicKeyB.setText(keyB);
        });
        return fire(controller.btnMifareClassicLoadKeys);
    }

    /**
     * Only sets the sector and block spinners used by the later authenticate, read and write
     * buttons. It fires nothing.
     */
    void chooseBlock(int sector, int block) throws Exception {
        run(() -> {
            controller.spMifareClassicSector.getValueFactory().setValue(sector);
            controller.spMifareClassicBlock.getValueFactory().setValue(block);
        });
    }

    @Test
    void autosearchKeepsListingTheCard() throws Exception {
        // Collects uncaught exceptions from any thread, the autosearch thread included, in a list
        // that is safe to add to from several threads.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        listCard();
        Thread.sleep(500);
        // After half a second of further polling, the list must hold exactly the one line, so
        // repeated cycles neither duplicate nor drop the card.
        waitFor(() -> get(() -> controller.lvCards.getItems().equals(List.of(CARD_LINE))));
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), thrown);
    }

    @Test
    void loadKeysThenAuthenticateA() throws Exception {
        seeCard();
        assertEquals("OK", loadKeys(7, "FFFFFFFFFFFF", "FFFFFFFFFFFF"));
        chooseBlock(2, 0);
        assertEquals("OK", fire(controller.btnMifareClassicAuthenticateA));
    }

    @Test
    void authenticateB() throws Exception {
        seeCard();
        loadKeys(0, "FFFFFFFFFFFF", "FFFFFFFFFFFF");
        chooseBlock(5, 0);
        assertEquals("OK", fire(controller.btnMifareClassicAuthenticateB));
    }

    @Test
    void readBlockShowsItsHex() throws Exception {
        seeCard();
        loadKeys(0, "FFFFFFFFFFFF", "FFFFFFFFFFFF");
        chooseBlock(0, 0);
        fire(controller.btnMifareClassicAuthenticateA);
        assertEquals("OK", fire(controller.btnMifareClassicReadBlock));
        // Block 0 of sector 0 reads back as 4A1B2C3D followed by 24 zeros. That is 32 hex digits,
        // or 16 bytes.
        assertEquals("4A1B2C3D" + "0".repeat(24), controller.txtMifareClassicBlockData.getText());
    }

    @Test
    void writeBlockReadsBack() throws Exception {
        String data = "00112233445566778899AABBCCDDEEFF";
        seeCard();
        loadKeys(0, "FFFFFFFFFFFF", "FFFFFFFFFFFF");
        chooseBlock(3, 1);
        fire(controller.btnMifareClassicAuthenticateA);
        run(() -> controller.txtMifareClassicBlockData.setText(data));
        assertEquals("OK", fire(controller.btnMifareClassicWriteBlock));
        // Clearing the field first shows that the text checked next comes from the read and not
        // from what was typed.
        run(() -> controller.txtMifareClassicBlockData.setText(""));
        assertEquals("OK", fire(controller.btnMifareClassicReadBlock));
        assertEquals(data, controller.txtMifareClassicBlockData.getText());
    }

    @Test
    void failuresShowInTheResult() throws Exception {
        // Before any card has been seen, both authenticate buttons show this message, while read
        // shows the native jniMifareRead error.
        assertEquals("Please read a card first", fire(controller.btnMifareClassicAuthenticateA));
        assertEquals("Please read a card first", fire(controller.btnMifareClassicAuthenticateB));
        assertTrue(fire(controller.btnMifareClassicReadBlock).startsWith("jniMifareRead: Error code returned!"));
        seeCard();

        // With key A all zeros and key B all F, authenticate A and the read after it fail on
        // sector 1, while authenticate B succeeds.
        loadKeys(0, "000000000000", "FFFFFFFFFFFF");
        chooseBlock(1, 0);
        assertNotEquals("OK", fire(controller.btnMifareClassicAuthenticateA));
        assertNotEquals("OK", fire(controller.btnMifareClassicReadBlock));

        assertEquals("OK", fire(controller.btnMifareClassicAuthenticateB));
        // Four hex digits are only two bytes, well short of a 32-digit block, and the write must
        // not report OK.
        run(() -> controller.txtMifareClassicBlockData.setText("0011"));
        assertNotEquals("OK", fire(controller.btnMifareClassicWriteBlock));
    }
}
