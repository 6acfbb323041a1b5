/*
 * Holds one voice's type, language code, engine version, data path and speakers, with Speaker
 * describing one speaker by index, name, data file and gender; every field starts null until
 * callers fill it in.
 */
package download;

import java.util.Arrays;

public class VoiceInfo {
    public String type;
    public Speaker[] speakers;
    public String languageCode;
    public String engineVersion;
    public String dataPath;

    public VoiceInfo() {
        type = null;
        speakers = null;
        languageCode = null;
        engineVersion = null;
        dataPath = null;
    }

    @Override
    public String toString() {
        // Only type and speakers are printed.
        return "{ type=" + type + ", speakers=" + Arrays.toString(speakers) + " }";
    }

    public static class Speaker {
        final int index;
        final String name;
        final String datFile;
        final String gender;

        public Speaker(int index, String dat, String gender, String name) {
            this.index = index;
            this.datFile = dat;
            this.gender = gender;
            this.name = name;
        }

        public boolean isFemale() {
            // Exact, case-sensitive match; any other gender string makes both isFemale() and
            // isMale() false.
            return gender.equals("Female");
        }

        public boolean isMale() {
            return gender.equals("Male");
        }

        @Override
        public String toString() {
            return "{ index=" + index + ", name=" + name + ", dat=" + datFile + ", gender=" + gender + " }";
        }
    }
}
