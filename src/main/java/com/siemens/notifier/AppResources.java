/*
 * Groups resource ids into nested holder classes, so callers read AppResources.Strings or
 * AppResources.AppStringResources constants instead of R. No resource is loaded here: each value
 * is only the int id, and a Context or Resources is still needed to turn it into text.
 */
package com.siemens.notifier;

/**
 * Names the resources that the connection code reads. Each constant is an alias of an R id.
 * The app-class-name strings hold the manifest's Application class name: the code compares them
 * with the running Application's class name to tell the watch and phone behaviour apart.
 */
public final class AppResources {

    /**
     * The private constructor keeps the holder from being instantiated; only its static constants
     * are meant to be read.
     */
    private AppResources() {
    }

    public static final class Strings {
        /**
         * NO_NETWORK points at the wifi_disabled string, so the constant name and the resource
         * name differ.
         */
        public static final int NO_NETWORK = R.string.wifi_disabled;
        public static final int unknown_network = R.string.unknown_network;
        public static final int wifi_strong = R.string.wifi_strong;
        public static final int wifi_medium = R.string.wifi_medium;
        public static final int wifi_weak = R.string.wifi_weak;
        public static final int reconnect_message = R.string.reconnect_message;
    }

    public static final class AppStringResources {
        // The Application class names of the watch and the phone
        public static final int WATCH_APPLICATION_CLASS = R.string.watch_application_class;
        public static final int PHONE_APPLICATION_CLASS = R.string.phone_application_class;

        public static final int ALWAYS = R.string.always;

        public static final int CONNECT_SSID_ERROR = R.string.connect_ssid_error;
        public static final int CONNECTION_ERROR = R.string.connection_error;
        public static final int SUBSCRIBE_ERROR = R.string.subscribe_error;
        public static final int ERROR_CODE_2_MESSAGE = R.string.commission_error_code_2;
        public static final int ERROR_CODE_3_MESSAGE = R.string.commission_error_code_3;
    }

    public static final class AppArrays {
        /**
         * This one is an R.array id, so it must be read with a Resources array getter, not with
         * getString.
         */
        public static final int RECONNECT_OPTIONS = R.array.reconnect_timeout_array;
    }
}
