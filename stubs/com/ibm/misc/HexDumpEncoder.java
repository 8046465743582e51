/*
 * Stand-in for the maker's com.ibm.misc.HexDumpEncoder (outside code, not part of this library):
 * a printable hex dump of a byte array, built on java.util.HexFormat.
 */
package com.ibm.misc;

import java.util.HexFormat;

public class HexDumpEncoder {

    private static final int BYTES_PER_LINE = 16;

    /** Returns the dump without a line separator after the last line. */
    public String encode(byte[] data) {
        String dump = encodeBuffer(data);
        return dump.isEmpty() ? dump : dump.substring(0, dump.length() - 1);
    }

    /** Returns the dump, each line: offset, the bytes in hex, the printable characters. */
    public String encodeBuffer(byte[] data) {
        HexFormat hex = HexFormat.ofDelimiter(" ").withUpperCase();
        StringBuilder out = new StringBuilder();
        for (int start = 0; start < data.length; start += BYTES_PER_LINE) {
            int end = Math.min(start + BYTES_PER_LINE, data.length);
            out.append(String.format("%04X: ", start));
            out.append(String.format("%-47s", hex.formatHex(data, start, end)));
            out.append("  ");
            for (int i = start; i < end; i++) {
                char c = (char) (data[i] & 0xff);
                out.append(c >= 0x20 && c < 0x7f ? c : '.');
            }
            out.append('\n');
        }
        return out.toString();
    }
}
