package com.siemens.notifier.connectivity;

/**
 * A single process-wide boolean that starts as false; the private constructor forces access
 * through getInstance.
 */
public class StateHolder {

    private static StateHolder instance;
    private boolean flag;

    private StateHolder() {
    }

    public static StateHolder getInstance() {
        if (instance == null) {
            instance = new StateHolder();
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
