package com.siemens.notifier;

/**
 * Names the resources that the connection code reads. Each constant is an alias of an R id.
 * The app-class-name strings hold the manifest's Application class name: the code compares them
 * with the running Application's class name to tell the watch and phone behaviour apart.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Strings {
        public static final int NO_NETWORK = R.string.wifi_disabled;
        public static final int unknown_network = R.string.unknown_network;
        public static final int wifi_strong = R.string.wifi_strong;
        public static final int wifi_medium = R.string.wifi_medium;
        public static final int wifi_weak = R.string.wifi_weak;
        public static final int reconnect_message = R.string.reconnect_message;
    }

    public static final class AppStringResources {
        // The watch's Application class name
        public static final int defaultValue = R.string.watch_application_class;
        public static final int app_class_name = R.string.watch_application_class;
        public static final int APP_CLASS_NAME = R.string.watch_application_class;
        public static final int expectedAppClassNameResId = R.string.watch_application_class;
        public static final int USER_PROFILE_APP_CLASS = R.string.watch_application_class;
        public static final int FORWARD_SUPPORT_APP_CLASS = R.string.watch_application_class;
        public static final int connectSsid = R.string.watch_application_class;
        public static final int currentUser = R.string.watch_application_class;
        public static final int CURRENT_USER = R.string.watch_application_class;
        // The phone's Application class name
        public static final int reconnectSsid = R.string.phone_application_class;

        public static final int unknownValue = Strings.unknown_network;
        public static final int continuousRetryOption = R.string.always;
        public static final int CONNECT_SUCCESS_TEXT = R.string.always;

        public static final int connectSsidError = R.string.connect_ssid_error;
        public static final int connectionError = R.string.connection_error;
        public static final int CONNECT_FAILED_TEXT = R.string.connection_error;
        public static final int MESSAGE_ID_MATCH = R.string.subscribe_error;
        public static final int MESSAGE_ID_DEFAULT = R.string.connection_error;
        public static final int errorMessageResId = R.string.subscribe_error;
        public static final int fallbackErrorResId = R.string.connection_error;
        public static final int ERROR_CODE_2_MESSAGE = R.string.commission_error_code_2;
        public static final int ERROR_CODE_3_MESSAGE = R.string.commission_error_code_3;
    }

    public static final class AppArrays {
        public static final int RECONNECT_OPTIONS = R.array.reconnect_timeout_array;
        public static final int retryIntervalOptions = R.array.reconnect_timeout_array;
    }

    public static final class AppArrayResources {
        public static final int RECONNECT_OPTIONS = R.array.reconnect_timeout_array;
    }
}
