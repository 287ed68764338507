/*
 * Holds four parallel arrays of ten entries each, and pick reads one entry by index. A caller
 * finds a permission's index in PERMISSION_NAMES and uses that index for its label, description
 * and key. Adding or reordering a permission means changing all four arrays at the same position,
 * since nothing checks that they agree.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;

/**
 * The dangerous permissions the virus detail screen looks for among an app's requested ones.
 * The four tables are kept in step: the same index names the permission, its label, its
 * description and its key.
 */
public class PermissionManagerActivity {

    /**
     * Full Android permission strings, as they appear among an app's requested permissions, at
     * indexes 0 to 9.
     */
    public static final String[] PERMISSION_NAMES = {
            "android.permission.READ_CONTACTS",
            "android.permission.READ_SMS",
            "android.permission.SEND_SMS",
            "android.permission.CALL_PHONE",
            "android.permission.READ_CALL_LOG",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO",
            "android.permission.READ_PHONE_STATE",
            "android.permission.READ_CALENDAR",
    };

    /**
     * String resource ids, held as Integer rather than int so the array fits pick's generic T[]
     * parameter.
     */
    public static final Integer[] LABEL_IDS = {
            R.string.permission_read_contacts,
            R.string.permission_read_sms,
            R.string.permission_send_sms,
            R.string.permission_call_phone,
            R.string.permission_read_call_log,
            R.string.permission_location,
            R.string.permission_camera,
            R.string.permission_record_audio,
            R.string.permission_read_phone_state,
            R.string.permission_read_calendar,
    };

    /**
     * One description resource per permission, in the same order as the names.
     */
    public static final Integer[] DESCRIPTION_IDS = {
            R.string.permission_read_contacts_desc,
            R.string.permission_read_sms_desc,
            R.string.permission_send_sms_desc,
            R.string.permission_call_phone_desc,
            R.string.permission_read_call_log_desc,
            R.string.permission_location_desc,
            R.string.permission_camera_desc,
            R.string.permission_record_audio_desc,
            R.string.permission_read_phone_state_desc,
            R.string.permission_read_calendar_desc,
    };

    /**
     * Short plain keys at the same indexes; for example, index 5 pairs ACCESS_FINE_LOCATION with
     * "location".
     */
    public static final String[] PERMISSION_KEYS = {
            "read_contacts",
            "read_sms",
            "send_sms",
            "call_phone",
            "read_call_log",
            "location",
            "camera",
            "record_audio",
            "read_phone_state",
            "read_calendar",
    };

    /**
     * The entry at index i of one of the tables above.
     */
    public static <T> T pick(T[] table, int i) {
        // An index outside 0 to 9 throws ArrayIndexOutOfBoundsException; there is no bounds check
        // here.
        return table[i];
    }
}
