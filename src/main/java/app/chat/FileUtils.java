/*
 * Creates an empty file at a path, making any missing parent folders first.
 */
package app.chat;

import java.io.File;
import java.io.IOException;

public abstract class FileUtils {

    /** Makes the file, and the folders above it, where they don't exist yet. */
    public static void ensureFile(String path) throws IOException {
        File file = new File(path);
        // The path must have a parent folder, since getParentFile is null for a bare name; mkdirs
        // returns false without error when the folders exist.
        file.getParentFile().mkdirs();
        // createNewFile leaves an existing file untouched and throws IOException when the file
        // can't be made.
        file.createNewFile();
    }
}
