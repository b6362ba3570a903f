package com.siemens.notifier.connectivity;

/**
 * Process-wide holder of one level and six flags, which start at 0 and false and live only in
 * memory.
 */
public class SettingsState {

    private int level;
    private boolean flagOne, flagTwo, flagThree, flagFour,flagFive,flagSix;
    private static SettingsState instance;

    private SettingsState(){
    }

    /**
     * Created on first use; every caller shares the same values.
     */
    public static SettingsState getInstance(){
        if(instance==null){
            instance=new SettingsState();
        }
        return  instance;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setFlagOne(boolean flagOne) {
        this.flagOne = flagOne;
    }

    public boolean isFlagOne() {
        return flagOne;
    }

    public void setFlagTwo(boolean flagTwo) {
        this.flagTwo = flagTwo;
    }

    public boolean isFlagTwo() {
        return flagTwo;
    }

    public void setFlagThree(boolean flagThree) {
        this.flagThree = flagThree;
    }

    public boolean isFlagThree() {
        return flagThree;
    }

    public void setFlagFour(boolean flagFour) {
        this.flagFour = flagFour;
    }

    public boolean isFlagFour() {
        return flagFour;
    }

    public void setFlagFive(boolean flagFive) {
        this.flagFive = flagFive;
    }

    public void setFlagSix(boolean flagSix) {
        this.flagSix = flagSix;
    }

    public boolean isFlagFive() {
        return flagFive;
    }

    public boolean isFlagSix() {
        return flagSix;
    }

    public int getLevel() {
        return level;
    }

}
