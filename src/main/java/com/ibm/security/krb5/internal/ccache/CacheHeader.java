package com.ibm.security.krb5.internal.ccache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The header of a version 0x0504 cache file: its fields, by tag.
 */
public class CacheHeader {

    /** The field holding the KDC's time offset: two 32-bit integers, seconds and microseconds. */
    public static final int DELTA_TIME = 1;

    /**
     * Fields are keyed by tag and kept in the order read.
     */
    final Map<Integer, byte[]> fields = new LinkedHashMap<>();
}
