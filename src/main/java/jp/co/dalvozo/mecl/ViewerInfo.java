package jp.co.dalvozo.mecl;

/**
 * Asks the engine to refresh its font information after the tables are loaded.
 */
class ViewerInfo {
    private final MeCL meCL;

    ViewerInfo(MeCL meCL) {
        this.meCL = meCL;
    }

    void updateFontInfo() {
        meCL.getFontInfo(new int[16]);
    }
}
