/*
 * Holds placeholder tokens such as {KSITE}, each wrapped by Pattern.quote so it works as a regex
 * that matches the braces literally.
 */
package krux.pixel;

import java.util.regex.Pattern;

/**
 * Krux URL macro constants
 */
@SuppressWarnings("RegExpRedundantEscape")
public final class UrlMacros {
    public static final String siteMacro = Pattern.quote("{KSITE}");
    public static final String pixelMacro = Pattern.quote("{KPIXEL}");
    public static final String pubIdMacro = Pattern.quote("{KPUB_ID}");
    public static final String eventMacro = Pattern.quote("{KEVENT}");
    public static final String adIdMacro = Pattern.quote("{KADID}");
    public static final String transactionMacro = Pattern.quote("{KTRANSACTION}");
}
