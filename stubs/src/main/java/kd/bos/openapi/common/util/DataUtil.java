/*
 * Stand-in for the host platform: conversion helpers, the same conversions as
 * kd.bos.isc.util.dt.D (s: trimmed text, null when blank; i / l: int / long, 0 for null or blank),
 * and toString, an exception's stack trace.
 */
package kd.bos.openapi.common.util;

import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.StringUtil;

public class DataUtil {

    public static String s(Object value) {
        return D.s(value);
    }

    public static int i(Object value) {
        return D.i(value);
    }

    public static long l(Object value) {
        return D.l(value);
    }

    public static String toString(Throwable t) {
        return StringUtil.toString(t);
    }
}
