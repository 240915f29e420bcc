/*
 * Holds the server endpoint URLs, each built by appending a path to one base URL that is read from
 * a system property with a built-in default. All fields are static and non-final, and the derived
 * URLs are concatenated once during class initialization. Setting the property after the class has
 * loaded, or reassigning KEYCO_SERVER_URL later, therefore leaves every derived URL unchanged.
 */
package com.obvetia.android.keycofinder.connector;

public class DefaultConstants {

    /**
     * Read once when the class is initialized. The trailing slash is needed because every endpoint
     * below appends a bare path directly to this string.
     */
    public static String KEYCO_SERVER_URL = System.getProperty("keyco.server.url", "https://api.vendor.example/keyco-crowd/iotrestapi/");

    public static String USER_REGISTER_URL_POST = KEYCO_SERVER_URL + "register_keycofinderuser";
    /**
     * A trailing '?' leaves the URL ready for a query string to be appended to it, while entries
     * without it end at the path itself.
     */
    public static String DEVICE_REGISTER_URL_POST = KEYCO_SERVER_URL + "register_keycofinderdevice?";
    public static String DELETE_DEVICE_URL = KEYCO_SERVER_URL + "delete_keycofinderdevice?";
    public static String USER_LOCATION_UPDATE_URL = KEYCO_SERVER_URL + "update_keycofinderlocationinfo?";
    public static String USER_MULTIPLE_LOCATION_UPDATE_URL = KEYCO_SERVER_URL + "update_keycofinderlocationinfo_multiple";
    public static String USER_CROWD_GPS_URL = KEYCO_SERVER_URL + "register_keycofinderlostlocationinfo?";
    public static String USER_MULTIPLE_CROWD_GPS_URL =KEYCO_SERVER_URL + "register_keycofinderlostlocationinfo_multiple";
    public static String DEVICE_CROWD_GPS_ENABLE_DISABLE_URL = KEYCO_SERVER_URL + "update_keycofindernotification?";
    public static String USER_SIGNUP_URL_POST = KEYCO_SERVER_URL + "register_keycofinderuserlogin?";
    public static String USER_SIGNIN_URL_POST = KEYCO_SERVER_URL + "validate_keycofinderuserlogin?";
    public static String USER_LOSTPASSWORD_URL_POST =  KEYCO_SERVER_URL + "register_keycofinderpassword?";
    public static String USER_GET_REGISTERED_DEVICE_URL_GET =  KEYCO_SERVER_URL + "get_keycofinderuserdevicelist?";
    public static String USER_LOSTPASSWORD_UPDATE_URL_PUT = KEYCO_SERVER_URL + "update_keycofinderpassword?";
    public static String USER_UPDATE_SETTING_URL_PUT = KEYCO_SERVER_URL + "update_keycofindersettings";
    public static String DEVICE_SHARE_GENERATE_LINK_POST = KEYCO_SERVER_URL + "generate_keycofindersharelink";
    public static String DEVICE_SHARE_REGISTER_LINK_POST = KEYCO_SERVER_URL + "register_keycofindersharedevice";
    public static String DEVICE_GET_FIRMWARE_INFO = KEYCO_SERVER_URL + "get_keycofinderfirmwareinfo?";
    public static String DEVICE_DOWNLOAD_FIRMWARE_INFO = KEYCO_SERVER_URL + "download_keycofinderfirmware?";
    public static String DEVICE_SHARE_GET_SECONDARY_USER = KEYCO_SERVER_URL + "get_keycofindersecondaryuserlist?";
    public static String DEVICE_SHARE_DELETE_SHARED_DEVICE = KEYCO_SERVER_URL + "delete_keycofindersharedevice?";
    public static String DEVICE_UPDATE_CONNECTION_STATE = KEYCO_SERVER_URL + "update_keycofinderconnectionstate?";
    public static String USER_CROWD_MAPLIST_GET = KEYCO_SERVER_URL + "getkeycofindernotification?";
    public static String USER_RESET_PASSWORD_URL_PUT = KEYCO_SERVER_URL + "reset_keycofinderpassword";
    public static String USER_ACTIVE_INFO_URL_POST = KEYCO_SERVER_URL + "get_keycofinderactiveuserlist";

    //Email server URLs
    public static String KEYCO_EMAIL_SERVER_URL_LIVE= "https://support.vendor.example:9595/iot/api/keyco/send/mail";
    public static String KEYCO_EMAIL_SERVER_URL_DEV = "http://10.118.10.2:8080/iot/api/keyco/send/mail";
    /**
     * Taken from the keyco.mail.url system property when the class loads, falling back to the live
     * constant above when the property is unset.
     */
    public static String KEYCO_EMAIL_SERVER_URL = System.getProperty("keyco.mail.url", KEYCO_EMAIL_SERVER_URL_LIVE);
}
