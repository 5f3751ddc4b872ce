package altenor.obfuscated.files;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** Where the storage package's files live: paths in a catalogue are relative to the app's files folder. */
public class FilePaths {
    private static File root;

    public static void init(Context context) {
        root = context.getFilesDir();
    }

    /** The absolute path of an existing file inside the files folder, else "". */
    public static String resolvePath(String relPath) {
        if (root == null || relPath == null || relPath.isEmpty()) {
            return "";
        }
        try {
            File base = root.getCanonicalFile();
            File file = new File(base, relPath).getCanonicalFile();
            return file.getPath().startsWith(base.getPath() + File.separator) && file.isFile() ? file.getPath() : "";
        } catch (IOException e) {
            return "";
        }
    }
}
