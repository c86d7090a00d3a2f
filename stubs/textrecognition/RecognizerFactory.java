// Stand-in for Google's text recognition entry point (outside code).
package textrecognition;

import textoptions.RecognizerOptions;
import textscan.TextScanner;

public final class RecognizerFactory {
    private RecognizerFactory() {
    }

    public static TextScanner create(RecognizerOptions options) {
        return new TextScanner(options.getLanguage());
    }
}
