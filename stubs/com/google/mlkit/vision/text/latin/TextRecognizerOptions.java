// Stand-in for Google's text recognizer options (outside code): the script to read, as a Tesseract
// language.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    /** Latin script. */
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("eng");

    private final String language;

    public TextRecognizerOptions(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
