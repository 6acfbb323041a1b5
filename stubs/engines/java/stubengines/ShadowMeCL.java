// Stand-in for the native text engine behind jp.co.dalvozo.mecl.MeCL (libmecl), which can't be
// had here. Under Robolectric the class's native methods answer their defaults (0, null, false);
// this shadow gives the few answers the Java code checks: the engine's version, an engine
// pointer, and plain (key 0) files as they are. Shop-id, timed-key and keyed decryption refuse.
// No text is laid out.
package stubengines;

import android.content.res.AssetManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import jp.co.dalvozo.mecl.MeCL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MeCL.class)
public class ShadowMeCL {

    @Implementation
    protected static int nativeGetVersionCode() {
        return 14;
    }

    @Implementation
    protected long nativeInitializeRootPath(String rootPath, AssetManager assetManager, int displaySizeType, int magMode, int flags,
                                            String view, String form, String composition, String paragraphStyle, String characterStyle, String fonts) {
        return 1L;
    }

    /** No shop id is valid here. */
    @Implementation
    protected int nativeCheckShopId(long pointer, String shopId) {
        return -1;
    }

    @Implementation
    protected static String nativeDecodeTimedProductKey(String timedProductKey) {
        return null;
    }

    @Implementation
    protected static byte[] nativeGetEncryptFileBytes(String filepath, int key) {
        if (key != 0) {
            return null;
        }
        try {
            return Files.readAllBytes(Paths.get(filepath));
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static int nativeDecodeFileToFile(String filename, String storageFilename, int key) {
        if (key != 0) {
            return -1;
        }
        try {
            Files.copy(Paths.get(filename), Paths.get(storageFilename), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static String nativeEncodeMCMagazineUID(String uid) {
        return uid;
    }
}
