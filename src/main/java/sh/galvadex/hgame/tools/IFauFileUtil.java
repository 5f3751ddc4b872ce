/*
 * Provides a no-op static fauUploadFile, which FauFileUtil hides with a real upload.
 */
package sh.galvadex.hgame.tools;

public class IFauFileUtil {
    static public void fauUploadFile(String filePath, long exp){}
}
