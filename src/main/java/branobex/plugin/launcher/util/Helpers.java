package branobex.plugin.launcher.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static text helpers. Holds the plugin name and the whitespace-stripping camel-case conversion.
 */
public class Helpers {

    public static final String PLUGIN_NAME = "LauncherPlugin";

    // pattern to find spaces followed by the next non-space character
    private static final Pattern pattern = Pattern.compile("(\\s+)([^\\s]{0,1})", Pattern.MULTILINE);


    /***
     * This will convert a string to camelcase and remove spaces
     * @param text - text to convert
     * @return converted string
     */
    public static String convertToCamelCaseAndRemoveSpaces(final String text) {
        
        StringBuffer sb = new StringBuffer();

        // To remove spaces, find each instance of a space given by (\s+) followed by the character
        // in question (group 2).
        // Two groups are identified and the white space group is omitted from re-inserting into
        // the resulting string
        Matcher matcher =pattern.matcher(text);
        // Each run of whitespace and the one character after it become that character upper-cased.
        // "launch my app" gives "launchMyApp", and the first word keeps its case.
        while (matcher.find()) {
            // uppercase second group
            matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(2)).toUpperCase());
        }
        // Copies the text after the last match. Trailing whitespace matches with an empty group 2,
        // so it is dropped.
        matcher.appendTail(sb);
        return sb.toString();
    }

      
}
