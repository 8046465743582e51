/*
 * Gates debug output by category, using one static BitSet of enabled category numbers that every
 * instance shares. The static initializer reads a configuration string through a privileged
 * action. parseConfig turns its tokens into category bits, and updateStatus builds the text that
 * toString returns. Each out and exception call checks the category with on(category) and then
 * writes a line to System.out. That line is the category's prefix, the instance prefix, the thread
 * name, and the message, hex dump or exception. If composing or printing fails, the shared set is
 * replaced by an empty one, which silences every category until set is called again.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
    /**
     * Entries 0-19 are keywords and delimiters for parseConfig, entries 20-24 start failure
     * messages, and entries 25-38 are pieces of statusText.
     */
    private static final String[] strings;
    /**
     * Each instance has its own encoder, used only to hex-dump byte arrays in out(int, byte[]).
     */
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    /**
     * Category numbers double as bit indices into enabledCategories. ALL is a wildcard that
     * on(category) honours for every category, and OFF is never printed.
     */
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    /**
     * Upper bound used by isValidCategory, so set and unset accept numbers 1 through 13 and ignore
     * any others.
     */
    public static final int LAST = 13;
    /**
     * Fourteen bits cover indices 0 through 13, one bit for each category number plus the unused
     * index 0.
     */
    private static final int BITSET_SIZE = 14;
    /**
     * Shared by all instances. Several paths replace the whole object instead of clearing bits, so
     * always read it through the field and never cache a reference.
     */
    private static BitSet enabledCategories;
    /**
     * After construction this is never null, because the constructor turns null into an empty
     * string.
     */
    private String prefix;
    private static String configValue;
    /**
     * Indexed directly by category number in out and exception, so a category number must be a
     * valid index into this 14-entry array.
     */
    private static final String[] categoryPrefixes;
    private static String usageText;
    private static String statusText;

    static {
        // Message and keyword table
        String[] names = new String[39];
        // The order of entries matters, because parseConfig, updateStatus and the failure handlers
        // refer to them only by index.
        names[0] = decodeToString(decodeToChars(""));
        names[1] = decodeToString(decodeToChars(""));
        names[2] = decodeToString(decodeToChars(""));
        names[3] = decodeToString(decodeToChars(""));
        names[4] = decodeToString(decodeToChars(""));
        names[5] = decodeToString(decodeToChars(""));
        names[6] = decodeToString(decodeToChars(""));
        names[7] = decodeToString(decodeToChars(""));
        names[8] = decodeToString(decodeToChars(""));
        names[9] = decodeToString(decodeToChars(""));
        names[10] = decodeToString(decodeToChars(""));
        names[11] = decodeToString(decodeToChars(""));
        names[12] = decodeToString(decodeToChars(""));
        names[13] = decodeToString(decodeToChars(""));
        names[14] = decodeToString(decodeToChars(""));
        names[15] = decodeToString(decodeToChars(""));
        names[16] = decodeToString(decodeToChars(""));
        names[17] = decodeToString(decodeToChars(""));
        names[18] = decodeToString(decodeToChars(""));
        names[19] = decodeToString(decodeToChars(""));
        names[20] = decodeToString(decodeToChars(""));
        names[21] = decodeToString(decodeToChars(""));
        names[22] = decodeToString(decodeToChars(""));
        names[23] = decodeToString(decodeToChars(""));
        names[24] = decodeToString(decodeToChars(""));
        names[25] = decodeToString(decodeToChars(""));
        names[26] = decodeToString(decodeToChars(""));
        names[27] = decodeToString(decodeToChars(""));
        names[28] = decodeToString(decodeToChars(""));
        names[29] = decodeToString(decodeToChars(""));
        names[30] = decodeToString(decodeToChars(""));
        names[31] = decodeToString(decodeToChars(""));
        names[32] = decodeToString(decodeToChars(""));
        names[33] = decodeToString(decodeToChars(""));
        names[34] = decodeToString(decodeToChars(""));
        names[35] = decodeToString(decodeToChars(""));
        names[36] = decodeToString(decodeToChars(""));
        names[37] = decodeToString(decodeToChars(""));
        names[38] = decodeToString(decodeToChars(""));
        strings = names;
        // Created before the try block so that the catch handler can still set the KDC bit if
        // reading or parsing the configuration throws.
        enabledCategories = new BitSet(BITSET_SIZE);
        // Per-category line prefixes
        names = new String[14];
        // Index i is the line prefix for category number i.
        names[0] = decodeToString(decodeToChars(""));
        names[1] = decodeToString(decodeToChars(""));
        names[2] = decodeToString(decodeToChars(""));
        names[3] = decodeToString(decodeToChars(""));
        names[4] = decodeToString(decodeToChars(""));
        names[5] = decodeToString(decodeToChars(""));
        names[6] = decodeToString(decodeToChars(""));
        names[7] = decodeToString(decodeToChars(""));
        names[8] = decodeToString(decodeToChars(""));
        names[9] = decodeToString(decodeToChars(""));
        names[10] = decodeToString(decodeToChars(""));
        names[11] = decodeToString(decodeToChars(""));
        names[12] = decodeToString(decodeToChars(""));
        names[13] = decodeToString(decodeToChars(""));
        categoryPrefixes = names;
        // Decoded outside the try block, so usageText is ready before parseConfig runs, since
        // parseConfig may print it and exit.
        String usage = decodeToString(decodeToChars(""));
        try {
            usageText = usage;
            ConfigPropertyAction configAction = new ConfigPropertyAction();
            // doPrivileged runs the action with this class's own permissions rather than its
            // callers', and the action's result is the raw configuration string.
            configValue = AccessController.doPrivileged(configAction);
            // Parsing must come before updateStatus, because the status text is derived from the
            // bits that parsing sets.
            Krb5Debug.parseConfig();
            Krb5Debug.updateStatus();
        } catch (Exception ex) {
            PrintStream output = System.err;
            String message = decodeToString(decodeToChars(""));
            output.println(message + ex.toString());
            // If loading fails, logging falls back to the KDC category alone, the same default
            // parseConfig uses when no keyword matches.
            enabledCategories.set(KDC);
            configValue = null;
        }
    }

    public Krb5Debug() {
        this(null);
    }

    /**
     * Null becomes an empty string, so the branches in out and exception that test this.prefix !=
     * null take the prefix path for every instance.
     */
    public Krb5Debug(String prefix) {
        if (prefix != null) {
            this.prefix = prefix;
        } else {
            this.prefix = "";
        }
    }

    public void out(int category, String message) {
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        try {
            String line;
            // ALL and OFF are control values rather than output categories, so messages tagged
            // with them are dropped before any lookup.
            if (category == ALL || category == OFF) {
                return;
            }
            // A category number above 13 simply tests false here. A negative one makes BitSet.get
            // throw, and the catch handler then turns all logging off.
            if (!Krb5Debug.on(category)) {
                return;
            }
            if (this.prefix != null) {
                StringBuilder builder = new StringBuilder().append(categoryPrefixes[category]);
                builder = builder.append(this.prefix);
                builder = builder.append(" ");
                // The thread name is left out only when the prefix already contains it past
                // position 0. With prefix "[worker-1]" and thread "worker-1", indexOf is 1, so the
                // name is dropped. With prefix "worker-1 x", indexOf is 0, so the name still
                // appears.
                if (this.prefix.indexOf(threadName) > 0) {
                    threadName = "";
                }
                builder = builder.append(threadName);
                builder = builder.append(" ");
                builder = builder.append(message);
                line = builder.toString();
            } else {
                StringBuilder builder = new StringBuilder().append(categoryPrefixes[category]);
                builder = builder.append(" ");
                if (this.prefix.indexOf(threadName) > 0) {
                    threadName = "";
                }
                builder = builder.append(threadName);
                builder = builder.append(" ");
                builder = builder.append(message);
                line = builder.toString();
            }
            // The flush after each line keeps debug output in step with other writes to the same
            // stream.
            System.out.println(line);
            System.out.flush();
        } catch (Exception exception) {
            PrintStream printStream = System.out;
            printStream.println(strings[20] + exception.toString());
            // Replacing the set with an empty one makes on() and on(category) return false, and
            // updateStatus then rewrites statusText to match.
            enabledCategories = new BitSet(BITSET_SIZE);
            Krb5Debug.updateStatus();
        }
    }

    /**
     * Same gating and line layout as the String overload, but the body is a hex dump of the array.
     */
    public void out(int category, byte[] data) {
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        try {
            String line;
            if (category == ALL || category == OFF) {
                return;
            }
            if (!Krb5Debug.on(category)) {
                return;
            }
            // With null data the line holds no thread name and no dump, only the category prefix,
            // the instance prefix and a fixed message.
            if (data == null) {
                if (this.prefix == null) {
                    line = categoryPrefixes[category] + strings[21];
                } else {
                    line = categoryPrefixes[category] + this.prefix + strings[22];
                }
            } else {
                // The dump can span several lines. It follows the head, thread name and a space,
                // so only its first line carries the prefix.
                String dump = this.hexEncoder.encodeBuffer(data);
                if (this.prefix != null) {
                    String head = categoryPrefixes[category] + this.prefix + " ";
                    if (this.prefix.indexOf(threadName) > 0) {
                        threadName = "";
                    }
                    line = head + threadName + " " + dump;
                } else {
                    String head = categoryPrefixes[category] + " ";
                    if (this.prefix.indexOf(threadName) > 0) {
                        threadName = "";
                    }
                    line = head + threadName + " " + dump;
                }
            }
            System.out.println(line);
            System.out.flush();
        } catch (Throwable throwable) {
            // Any Throwable, including errors, disables logging here, and unlike the other
            // handlers nothing is printed.
            enabledCategories = new BitSet(BITSET_SIZE);
            Krb5Debug.updateStatus();
        }
    }

    void logBytes(int category, byte[] data, String label) {
        this.out(category, data);
    }

    /**
     * Bit OFF (2) and the unused bit 0 are left out, so a set holding only the OFF bit, as
     * parseConfig leaves it for a null configuration, counts as logging off.
     */
    public static boolean on() {
        return enabledCategories.get(ALL) || Krb5Debug.enabledCategories.get(KDC) || Krb5Debug.enabledCategories.get(CCACHE) || Krb5Debug.enabledCategories.get(CONFIG) || Krb5Debug.enabledCategories.get(EXCEPTION) || Krb5Debug.enabledCategories.get(CRYPTO) || Krb5Debug.enabledCategories.get(AS) || Krb5Debug.enabledCategories.get(TGS) || Krb5Debug.enabledCategories.get(KTAB) || Krb5Debug.enabledCategories.get(RCACHE) || Krb5Debug.enabledCategories.get(UTIL) || Krb5Debug.enabledCategories.get(TOOL);
    }

    /**
     * True when the category's own bit or the ALL bit is set. For example, with only ALL set,
     * on(KTAB) is true.
     */
    public static boolean on(int category) {
        return enabledCategories.get(category) || Krb5Debug.enabledCategories.get(ALL);
    }

    /**
     * OFF empties the whole set instead of setting bit 2. Setting ALL turns on every category
     * through the wildcard test in on(category).
     */
    public synchronized void set(int category) {
        if (category == OFF) {
            enabledCategories = new BitSet(BITSET_SIZE);
        } else if (this.isValidCategory(category)) {
            enabledCategories.set(category);
        }
    }

    private boolean isValidCategory(int category) {
        return category >= ALL && category <= LAST;
    }

    /**
     * Unsetting ALL clears every bit, not only the wildcard. Unsetting OFF does nothing, and other
     * valid categories clear just their own bit.
     */
    public void unset(int category) {
        if (category == OFF) {
            return;
        }
        if (category == ALL) {
            enabledCategories = new BitSet(BITSET_SIZE);
        } else if (this.isValidCategory(category)) {
            enabledCategories.clear(category);
        }
    }

    @Override
    public String toString() {
        // Returns the text last built by updateStatus. Neither set nor unset rebuilds it.
        return statusText;
    }

    /**
     * Builds statusText in one of three forms: a single wildcard text when ALL is set, a single
     * off text when on() is false, or the header followed by one piece for each enabled category.
     */
    private static synchronized void updateStatus() {
        String header = strings[28];
        if (enabledCategories.get(ALL)) {
            statusText = header + strings[37];
        } else if (!Krb5Debug.on()) {
            statusText = header + strings[25];
        } else {
            // Pieces are appended in this fixed order, KDC, CONFIG, EXCEPTION, CCACHE, AS, TGS,
            // CRYPTO, KTAB, RCACHE, UTIL, TOOL, which differs from the numeric order of the
            // categories.
            StringBuffer buffer = new StringBuffer(header);
            if (enabledCategories.get(KDC)) {
                buffer.append(strings[29]);
            }
            if (enabledCategories.get(CONFIG)) {
                buffer.append(strings[26]);
            }
            if (enabledCategories.get(EXCEPTION)) {
                buffer.append(strings[33]);
            }
            if (enabledCategories.get(CCACHE)) {
                buffer.append(strings[38]);
            }
            if (enabledCategories.get(AS)) {
                buffer.append(strings[35]);
            }
            if (enabledCategories.get(TGS)) {
                buffer.append(strings[30]);
            }
            if (enabledCategories.get(CRYPTO)) {
                buffer.append(strings[31]);
            }
            if (enabledCategories.get(KTAB)) {
                buffer.append(strings[32]);
            }
            if (enabledCategories.get(RCACHE)) {
                buffer.append(strings[36]);
            }
            if (enabledCategories.get(UTIL)) {
                buffer.append(strings[34]);
            }
            if (enabledCategories.get(TOOL)) {
                buffer.append(strings[27]);
            }
            // A trailing space left by the last piece is replaced by a closing bracket, which ends
            // the list.
            int last = buffer.length() - 1;
            if (buffer.charAt(last) == ' ') {
                buffer.setCharAt(last, ']');
            } else {
                buffer.append("");
            }
            statusText = buffer.toString();
        }
    }

    /**
     * Prints only the exception's toString, with no category or instance prefix. A null exception
     * prints nothing.
     */
    public void out(int category, Exception exception) {
        try {
            if (exception == null) {
                return;
            }
            // The EXCEPTION category prints even when its bit is clear. Any other category needs
            // its own bit or ALL.
            if (category != EXCEPTION && !Krb5Debug.on(category)) {
                return;
            }
            System.out.println(exception.toString());
            System.out.flush();
        } catch (Exception failure) {
            PrintStream printStream = System.out;
            printStream.println(strings[24] + failure.toString());
            enabledCategories = new BitSet(BITSET_SIZE);
            Krb5Debug.updateStatus();
        }
    }

    /**
     * Writes a header line to System.out, then the stack trace. printStackTrace writes to
     * System.err, so the two can interleave with other output.
     */
    public void exception(int category, Exception exception) {
        try {
            String header;
            if (exception == null) {
                return;
            }
            if (category != EXCEPTION && !Krb5Debug.on(category)) {
                return;
            }
            if (this.prefix != null) {
                header = categoryPrefixes[category] + this.prefix;
            } else {
                header = categoryPrefixes[category];
            }
            System.out.println(header);
            // Only System.out is flushed afterwards, because the stack trace goes to the standard
            // error stream.
            exception.printStackTrace();
            System.out.flush();
        } catch (Exception failure) {
            PrintStream printStream = System.out;
            printStream.println(strings[23] + failure.toString());
            enabledCategories = new BitSet(BITSET_SIZE);
            Krb5Debug.updateStatus();
        }
    }

    /**
     * Adds bits to the existing set rather than replacing it, except for the keyword that clears
     * everything. It runs once, from the static initializer.
     */
    private static void parseConfig() {
        // A null configuration sets only the OFF bit, which on() ignores, so nothing prints and
        // the KDC default below is skipped.
        if (configValue == null) {
            enabledCategories.set(OFF);
            return;
        }
        // The delimiter characters come from strings[10], and each token is matched
        // case-insensitively against the keyword entries.
        StringTokenizer tokenizer = new StringTokenizer(configValue, strings[10]);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // This keyword empties the set and returns at once, skipping the KDC default, so
            // logging ends up off even if earlier tokens enabled categories.
            if (token.equalsIgnoreCase(strings[18])) {
                enabledCategories = new BitSet(BITSET_SIZE);
                return;
            }
            // The wildcard keyword stops the scan, so later tokens are never examined, including
            // the usage keywords.
            if (token.equalsIgnoreCase(strings[8])) {
                enabledCategories.set(ALL);
                break;
            }
            if (token.equalsIgnoreCase(strings[6])) {
                enabledCategories.set(KDC);
                continue;
            }
            if (token.equalsIgnoreCase(strings[11])) {
                enabledCategories.set(CCACHE);
                continue;
            }
            if (token.equalsIgnoreCase(strings[4])) {
                enabledCategories.set(AS);
                continue;
            }
            if (token.equalsIgnoreCase(strings[9])) {
                enabledCategories.set(TGS);
                continue;
            }
            if (token.equalsIgnoreCase(strings[14])) {
                enabledCategories.set(CRYPTO);
                continue;
            }
            // Some categories accept two keywords: CONFIG here, EXCEPTION and TOOL below.
            if (token.equalsIgnoreCase(strings[12]) || token.equalsIgnoreCase(strings[19])) {
                enabledCategories.set(CONFIG);
                continue;
            }
            if (token.equalsIgnoreCase(strings[0])) {
                enabledCategories.set(KTAB);
                continue;
            }
            if (token.equalsIgnoreCase(strings[16]) || token.equalsIgnoreCase(strings[15])) {
                enabledCategories.set(EXCEPTION);
                continue;
            }
            if (token.equalsIgnoreCase(strings[7])) {
                enabledCategories.set(RCACHE);
                continue;
            }
            if (token.equalsIgnoreCase(strings[1])) {
                enabledCategories.set(UTIL);
                continue;
            }
            if (token.equalsIgnoreCase(strings[2]) || token.equalsIgnoreCase(strings[3])) {
                enabledCategories.set(TOOL);
                continue;
            }
            // The usage keywords print usageText and end the JVM with status 0. System.exit does
            // not return normally, so the continue is never reached.
            if (token.equalsIgnoreCase(strings[17]) || token.equalsIgnoreCase(strings[13]) || token.equalsIgnoreCase("") || token.equalsIgnoreCase(strings[5])) {
                PrintStream printStream = System.out;
                printStream.println(usageText);
                System.out.flush();
                System.exit(0);
                continue;
            }
        }
        // If no token matched, for example a value made only of unrecognised words, KDC is enabled
        // as the default.
        if (enabledCategories.isEmpty()) {
            enabledCategories.set(KDC);
        }
    }

    // First decoding step: a single-character input has its character flipped with 0x39
    private static char[] decodeToChars(String encoded) {
        char[] chars = encoded.toCharArray();
        int length;
        do {
            length = chars.length;
            // Input of length zero, or of two or more characters, comes back unchanged. Only a
            // single-character input reaches the flip below, after the loop body runs once.
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x39;
        return chars;
    }

    // Second decoding step: XOR every character with a key cycling over five values
    private static String decodeToString(char[] chars) {
        // Decodes in place, changing the caller's array.
        int length = chars.length;
        int position = 0;
        while (position < length) {
            int key;
            // The key depends only on the position modulo 5. For example, position 7 gives 7 % 5 =
            // 2 and key 23, and position 10 gives key 28 again.
            switch (position % 5) {
                case 0: {
                    key = 28;
                    break;
                }
                case 1: {
                    key = 125;
                    break;
                }
                case 2: {
                    key = 23;
                    break;
                }
                case 3: {
                    key = 4;
                    break;
                }
                default: {
                    key = 57;
                }
            }
            chars[position] = (char) (chars[position] ^ key);
            ++position;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
