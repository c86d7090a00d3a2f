/*
 * Fields are written only through setters and read by Gson through reflection; Gson writes the
 * Object-typed data by its runtime class and, with default settings, leaves out fields that are
 * still null.
 */
package nfc;

/** The result of an NFC screen as Gson writes it: status, message, code and the chip's data. */
public class NfcResult {

    private String status;
    private String message;
    private String code;
    private Object data;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
