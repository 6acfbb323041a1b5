/*
 * Checked exception for an unsupported version. Its four constructors pass message and cause
 * straight to Exception's matching constructors and add no state.
 */
package jp.co.dalvozo.mecl;

/**
 * 対応していないバージョンを表す例外クラス。
 */
public class UnsupportedVersionException extends Exception {

    public UnsupportedVersionException() {
        super();
    }

    public UnsupportedVersionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UnsupportedVersionException(String detailMessage) {
        super(detailMessage);
    }

    public UnsupportedVersionException(Throwable throwable) {
        super(throwable);
    }
}
