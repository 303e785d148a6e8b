package unnamed;

import android.content.Context;

import java.io.File;

/** Looks at the device's storage. */
public final class Storage {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};

    public final Context context;

    public Storage(Context context) {
        this.context = context;
    }

    /** Whether an su binary lies in one of the usual system paths. */
    public boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
