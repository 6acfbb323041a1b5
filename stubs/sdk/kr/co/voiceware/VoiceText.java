// Stand-in for the VoiceText speech engine (a native library with a licence check), which can't
// be had here. Loading a voice always fails its licence check, so no voice is ever loaded and
// the app reads aloud only with the system's text-to-speech.
package kr.co.voiceware;

/** The calls shared by every voice of the engine. */
public class VoiceText {

    /** The engine handle passed to TextToBuffer. */
    public static int O = 0;

    /** Loads a voice database with a licence; refused (-1) here, as no licence is valid. */
    public static int LOADTTS(String dbPath, byte[] licence) {
        return -1;
    }

    public static void UNLOADTTS() {
    }

    /** Loads a user dictionary into a slot: 1 when loaded; never here, as no voice is loaded. */
    public static int LOADUserDict(int slot, String path) {
        return 0;
    }

    public static int UNLOADUserDict(int slot) {
        return 0;
    }

    public static void SetCommaPause(int millis) {
    }

    public static void SetPitchSpeedVolumePause(int pitch, int speed, int volume, int pause) {
    }

    /** The next chunk of speech as PCM; none, as no voice is loaded. */
    public static byte[] TextToBuffer(int handle, String text, int mode, int a, int b, int c, int d, int e, int f) {
        return null;
    }

    /** The state of the last TextToBuffer: an error (-1), as no voice is loaded. */
    public static int TextToBufferRTN() {
        return -1;
    }
}
