/*
 * Gives the screen code named constants for two layout ids; the private constructor keeps the
 * class from being instantiated.
 */
package ekyc;

/**
 * Layouts of the PassportNFC screen and its instructions dialog.
 * Each field reads the id that aapt generated in R.
 */
public final class LayoutRes {
    public static final int activityPassportNfc = R.layout.activity_passport_nfc;
    public static final int dialogInstructions = R.layout.dialog_passport_nfc_instructions;

    private LayoutRes() {
    }
}
