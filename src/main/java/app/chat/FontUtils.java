package app.chat;

import java.io.IOException;
import java.util.Arrays;

import xyz.garvira.vxm.utils.MyApp;

public abstract class FontUtils {
    /**
     * True only when the exact file name is listed under assets/fonts. A listing failure returns
     * false.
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
