/*
 * Keeps one access token per thread in a shared static ThreadLocal.
 */
package com.jetbrains.bundle.api;

public class AutoLogin {
    
    public static final ThreadLocal<String> accessToken = new ThreadLocal<>();
}
