/*
 * Wraps android.util.Log with a fixed tag built from the SDK version and drops any message below
 * lowestLevel. Each one-argument method calls the two-argument form with a null Throwable. The
 * default level is INFO, so debug and verbose messages are dropped unless the fields are changed.
 */
package ru.prinotix.ads;

import android.util.Log;

public class AdsLog {

    static String tag;

    static boolean logEnabled;
    static int lowestLevel;


    static {
        logEnabled = true;
        // The tag is built when the class loads, which calls AdsManager.getInstance().
        tag = "PrinoTix-SDK-"+AdsManager.getInstance().getVersion();
        lowestLevel = Log.INFO;
    }

    /**
     * Splits text into 1000-character chunks, each logged through v between separator lines, so
     * 2500 characters become pieces of 1000, 1000 and 500. Each piece still passes v's own level
     * check.
     */
    public static void logLongText(String text){
        if(logEnabled && lowestLevel >= Log.VERBOSE){
            v("=========");
            int maxLogSize = 1000;
            while(text.length()>0){
                if(text.length()>maxLogSize){
                    String temp = text.substring(0, maxLogSize);
                    text = text.substring(maxLogSize, text.length());
                    v(temp);
                }else{
                    v(text);
                    text = "";
                }
            }
            v("=========");
        }
    }

    public static void d(String msg){
        d(msg, null);
    }

    public static void e(String msg){
        e(msg, null);
    }

    public static void i(String msg){
        i(msg, null);
    }

    public static void w(String msg){
        w(msg, null);
    }

    public static void v(String msg){
        v(msg, null);
    }

    public static void d(String msg, Throwable t){
        if(logEnabled && lowestLevel <= Log.DEBUG)
            Log.d(tag, msg, t);
    }

    public static void e(String msg, Throwable t){
        if(logEnabled && lowestLevel <= Log.ERROR)
            Log.e(tag, msg, t);
    }

    public static void i(String msg, Throwable t){
        if(logEnabled && lowestLevel <= Log.INFO)
            Log.i(tag, msg, t);
    }

    public static void w(String msg, Throwable t){
        if(logEnabled && lowestLevel <= Log.WARN)
            Log.w(tag, msg, t);
    }

    public static void v(String msg, Throwable t){
        if(logEnabled && lowestLevel <= Log.VERBOSE)
            Log.v(tag, msg, t);
    }
}
