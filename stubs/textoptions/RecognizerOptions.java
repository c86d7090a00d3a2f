// Stand-in for Google's text recognizer options (outside code): the script to read, as a Tesseract
// language.
package textoptions;

public class RecognizerOptions {
    /** Latin script. */
    public static final RecognizerOptions DEFAULT = new RecognizerOptions("eng");

    private final String language;

    public RecognizerOptions(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
