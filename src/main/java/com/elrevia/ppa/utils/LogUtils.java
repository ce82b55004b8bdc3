/*
 * Both logging methods have empty bodies, so calls to them record nothing.
 */
package com.elrevia.ppa.utils;

public class LogUtils {
    
    public static void logInfo(String tag, String msg){
    }
    
    public static void logError(String tag, String msg){
    }
}
