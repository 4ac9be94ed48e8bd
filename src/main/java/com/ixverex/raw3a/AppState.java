/*
 * Keeps one int value in a single process-wide instance.
 */
package com.ixverex.raw3a;

public class AppState {

    public static AppState instance = new AppState();

    public static AppState getInstance() {
        return instance;
    }

    public int value;

}
