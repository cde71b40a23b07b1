/*
 * Reads the app's fonts asset folder through the application context, either returning every entry
 * or checking for one name.
 */
package app.chat;

import java.io.IOException;
import java.util.Arrays;

import xyz.garvira.vxm.utils.MyApp;

public abstract class FontUtils {
    /** The font files under assets/fonts; none when they can't be listed. */
    public static String[] getFonts() {
        try {
            return MyApp.context().getAssets().list("fonts");
        } catch (IOException e) {
            return new String[0];
        }
    }

    /**
     * Lists the folder again on each call and matches the exact entry name, extension included; a
     * listing failure is printed and yields false.
     */
    public static boolean hasFontAsset(String str){
        try{
            String[] fontFiles = MyApp.context().getResources().getAssets().list("fonts");
            return Arrays.asList(fontFiles).contains(str);
        }catch(IOException e){
            e.printStackTrace();
        }
        return false;
    }
}
