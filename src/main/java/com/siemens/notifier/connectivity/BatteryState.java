/*
 * Shared record of the battery level and charge flags. Writers set each value through its own
 * setter, and readers get back whatever was last written from the same lazily created instance.
 * The setters are independent of each other, so nothing keeps the flags consistent with one
 * another or with the level. A reader can therefore see any combination of them.
 */
package com.siemens.notifier.connectivity;

/**
 * Process-wide holder of the battery level and six charge flags, which start at 0 and false and
 * live only in memory.
 */
public class BatteryState {

    /**
     * Stored exactly as given, with no range check, so negative values or values above 100 are
     * kept unchanged.
     */
    private int level;
    /**
     * The six flags are not tied together; for example, charging and full can both be true if
     * callers set them so.
     */
    private boolean low, critical, charging, chargingCritical,chargingBelowFull,full;
    private static BatteryState instance;

    private BatteryState(){
    }

    /**
     * Created on first use; every caller shares the same values.
     */
    public static BatteryState getInstance(){
        // The instance is created on the first call without a Context, so any caller can reach the
        // shared values at any time.
        if(instance==null){
            instance=new BatteryState();
        }
        return  instance;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLow(boolean low) {
        this.low = low;
    }

    public boolean isLow() {
        return low;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setChargingCritical(boolean chargingCritical) {
        this.chargingCritical = chargingCritical;
    }

    public boolean isChargingCritical() {
        return chargingCritical;
    }

    public void setChargingBelowFull(boolean chargingBelowFull) {
        this.chargingBelowFull = chargingBelowFull;
    }

    public void setFull(boolean full) {
        this.full = full;
    }

    public boolean isChargingBelowFull() {
        return chargingBelowFull;
    }

    public boolean isFull() {
        return full;
    }

    public int getLevel() {
        return level;
    }

}
