/*
 * Polls the reader for an ISO14443A card on its own thread while autosearch is enabled. The
 * controller calls pause, resume and quit on the FX thread while run loops here, so both flags are
 * volatile. In each cycle the RF field is reset, an idle card is activated, its UID is stored in
 * Controller.controllerObject.lastUID, and the card list is replaced with that card, or cleared if
 * no card responds.
 */
package ru.ixleria.clescar;

import java.util.concurrent.TimeUnit;

import ru.ixleria.clscrfl.Clscrfl;

public class TaskAutosearch implements Runnable {
    public TaskAutosearch(Clscrfl clscrfl) {
        this.clscrfl = clscrfl;
    }

    /**
     * Starts paused, so nothing is polled until resume succeeds.
     */
    protected volatile boolean isPaused = true;
    protected volatile boolean isExiting = false;

    private Clscrfl clscrfl = null;

    public void pause() {
        isPaused = true;
    }

    public void resume() {
        // On a closed reader this does nothing and the task stays paused.
        if (!clscrfl.isOpened()) {
            return;
        }

        try {
            clscrfl.radioChipPowerUp();
            isPaused = false;
        } catch (Clscrfl.ClscrflException e) {
            if (clscrfl.isVerboseOutput()) {
                System.out.println(e.getFullMessage());
            }
        }
    }

    public void quit() {
        isExiting = true;
    }

    @Override
    public void run() {
        while (!isExiting) {
            // Idles in 100 ms steps; quit is noticed within about one step, even while paused.
            while (!isExiting && (isPaused || !clscrfl.isOpened())) {
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (isExiting) {
                return;
            }

            // The reader may have been closed after the wait loop ended, so it is checked again.
            if (clscrfl.isOpened()) {
                runWorkCycle();
            }

            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void runWorkCycle() {
        try {
            // drop the RF field for some time
            clscrfl.resetRadioField(10);
           try {
                TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Clscrfl.ISO14443ACard card = clscrfl.activateIdleA();
            // save UID of the last requested card
            Controller.controllerObject.lastUID = card.UID;

            // card detected
            String cardDescription = "UID: " + Clscrfl.bytesToHex(card.UID) +
                                     "   ATQ: " + Clscrfl.bytesToHex(card.ATQ) +
                                     "   SAK: " + Integer.toHexString(card.SAK & 0xFF);

            Controller.controllerObject.clearCardList();
            Controller.controllerObject.addCardToList(cardDescription);

        } catch (Clscrfl.ClscrflException e) {
            Controller.controllerObject.clearCardList();
            if (clscrfl.isVerboseOutput()) {
                System.out.println(e.getFullMessage());
            }
        }
    }

}
