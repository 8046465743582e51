package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
    private static final String[] strings;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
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
    public static final int LAST = 13;
    private static final int BITSET_SIZE = 14;
    private static BitSet enabledCategories;
    private String prefix;
    private static String configValue;
    private static final String[] categoryPrefixes;
    private static String usageText;
    private static String statusText;

    static {
        // Message and keyword table
        String[] names = new String[39];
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
        enabledCategories = new BitSet(14);
        // Per-category line prefixes
        names = new String[14];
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
        String usage = decodeToString(decodeToChars(""));
        try {
            usageText = usage;
            ConfigPropertyAction configAction = new ConfigPropertyAction();
            configValue = (String) AccessController.doPrivileged(configAction);
            Krb5Debug.parseConfig();
            Krb5Debug.updateStatus();
        } catch (Exception ex) {
            PrintStream output = System.err;
            String message = decodeToString(decodeToChars(""));
            output.println(message + ex.toString());
            enabledCategories.set(9);
            configValue = null;
        }
    }

    public Krb5Debug() {
        this(null);
    }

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
            if (category == 1 || category == 2) {
                return;
            }
            if (!Krb5Debug.on(category)) {
                return;
            }
            if (this.prefix != null) {
                StringBuilder builder = new StringBuilder().append(categoryPrefixes[category]);
                builder = builder.append(this.prefix);
                builder = builder.append(" ");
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
            System.out.println(line);
            System.out.flush();
        } catch (Exception exception) {
            PrintStream printStream = System.out;
            printStream.println(strings[20] + exception.toString());
            enabledCategories = new BitSet(14);
            Krb5Debug.updateStatus();
        }
    }

    public void out(int category, byte[] data) {
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        try {
            String line;
            if (category == 1 || category == 2) {
                return;
            }
            if (!Krb5Debug.on(category)) {
                return;
            }
            if (data == null) {
                if (this.prefix == null) {
                    line = categoryPrefixes[category] + strings[21];
                } else {
                    line = categoryPrefixes[category] + this.prefix + strings[22];
                }
            } else {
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
            enabledCategories = new BitSet(14);
            Krb5Debug.updateStatus();
        }
    }

    void logBytes(int category, byte[] data, String label) {
        this.out(category, data);
    }

    public static boolean on() {
        return enabledCategories.get(1) || Krb5Debug.enabledCategories.get(9) || Krb5Debug.enabledCategories.get(3) || Krb5Debug.enabledCategories.get(5) || Krb5Debug.enabledCategories.get(6) || Krb5Debug.enabledCategories.get(7) || Krb5Debug.enabledCategories.get(4) || Krb5Debug.enabledCategories.get(11) || Krb5Debug.enabledCategories.get(8) || Krb5Debug.enabledCategories.get(10) || Krb5Debug.enabledCategories.get(13) || Krb5Debug.enabledCategories.get(12);
    }

    public static boolean on(int category) {
        return enabledCategories.get(category) || Krb5Debug.enabledCategories.get(1);
    }

    public synchronized void set(int category) {
        if (category == 2) {
            enabledCategories = new BitSet(14);
        } else if (this.isValidCategory(category)) {
            enabledCategories.set(category);
        }
    }

    private boolean isValidCategory(int category) {
        return category >= 1 && category <= 13;
    }

    public void unset(int category) {
        if (category == 2) {
            return;
        }
        if (category == 1) {
            enabledCategories = new BitSet(14);
        } else if (this.isValidCategory(category)) {
            enabledCategories.clear(category);
        }
    }

    @Override
    public String toString() {
        return statusText;
    }

    private static synchronized void updateStatus() {
        String header = strings[28];
        if (enabledCategories.get(1)) {
            statusText = header + strings[37];
        } else if (!Krb5Debug.on()) {
            statusText = header + strings[25];
        } else {
            StringBuffer buffer = new StringBuffer(header);
            if (enabledCategories.get(9)) {
                buffer.append(strings[29]);
            }
            if (enabledCategories.get(5)) {
                buffer.append(strings[26]);
            }
            if (enabledCategories.get(6)) {
                buffer.append(strings[33]);
            }
            if (enabledCategories.get(3)) {
                buffer.append(strings[38]);
            }
            if (enabledCategories.get(4)) {
                buffer.append(strings[35]);
            }
            if (enabledCategories.get(11)) {
                buffer.append(strings[30]);
            }
            if (enabledCategories.get(7)) {
                buffer.append(strings[31]);
            }
            if (enabledCategories.get(8)) {
                buffer.append(strings[32]);
            }
            if (enabledCategories.get(10)) {
                buffer.append(strings[36]);
            }
            if (enabledCategories.get(13)) {
                buffer.append(strings[34]);
            }
            if (enabledCategories.get(12)) {
                buffer.append(strings[27]);
            }
            int last = buffer.length() - 1;
            if (buffer.charAt(last) == ' ') {
                buffer.setCharAt(last, ']');
            } else {
                buffer.append("");
            }
            statusText = buffer.toString();
        }
    }

    public void out(int category, Exception exception) {
        try {
            if (exception == null) {
                return;
            }
            if (category != 6 && !Krb5Debug.on(category)) {
                return;
            }
            System.out.println(exception.toString());
            System.out.flush();
        } catch (Exception failure) {
            PrintStream printStream = System.out;
            printStream.println(strings[24] + failure.toString());
            enabledCategories = new BitSet(14);
            Krb5Debug.updateStatus();
        }
    }

    public void exception(int category, Exception exception) {
        try {
            String header;
            if (exception == null) {
                return;
            }
            if (category != 6 && !Krb5Debug.on(category)) {
                return;
            }
            if (this.prefix != null) {
                header = categoryPrefixes[category] + this.prefix;
            } else {
                header = categoryPrefixes[category];
            }
            System.out.println(header);
            exception.printStackTrace();
            System.out.flush();
        } catch (Exception failure) {
            PrintStream printStream = System.out;
            printStream.println(strings[23] + failure.toString());
            enabledCategories = new BitSet(14);
            Krb5Debug.updateStatus();
        }
    }

    private static void parseConfig() {
        if (configValue == null) {
            enabledCategories.set(2);
            return;
        }
        StringTokenizer tokenizer = new StringTokenizer(configValue, strings[10]);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.equalsIgnoreCase(strings[18])) {
                enabledCategories = new BitSet(14);
                return;
            }
            if (token.equalsIgnoreCase(strings[8])) {
                enabledCategories.set(1);
                break;
            }
            if (token.equalsIgnoreCase(strings[6])) {
                enabledCategories.set(9);
                continue;
            }
            if (token.equalsIgnoreCase(strings[11])) {
                enabledCategories.set(3);
                continue;
            }
            if (token.equalsIgnoreCase(strings[4])) {
                enabledCategories.set(4);
                continue;
            }
            if (token.equalsIgnoreCase(strings[9])) {
                enabledCategories.set(11);
                continue;
            }
            if (token.equalsIgnoreCase(strings[14])) {
                enabledCategories.set(7);
                continue;
            }
            if (token.equalsIgnoreCase(strings[12]) || token.equalsIgnoreCase(strings[19])) {
                enabledCategories.set(5);
                continue;
            }
            if (token.equalsIgnoreCase(strings[0])) {
                enabledCategories.set(8);
                continue;
            }
            if (token.equalsIgnoreCase(strings[16]) || token.equalsIgnoreCase(strings[15])) {
                enabledCategories.set(6);
                continue;
            }
            if (token.equalsIgnoreCase(strings[7])) {
                enabledCategories.set(10);
                continue;
            }
            if (token.equalsIgnoreCase(strings[1])) {
                enabledCategories.set(13);
                continue;
            }
            if (token.equalsIgnoreCase(strings[2]) || token.equalsIgnoreCase(strings[3])) {
                enabledCategories.set(12);
                continue;
            }
            if (token.equalsIgnoreCase(strings[17]) || token.equalsIgnoreCase(strings[13]) || token.equalsIgnoreCase("") || token.equalsIgnoreCase(strings[5])) {
                PrintStream printStream = System.out;
                printStream.println(usageText);
                System.out.flush();
                System.exit(0);
                continue;
            }
        }
        if (enabledCategories.isEmpty()) {
            enabledCategories.set(9);
        }
    }

    // First decoding step: a single-character input has its character flipped with 0x39
    private static char[] decodeToChars(String encoded) {
        char[] chars = encoded.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x39;
        return chars;
    }

    // Second decoding step: XOR every character with a key cycling over five values
    private static String decodeToString(char[] chars) {
        int length = chars.length;
        int position = 0;
        while (position < length) {
            int key;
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
        return new String(chars).intern();
    }
}
