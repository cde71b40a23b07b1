package app.chat;

public abstract class StringUtils {
    /**
     * Cuts at the last delim, so "a.b.jpg" with "." gives "a.b". When delim is absent the input
     * comes back unchanged.
     */
    public static String trimSuffix(String str, String delim){
        try{
            str = str.substring(0,str.lastIndexOf(delim));
        }catch(Exception ignored){}
        return str;
    }
}
