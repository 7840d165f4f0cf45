package ru.ixleria.clescar;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;

import ru.ixleria.clscrfl.Clscrfl;

/**
 * Handles the main window's buttons, tab and card list, passing each action to one reader wrapper
 * and showing "OK" or the reader's full error text in lblResult. The constructor publishes the
 * instance in controllerObject, creates the reader and starts the autosearch thread, which waits
 * until the autosearch tab resumes it after the reader is opened. Cards found by that thread are
 * stored in lastUID and shown in lvCards, and both Mifare authenticate handlers need lastUID to be
 * set first.
 */
public class Controller {
    /**
     * Set by the constructor, so it holds the most recently built controller; CLESCAR and
     * TaskAutosearch reach the controller through it.
     */
    public static Controller controllerObject = null;

    // last requested card info
    public byte[] lastUID = null;

    // clscrfl object
    private boolean isOpened = false;
    /**
     * Shared by the FX handlers and the autosearch thread, which gets the same object in its
     * constructor.
     */
    private Clscrfl clscrfl = null;

    // working threads
    private TaskAutosearch taskAutosearch;
    /**
     * Runs taskAutosearch for the controller's whole life; onWindowClosing tells it to quit.
     */
    private Thread threadAutosearch;

    // UI references
    public Button btnOpen;
    public ComboBox cbInterface;
    public Button btnVersion;
    public Button btnSerial;
    public Button btnBeep;
    public Label lblVersion;
    public Label lblSerial;
    public Spinner spMifareClassicSector;
    public Button btnMifareClassicAuthenticateA;
    public Button btnMifareClassicAuthenticateB;
    public TextField txtMifareClassicKeyA;
    public TextField txtMifareClassicKeyB;
    public Spinner spMifareClassicRecord;
    public Button btnMifareClassicLoadKeys;
    public Spinner spMifareClassicBlock;
    public Button btnMifareClassicReadBlock;
    public Button btnMifareClassicWriteBlock;
    public TextField txtMifareClassicBlockData;
    public Label lblResult;
    public Tab tabAutosearch;
    public ListView lvCards;

    /**
     * FXML calls this before it injects the public UI fields, so nothing here touches them.
     */
    public Controller() {
        controllerObject = this;

        // create a reader object
        try {
            // If creating the reader throws, the error is only printed and the autosearch task
            // below still gets the reference.
            clscrfl = new Clscrfl();
            clscrfl.setVerboseOutput(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // creating and starting a card autosearch task
        taskAutosearch = new TaskAutosearch(clscrfl);
        threadAutosearch = new Thread(taskAutosearch);
        // The task starts paused, so this thread idles in 100 ms sleeps until onAutosearchChange
        // resumes it.
        threadAutosearch.start();
    }

    /**
     * Works as a toggle: it opens the interface when closed and closes it when open, changing the
     * button text to match.
     */
    public void onOpenClicked(ActionEvent actionEvent) {
        if (!isOpened) {
            //J-
            try {
                // The position of the selected combo box entry is used as the interface index;
                // getSelectedIndex gives -1 when nothing is selected.
                clscrfl.OpenUSB(cbInterface.getSelectionModel().getSelectedIndex());
                lblResult.setText("OK");
                // isOpened changes only after OpenUSB succeeds; if the beep that follows throws,
                // the interface stays marked open and lblResult shows the beep's error.
                isOpened = true;
                btnOpen.setText("Close");
                clscrfl.beep(1);
            } catch (Clscrfl.ClscrflException e) {
                lblResult.setText(e.getFullMessage());
            }
        } else {
            try {
                clscrfl.Close();
            } catch (Clscrfl.ClscrflException e) {
                e.printStackTrace();
            }
            // The flag is cleared even if Close threw, so the next click tries to open again.
            isOpened = false;
            // Pausing means a later tab change must call resume, which powers the radio chip up
            // again for the newly opened reader.
            taskAutosearch.pause();
            btnOpen.setText("Open");
        }
    }

    /**
     * The version bytes are shown as uppercase hex, two characters per byte.
     */
    public void onVersionClicked(ActionEvent actionEvent) {
        byte[] version;
        try {
            version = clscrfl.getVersion();
            lblVersion.setText(Clscrfl.bytesToHex(version));
            lblResult.setText("OK");
        } catch (Clscrfl.ClscrflException e) {
            lblResult.setText(e.getFullMessage());
        }

    }

    public void onSerialClicked(ActionEvent actionEvent) {
        byte[] serial;
        try {
            serial = clscrfl.getSerial();
            lblSerial.setText(Clscrfl.bytesToHex(serial));
            lblResult.setText("OK");
        } catch (Clscrfl.ClscrflException e) {
            lblResult.setText(e.getFullMessage());
        }
    }

    public void onBeepClicked(ActionEvent actionEvent) {
        try {
            clscrfl.beep(1);
        } catch (Clscrfl.ClscrflException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the sector and key record from the spinners together with the UID of the last card
     * autosearch found.
     */
    public void onMifareClassicAuthenticateAClicked(ActionEvent actionEvent) {
        if (lastUID == null) {
            lblResult.setText("Please read a card first");
            return;
        }
        // authenticate with KEY_A to the selected sector
        try {
            //J-
            clscrfl.mifareClassicAuthenticateA(
                (Integer) spMifareClassicSector.getValue(),
                (Integer) spMifareClassicRecord.getValue(),
                lastUID);
            //J+
            lblResult.setText("OK");
        } catch (Clscrfl.ClscrflException e) {
            lblResult.setText(e.getFullMessage());
        }

    }

    public void onMifareClassicAuthenticateBClicked(ActionEvent actionEvent) {
        if (lastUID == null) {
            lblResult.setText("Please read a card first");
            return;
        }
        // authenticate with KEY_B to the selected sector
        try {
            //J-
            clscrfl.mifareClassicAuthenticateB(
                (Integer) spMifareClassicSector.getValue(),
                (Integer) spMifareClassicRecord.getValue(),
                lastUID);
            //J+
            lblResult.setText("OK");
        } catch (Clscrfl.ClscrflException e) {
            lblResult.setText(e.getFullMessage());
        }

    }

    /**
     * Loads both keys into the same record; each key has its own try, so a failure with key A
     * still lets key B load, and lblResult shows the outcome of the key B attempt.
     */
    public void onMifareClassicLoadKeysClicked(ActionEvent actionEvent) {
        byte[] key;
        // load KEY_A into reader record
        try {
            // Reads two hex digits per byte, so "A0B1" becomes the bytes 0xA0 and 0xB1.
            key = Clscrfl.hexToBytes(txtMifareClassicKeyA.getText());
            //J-
            clscrfl.mifareClassicLoadKeyA(
                (Integer) spMifareClassicRecord.getValue(),                
                key);
            //J+
            lblResult.setText("OK");
        } catch (Clscrfl.ClscrflException e) {
            lblResult.setText(e.getFullMessage());
        }

        // load KEY_B into reader record
        try {
            key = Clscrfl.hexToBytes(txtMifareClassicKeyB.getText());
            //J-
            clscrfl.mifareClassicLoadKeyB(
                (Integer) spMifareClassicRecord.getValue(),
                key);
            //J+
            lblResult.setText("OK");
        } catch (Clscrfl.ClscrflException e) {
            lblResult.setText(e.getFullMessage());
        }
    }

    /**
     * The block comes back as hex in the data field, so it can be edited and written back with the
     * write button.
     */
    public void onMifareClassicReadBlockClicked(ActionEvent actionEvent) {
        try {
            byte[] data = clscrfl.mifareClassicRead(
                    (Integer) spMifareClassicSector.getValue(),
                    (Integer) spMifareClassicBlock.getValue());
            lblResult.setText("OK");
            txtMifareClassicBlockData.setText(Clscrfl.bytesToHex(data));
        } catch (Clscrfl.ClscrflException e) {
            lblResult.setText(e.getFullMessage());
        }
    }

    public void onMifareClassicWriteBlockClicked(ActionEvent actionEvent) {
        try {
            byte[] data = Clscrfl.hexToBytes(txtMifareClassicBlockData.getText());
            //J-
            clscrfl.mifareClassicWrite(                
                    (Integer) spMifareClassicSector.getValue(),
                    (Integer) spMifareClassicBlock.getValue(),
                    data);
            //J+
            lblResult.setText("OK");
        } catch (Clscrfl.ClscrflException e) {
            lblResult.setText(e.getFullMessage());
        }
    }

    /**
     * Autosearch runs only while its tab is selected; selecting the tab resumes the task and
     * leaving it pauses it.
     */
    public void onAutosearchChange(Event event) {
        if (tabAutosearch.isSelected()) {
            taskAutosearch.resume();
        } else {
            taskAutosearch.pause();
        }
    }

    protected void onWindowClosing() {
        taskAutosearch.quit();
    }

    /**
     * This is called from the autosearch thread, so the change is handed to the FX thread.
     */
    public void addCardToList(String cardDescription) {
        Platform.runLater(() -> lvCards.getItems().add(cardDescription));
    }

    /**
     * Runs through runLater like addCardToList, so a clear followed by an add from the autosearch
     * thread happens in that order on the FX thread.
     */
    public void clearCardList() {
        Platform.runLater(() -> lvCards.getItems().clear());
    }

}
