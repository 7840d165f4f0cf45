package ru.ixleria.clscrfl;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * This is the Java wrapper over the native reader library. Each instance owns one native reader
 * referenced by refReader.
 */
public class Clscrfl {
    static {
        // The native library is loaded from the directory containing this class's jar or class
        // root. This must happen before any native method runs. A missing library raises
        // UnsatisfiedLinkError, which is not caught here.
        CodeSource codeSource = Clscrfl.class.getProtectionDomain().getCodeSource();
        try {
            File jarFile = new File(codeSource.getLocation().toURI().getPath());
            File parentDir = jarFile.getParentFile();
            File soFile = new File(parentDir, "libClscrflJNI.so");
            String libPath = soFile.getPath();
            System.load(libPath);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    // J-
    public class ClscrflException extends Exception
    {
        private static final long serialVersionUID = 1L;

        /**
         * This holds the status code returned by the native call.
         */
        private final int generalError;
        /**
         * This holds the reader's last internal error at the time of failure, or 0 where none was
         * queried.
         */
        private final int innerError;

        public ClscrflException(String message, int generalError, int innerError) {
            super(message);
            this.generalError = generalError;
            this.innerError = innerError;
        }

        public int getGeneralError() {
            return this.generalError;
        }

        public int getInnerError() {
            return this.innerError;
        }

        public String getFullMessage() {
            // For example, general 0x10 and inner 0x3 give "msg GeneralError=0x10 InnerError=0x3".
            return this.getMessage() + " GeneralError=0x" + Integer.toHexString(getGeneralError()) + " InnerError=0x" + Integer.toHexString(getInnerError());
        }
    }
    //J+
    protected long refReader = 0;
    protected boolean verboseOutput = false;
        
    /**
     * This is set only by a successful OpenUSB and cleared only by a successful Close.
     */
    private boolean isInterfaceOpened = false;
    public boolean isOpened() {
        return isInterfaceOpened;
    }

    public boolean isVerboseOutput() {
        return verboseOutput;
    }

    public void setVerboseOutput(boolean verboseOutput) {
        this.verboseOutput = verboseOutput;
        // The flag is mirrored into the native library as well.
        jniSetVerboseOutput(verboseOutput);
    }

    final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Data bytes to hexadecimal string converter
     * @param bytes data bytes
     * @return hexadecimal string
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask avoids sign extension, so 0xFF maps to index 15 for both nibbles, not to a
            // negative index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        // For example, {0x0A, (byte)0xFF} gives "0AFF".
        return new String(hexChars);
    }

    /**
     * Hexadecimal string to data bytes converter
     * @param HexString hexadecimal string
     * @return data bytes
     */
    public static byte[] hexToBytes(String HexString) {
        if (HexString == null) return null;
        int len = HexString.length();
        // Null or fewer than two characters yields null, not an empty array.
        if (len < 2) return null;
        byte[] data = new byte[len / 2];
        // For odd lengths, the last character is ignored. For example, "0A1f" gives {0x0A, 0x1F},
        // and "ABC" gives {(byte)0xAB}.
        for (int i = 0; i + 1 < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(HexString.charAt(i), 16) << 4)
                    + Character.digit(HexString.charAt(i + 1), 16));
        }
        return data;
    }

    public Clscrfl() throws ClscrflException {
       // A zero handle means native creation failed, and the object is then unusable.
       refReader = jniCreateReader();
       if(refReader == 0){
           throw new ClscrflException("Couldn't create reader object", 0, 0);
       }
    }

	private void CheckStatus(int res) throws ClscrflException {
        // Native results from 0 to 0xFFFF count as success; anything else throws with the reader's
        // last internal error attached.
        if( res<0 || res>0xffff ){
            int err = jniGetLastInternalError(refReader);
            throw new ClscrflException( "Error code returned!", res, err);
        }
    }

	private native void jniSetVerboseOutput(boolean verbose);
    private native long jniCreateReader();
    private native void jniDestroyReader(long refReader);
    /**
     * Opens an interface selected by the index
     * @param interfaceIndex
     */
    private native int jniOpenUSB(long refReader, int interfaceIndex);
    public void OpenUSB(int interfaceIndex) throws ClscrflException {
        int res = jniOpenUSB(refReader, interfaceIndex );
        // Unlike CheckStatus, any nonzero result counts as failure here.
        if( res != 0 ) throw new ClscrflException("Failed to open an interface", res, 0);
        isInterfaceOpened = true;
    }
    /**
     * Closes an interface
     */
    private native int jniClose(long refReader);
    public void Close() throws ClscrflException {
        int res = jniClose(refReader);
        // The opened flag stays true when closing fails.
        if( res != 0 ) throw new ClscrflException("Couldn't create reader object", res, 0);
        isInterfaceOpened = false;
    }
    /**
     * Returns the last error code for the reader. The value can be used to find out error
     * details when an interface returns an error code. This function is highly recommended to
     * be called in case when an interface returns an error code.
     */
    private native int jniGetLastInternalError(long refReader);
    /**
     * Checks the reader state internally
     */
    private native int jniGetState(long refReader);

    public int getState() throws ClscrflException {
        int res = jniGetState(refReader);
        CheckStatus(res);
        // The state is a value from 0 to 0xFFFF, because anything else has already thrown.
        return res;
    }
    /**
     * Forces the radio chip to the Active state
     */
    private native int jniRadioChipPowerUp(long refReader);
    public void radioChipPowerUp() throws ClscrflException {
        int res = jniRadioChipPowerUp(refReader);
        CheckStatus(res);
    }
    /**
     * Forces the radio chip to the PowerDown state
     */
    private native int jniRadioChipPowerDown(long refReader);
    public void radioChipPowerDown() throws ClscrflException {
        int res = jniRadioChipPowerDown(refReader);
        CheckStatus(res);
    }
    /**
     * Struct for GetVersion function
     */
    private native ReaderVersion jniGetVersion(long refReader);
    /**
     * Native code fills the error codes and the version bytes of this holder.
     */
    public class ReaderVersion {
        public int generalError = 0;
        public int innerError   = 0;
        public byte[] version   = null;
    }    
    public byte[] getVersion() throws ClscrflException {
        ReaderVersion version = jniGetVersion(refReader);
        if( version.generalError != 0 || version.innerError != 0) throw new ClscrflException( "jniGetVersion: Error code returned!", version.generalError, version.innerError);
        return version.version;
    }
    /**
     * Struct for GetSerial function
     */
    private native ReaderSerial jniGetSerial(long refReader);
    public class ReaderSerial {
        public int generalError = 0;
        public int innerError   = 0;
        public byte[] serial   = null;
    }    
    public byte[] getSerial() throws ClscrflException {
        ReaderSerial serial = jniGetSerial(refReader);
        if( serial.generalError != 0 || serial.innerError != 0) throw new ClscrflException( "jniGetSerial: Error code returned!", serial.generalError, serial.innerError);
        return serial.serial;
    }
    /**
     * Resets RF field
     *
     * @param delay_ms
     *            delay time in milliseconds
     */
    private native int jniResetRadioField(long refReader, int delay_ms);
    public void resetRadioField(int delay_ms) throws ClscrflException {
        int res = jniResetRadioField(refReader, delay_ms);
        CheckStatus(res);
    }
    /**
     * Starts a beep sound
     *
     * @param repeatCount
     *            number of beeps
     */
    private native int jniBeep(long refReader, int repeatCount);
    public void beep(int repeatCount) throws ClscrflException {
        int res = jniBeep(refReader, repeatCount);
        CheckStatus(res);
    }
    /**
     * Starts LED lighting
     *
     * @param color
     *            LED color
     * @param repeatCount
     *            number of color changes
     * @param postColor
     *            LED color after operation execution
     */
    private native int jniLed(long refReader, int color, int repeatCount, int postColor);
    public void led(int color, int repeatCount, int postColor) throws ClscrflException {
        int res = jniLed(refReader, color, repeatCount, postColor);
        CheckStatus(res);
    }


    /**
     * Struct for ActivateIdleA function
     */
    private native ISO14443ACard jniActivateIdleA(long refReader);
    /**
     * This holds native activation results. SAK is a signed Java byte, so mask it before printing.
     */
    public class ISO14443ACard{
        public int generalError = 0;
        public int innerError = 0;
        public byte[] UID = null;
        public byte[] ATQ = null;
        public byte SAK = 0;
    }
    public ISO14443ACard activateIdleA() throws ClscrflException {
        ISO14443ACard card = jniActivateIdleA(refReader);
        if( card.generalError != 0 || card.innerError != 0) throw new ClscrflException( "jniActivateIdleA: Error code returned!", card.generalError, card.innerError);
        return card;
    }
    /**
     * Loads Mifare key A or B into the reader's non-volatile memory
     *
     * @param recordNumber
     *            record number to write the key to
     * @param key
     *            key data bytes
     */
    private native int jniMifareClassicLoadKey(long refReader, int recordNumber, int keyAorB, byte[] key);
    public void mifareClassicLoadKeyA(int recordNumber, byte[] key) throws ClscrflException {
        // The key selector is 0x60 for key A and 0x61 for key B.
        int res = jniMifareClassicLoadKey(refReader, recordNumber, 0x60, key);
        CheckStatus(res);
    }
    public void mifareClassicLoadKeyB(int recordNumber, byte[] key) throws ClscrflException {
        int res = jniMifareClassicLoadKey(refReader, recordNumber, 0x61, key);
        CheckStatus(res);
    }

    /**
     * Authenticates a specified sector with key specified by record number using authA or authB.
     * Before calling Mifare Authenticate function it is necessary that UID of ISO14443A card will be
     * loaded in a reader's internal memory (by request, anticollision or select commands)
     *
     * @param sectorIndex
     *            index of the sector to authenticate
     * @param recordNumber
     *            record number of the key to use
     * @param UID
     *            UID of an ISO14443A card
     */
    private native int jniMifareClassicAuthenticate(long refReader, int sectorIndex, int recordNumber, int keyAorB, byte[] UID);
    public void mifareClassicAuthenticateA(int sectorIndex, int recordNumber, byte[] UID) throws ClscrflException {
        int res = jniMifareClassicAuthenticate(refReader, sectorIndex, recordNumber, 0x60, UID);
        CheckStatus(res);
    }
    public void mifareClassicAuthenticateB(int sectorIndex, int recordNumber, byte[] UID) throws ClscrflException {
        int res = jniMifareClassicAuthenticate(refReader, sectorIndex, recordNumber, 0x61, UID);
        CheckStatus(res);
    }
    /**
     * Struct for MifareClassicRead function
     */
    private native MifareBlock jniMifareClassicRead(long refReader, int sectorIndex, int blockIndex);
    public class MifareBlock{
        public int generalError = 0;
        public int innerError = 0;
        public byte[] data = null;
    }
    public byte[] mifareClassicRead(int sectorIndex, int blockIndex) throws ClscrflException {
        MifareBlock block = jniMifareClassicRead(refReader, sectorIndex, blockIndex);
        if( block.generalError !=0 || block.innerError !=0) throw new ClscrflException( "jniMifareRead: Error code returned!", block.generalError, block.innerError);
        return block.data;
    }
    /**
     * Writes data into the Mifare card block
     *
     * @param sectorIndex
     *            sector of the block to write
     * @param blockIndex
     *            block index within the sector
     * @param data
     *            data to write into the block
     */
    private native int jniMifareClassicWrite(long refReader, int sectorIndex, int blockIndex, byte[] data);
    public void mifareClassicWrite(int sectorIndex, int blockIndex, byte[] data) throws ClscrflException {        
        int res = jniMifareClassicWrite(refReader, sectorIndex, blockIndex, data);
        CheckStatus(res);
    }
 
   
}
