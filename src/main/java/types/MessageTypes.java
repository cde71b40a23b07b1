/*
 * Classifies message type codes through a table of sent and received pairs. The sent code comes
 * first in each pair, so lookups by position convert between the two and tell sent codes from
 * received ones.
 */
package types;

/**
 * Message type codes, each sent type with its received twin: text 1/3, image 2/4, video 5/6,
 * audio 9/10, voice 11/12, file 13/14, contact 16/17, location 18/19, sticker 33/34. A group
 * event is 9999.
 */
public abstract class MessageTypes {
    public static final int GROUP_EVENT = 9999;
    private static final int[][] PAIRS = {{1, 3}, {2, 4}, {5, 6}, {9, 10}, {11, 12}, {13, 14}, {16, 17}, {18, 19}, {33, 34}};

    public static boolean isSentType(int type) {
        // Received codes, the group event and unknown codes are not sent types.
        for (int[] pair : PAIRS) if (pair[0] == type) return true;
        return false;
    }

    /** The sent type of a type, itself for a sent type or a group event. */
    public static int toSentType(int type) {
        // Example: received voice 12 gives 11.
        for (int[] pair : PAIRS) if (pair[1] == type) return pair[0];
        return type;
    }

    /** The received twin of a sent type; other types stay. */
    public static int toReceivedType(int type) {
        // Example: 2 gives 4, and 4 stays 4.
        for (int[] pair : PAIRS) if (pair[0] == type) return pair[1];
        return type;
    }

    public static boolean isImage(int type) {
        return type == 2 || type == 4;
    }

    public static boolean isVideo(int type) {
        return type == 5 || type == 6;
    }

    public static boolean isVoice(int type) {
        return type == 11 || type == 12;
    }

    /** Types that carry a file. */
    public static boolean isFileType(int type) {
        // The range 9 to 14 covers audio, voice and file, both sent and received.
        return isImage(type) || isVideo(type) || (type >= 9 && type <= 14) || type == 33 || type == 34;
    }

    /** Sent types whose file is uploaded. */
    public static boolean isUploadType(int type) {
        // For example, sent image 2 qualifies; received image 4 and text 1 do not.
        return isSentType(type) && isFileType(type);
    }

    /** Only sent messages show a delivery state. */
    public static boolean hasNoStatIcon(int type) {
        return !isSentType(type);
    }
}
