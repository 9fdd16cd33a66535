package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * String table loading and lookup. Loads language.desc properties file
 * and caches key-value pairs for localization.
 */
public final class Strings {

    // Month names
    private static final String[] monthNames = new String[] {
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"
        };

    // Day names
    private static final String[] dayNames = new String[] {
            "Sunday", "Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday"
        };

    // Hash table storing string key-value pairs
    private static Hashtable strings = null;

    /**
     * Loads the string table from language.desc.
     * Initializes the hash table, sets defaults, then overrides with file values.
     */
    public static void load() {
        // Each call builds a fresh table, so values from an earlier load are dropped and the
        // defaults are written again.
        strings = new Hashtable();
        // Defaults go in first so that keys missing from the file still resolve. Keys the file
        // defines replace them, because Hashtable.put overwrites.
        putDefaults();

        // Try to load language file
        byte[] data = Storage.loadResource("/language.desc");
        // A missing resource leaves only the built-in defaults.
        if (data != null) {
            parseFile(data);
        }
    }

    /**
     * Parses a UTF-8 encoded language file into key-value pairs.
     * Splits on newline delimiters and delegates to parseLine for each entry.
     * @param data the raw file bytes
     */
    private static void parseFile(byte[] data) {
        String content = null;
        try {
            content = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is unsupported, the file is ignored and the defaults stay.
            return;
        }

        // Parse line by line
        int lineStart = 0;
        // Lines are split on "\n" only, so a preceding "\r" stays in the value: "a=b\r\n" stores
        // "b\r".
        int lineEnd = content.indexOf("\n");

        while (lineEnd > -1 && lineStart < content.length()) {
            String line = content.substring(lineStart, lineEnd);
            parseLine(line);

            lineStart = lineEnd + "\n".length();
            if (lineStart < content.length()) {
                lineEnd = content.indexOf("\n", lineStart);
            } else {
                break;
            }
        }

        // Handle the last portion after the final newline
        if (lineStart < content.length()) {
            // Covers text after the last newline, or the whole file when it has no newline.
            String lastLine = content.substring(lineStart);
            parseLine(lastLine);
        }
    }

    /**
     * Parses a single key=value line into the strings table.
     * @param line the raw line text from the language file
     */
    private static void parseLine(String line) {
        // Only the first '=' splits the line, so "a=b=c" gives key "a" and value "b=c". Nothing is
        // trimmed, and lines without '=' (including empty ones) are skipped. For a repeated key,
        // the later line wins.
        int equalsPos = line.indexOf("=");
        if (equalsPos > -1) {
            String key = line.substring(0, equalsPos);
            String value = line.substring(equalsPos + "=".length());
            strings.put(key, value);
        }
    }

    /**
     * Populates the string table with hardcoded default English strings.
     */
    private static void putDefaults() {
        strings.put("please_wait", "Please wait...");
        strings.put("loading_video", "Loading video...");
        strings.put("loading_audio", "Loading audio...");
        strings.put("one_moment", "One moment...");
        strings.put("loading", "Loading...");
        strings.put("permissions", "You need to set access permissions for reading and writing user data to \'Always Allow\' or \'Never Ask\' before using this application.");
        strings.put("complete", "Complete");
        strings.put("connecting", "Connecting");
        strings.put("reading", "Reading");
        strings.put("requesting", "Requesting");
        strings.put("error", "Error");
        strings.put("host_not_found", "Host not found.");
        strings.put("connection_error", "Connection has broken or timeout.");
        strings.put("network_error", "Unspecified network error.");
        strings.put("connection_permision_error", "The application has no permission to open the connection.");
        strings.put("incoming_SMS", "Incoming SMS");
        strings.put("file_system_error", "File system error");
        strings.put("unexpected_file_copy_command", "Unexpected file copy command");
        strings.put("invalid_XML_syntax", "Invalid XML syntax");
        strings.put("permissions_text", "You cannot use the application until the correct permissions have been set. To do this, pop up the \"More\" menu for this application, and for \'Read user data\' and \'Write user data\' select \'Never ask\'.");
        strings.put("permissions_title", "File Access");
        strings.put("alert_update_button", "Update");
        strings.put("alert_exit__button", "Exit");
        strings.put("alert_back_button", "Back");
        strings.put("alert_reset_button", "Reset");
        strings.put("alert_update_text", "Would you like to update?");
        strings.put("alert_reset_text", "Update was not successful, would you like to reset to initial settings?");
        strings.put("alert_title_text", "Error");
        strings.put("updating_title", "Recovering");
        strings.put("updating_after_error", "The client is recovering. Please wait!");

        // Month names
        for (int i = 0; i < 12; i++) {
            // Keys run from "month0" (January) to "month11" (December).
            String k = "month" + i;
            strings.put(k, monthNames[i]);
        }

        // Day names
        for (int i = 0; i < 7; i++) {
            // Keys run from "day0" (Sunday) to "day6" (Saturday).
            String k = "day" + i;
            strings.put(k, dayNames[i]);
        }
    }

    /**
     * Retrieves a localized string by key.
     * @param key the string resource key
     * @return the localized string, or empty string if not found
     */
    public static String get(String key) {
        String s = "";
        try {
            // A null key, a call before load(), or a non-String value throws here. The exception
            // is swallowed.
            s = (String)strings.get(key);
        } catch (Exception e) {
        }

        // Unknown keys yield "" rather than null, so callers can draw or concatenate the result
        // directly.
        return (s == null ? "" : s);
    }
}
