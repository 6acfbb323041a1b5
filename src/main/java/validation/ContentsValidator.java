package validation;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Checks that a downloaded start-up file came whole: a well-formed XML document.
 */
public final class ContentsValidator {
    private static final ContentsValidator INSTANCE = new ContentsValidator();

    public static ContentsValidator getInstance() {
        return INSTANCE;
    }

    public boolean isValid(String path) {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
