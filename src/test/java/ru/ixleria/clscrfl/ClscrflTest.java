/*
 * Exercises Clscrfl directly, without the window. It covers opening USB interface 0, powering the
 * radio chip down and up, behaviour after Close, and the static hex helpers.
 */
package ru.ixleria.clscrfl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClscrflTest {

    @Test
    void radioPowerDownChangesStateAndSilencesTheCard() throws Exception {
        Clscrfl reader = new Clscrfl();
        reader.OpenUSB(0);
        reader.radioChipPowerUp();
        // Only the difference between the two states is checked, never a particular value.
        int poweredUp = reader.getState();
        reader.radioChipPowerDown();
        assertNotEquals(poweredUp, reader.getState());
        assertThrows(Clscrfl.ClscrflException.class, reader::activateIdleA);
        // While the chip is powered down, resetRadioField throws a ClscrflException whose inner
        // error is non-zero.
        Clscrfl.ClscrflException e = assertThrows(Clscrfl.ClscrflException.class, () -> reader.resetRadioField(10));
        assertNotEquals(0, e.getInnerError());
        reader.radioChipPowerUp();
        // Once powered up again, activation succeeds and returns a 4-byte UID.
        assertEquals(4, reader.activateIdleA().UID.length);
    }

    @Test
    void callsFailWhileTheInterfaceIsClosed() throws Exception {
        Clscrfl reader = new Clscrfl();
        reader.OpenUSB(0);
        reader.led(1, 2, 0);
        reader.Close();
        assertTrue(!reader.isOpened());
        assertThrows(Clscrfl.ClscrflException.class, () -> reader.led(1, 2, 0));
        assertThrows(Clscrfl.ClscrflException.class, reader::getState);
        assertThrows(Clscrfl.ClscrflException.class, reader::activateIdleA);
        // A second Close also throws, so Close can only succeed once per open.
        assertThrows(Clscrfl.ClscrflException.class, reader::Close);
    }

    @Test
    void hexConversion() {
        // Each byte becomes two uppercase digits, keeping a leading zero: 0x0A gives 0A and 0xFF
        // gives FF.
        assertEquals("0AFF", Clscrfl.bytesToHex(new byte[] {0x0A, (byte) 0xFF}));
        // Lowercase digits are accepted. With odd-length input the trailing digit is dropped, so
        // ABC gives only 0xAB, while a single digit leaves no full pair and gives null.
        assertArrayEquals(new byte[] {0x0A, 0x1F}, Clscrfl.hexToBytes("0A1f"));
        assertArrayEquals(new byte[] {(byte) 0xAB}, Clscrfl.hexToBytes("ABC"));
        assertNull(Clscrfl.hexToBytes("A"));
    }
}
