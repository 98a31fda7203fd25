/*
 * Converts loosely typed JSON values to primitives and strings with lenient defaults. null and
 * JSONObject.NULL give 0, false or null, and a string that does not parse falls back to the same
 * default. Any type a method does not handle raises ClassCastException.
 */
package ru.prinotix.ads;

import org.json.JSONObject;

class ParseUtils {
    /**
     * Numbers are narrowed by intValue, so 3.9 gives 3 and 4294967297L gives 1. A string such as
     * "12a" gives 0, and a Boolean throws.
     */
    public static final int objToInt(Object x) {
        int res = 0;
        if (x == null)
            return res;
        if (x.equals(JSONObject.NULL))
            return res;
        if (x instanceof String) {
            String s = (String) x;
            try { res = Integer.parseInt(s); } catch (NumberFormatException ex) { }
        }
        else if (x instanceof Number) {
            Number n = (Number) x;
            res = n.intValue();
        }
        else {
            throw new ClassCastException("Cannot parse int from " + x.getClass().toString());
        }
        return res;
    }

    /**
     * A string counts as true only for true, yes or 1 in any case, so "2" is false. Numbers go
     * through intValue, so 0.5 is false, and Booleans pass through.
     */
    public static final boolean objToBoolean(Object x) {
        boolean res = false;
        if (x == null)
            return res;
        if (x.equals(JSONObject.NULL))
            return res;
        if (x instanceof String) {
            String s = (String) x;
            res = (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("1"));
        }
        else if (x instanceof Number) {
            Number n = (Number) x;
            res = n.intValue() != 0;
        }
        else if (x instanceof Boolean) {
            Boolean b = (Boolean) x;
            res = b.booleanValue();
        }
        else {
            throw new ClassCastException("Cannot parse boolean from " + x.getClass().toString());
        }
        return res;
    }

    /**
     * Like objToInt but keeps 64 bits, so 4294967297L stays intact; a Boolean throws.
     */
    public static final long objToLong(Object x) {
        long res = 0;
        if (x == null)
            return res;
        if (x.equals(JSONObject.NULL))
            return res;
        if (x instanceof String) {
            String s = (String) x;
            try { res = Long.parseLong(s); } catch (NumberFormatException ex) { }
        }
        else if (x instanceof Number) {
            Number n = (Number) x;
            res = n.longValue();
        }
        else {
            throw new ClassCastException("Cannot parse long from " + x.getClass().toString());
        }
        return res;
    }

    public static final double objToDouble(Object x) {
        double res = 0;
        if (x == null)
            return res;
        if (x.equals(JSONObject.NULL))
            return res;
        if (x instanceof String) {
            String s = (String) x;
            try { res = Double.parseDouble(s); } catch (NumberFormatException ex) { }
        }
        else if (x instanceof Number) {
            Number n = (Number) x;
            res = n.doubleValue();
        }
        else {
            throw new ClassCastException("Cannot parse double from " + x.getClass().toString());
        }
        return res;
    }

    /**
     * A number becomes its toString form, so 2.0 gives "2.0"; a Boolean throws.
     */
    public static final String objToStr(Object x) {
        String res = null;
        if (x == null)
            return res;
        if (x.equals(JSONObject.NULL))
            return res;
        if (x instanceof String) {
            String s = (String) x;
            res = s;
        }
        else if (x instanceof Number) {
            Number n = (Number) x;
            res = n.toString();
        }
        else {
            throw new ClassCastException("Cannot parse string from " + x.getClass().toString());
        }
        return res;
    }
}
