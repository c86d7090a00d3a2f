// Stand-in for SCUBA's Android IsoDepCardService (net.sf.scuba:scuba-sc-android, outside code not served here):
// a CardService that sends the APDUs to the chip over android.nfc.tech.IsoDep. CardService.getInstance(isoDep) finds it.
package net.sf.scuba.smartcards;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;

/**
 * Each open call connects the IsoDep once, each transmit reports its exchange to listeners as a
 * numbered APDUEvent, close ignores IOExceptions from a lost tag, and isConnectionLost searches
 * the whole cause chain for a TagLostException.
 */
public class IsoDepCardService extends CardService {

    private final IsoDep isoDep;
    private int apduCount;

    public IsoDepCardService(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    @Override
    public void open() throws CardServiceException {
        if (isOpen()) {
            return;
        }
        try {
            isoDep.connect();
            state = SESSION_STARTED_STATE;
        } catch (IOException e) {
            throw new CardServiceException("Could not connect to the chip", e);
        }
    }

    @Override
    public boolean isOpen() {
        state = isoDep.isConnected() ? SESSION_STARTED_STATE : SESSION_STOPPED_STATE;
        return state == SESSION_STARTED_STATE;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
        byte[] response;
        try {
            response = isoDep.transceive(command.getBytes());
        } catch (IOException e) {
            throw new CardServiceException("Could not send the command to the chip", e);
        }
        if (response == null || response.length < 2) {
            throw new CardServiceException("The chip gave no status word");
        }
        ResponseAPDU responseApdu = new ResponseAPDU(response);
        notifyExchangedAPDU(new APDUEvent(this, "ISODep", ++apduCount, command, responseApdu));
        return responseApdu;
    }

    @Override
    public byte[] getATR() {
        byte[] historicalBytes = isoDep.getHistoricalBytes();
        return historicalBytes != null ? historicalBytes : isoDep.getHiLayerResponse();
    }

    @Override
    public boolean isExtendedAPDULengthSupported() {
        return isoDep.isExtendedLengthApduSupported();
    }

    @Override
    public void close() {
        try {
            isoDep.close();
        } catch (IOException e) {
            // the tag is gone already
        }
        state = SESSION_STOPPED_STATE;
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof TagLostException) {
                return true;
            }
        }
        return false;
    }
}
