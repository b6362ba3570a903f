package com.siemens.notifier.connectivity;

/**
 * One process-wide boolean that starts as true until setFlag changes it.
 */
public class FlagHolder {

    private static FlagHolder instance;
    private boolean flag = true;

    public static FlagHolder getInstance() {
        if (instance == null) {
            instance = new FlagHolder();
        }
        return instance;
    }
    public void setFlag(boolean flag) {
        this.flag = flag;
    }
    public boolean getFlag() {
        return this.flag;
    }
}
