/*
 * Defines integer event keys in separate numeric ranges: 0 for no key, the 1000s for interface
 * values, 8000 to 8013 for Bluetooth state, the 8100s for characteristics, and 9000 to 9999 for
 * completion keys.
 */
package com.norvaria.app.eventbus;

public interface EventBusKeys {
    int NO_KEY = 0;

    // Min and max of completion event keys
    int TERMINATION_KEY_FIRST = 9000;
    /**
     * The completion range spans 1000 values, and none of the other keys here fall inside it.
     */
    int TERMINATION_KEY_LAST = 9999;

    // General user interface Keys
    int UI_DEVICE_BATTERY_LEVEL = 1000;
    int UI_DEVICE_LED_BRIGHTNESS_LEVEL = 1001;
    int UI_DEVICE_LED_COLOR = 1002;

    // Bluetooth specific Keys
    int BT_STATE_ON = 8000;
    int BT_STATE_OFF = 8001;
    int BT_READY_TO_USE = 8002;
    int BT_NOT_AVAILABLE = 8003;
    int BT_PEER_DISCONNECTED = 8004;
    int BT_PEER_CONNECTING = 8005;
    int BT_PEER_CONNECTED = 8006;
    int BT_PEER_CONNECTION_DROPPED = 8007;
    int BT_PEER_READY_TO_GO = 8008;
    int BT_PEER_UNBOND = 8009;
    int BT_SCAN_ON = 8010;
    int BT_SCAN_OFF = 8011;
    int BT_OPERATION_ON_TERMINATION = 8012;
    int BT_SERVICES_DISCOVERED = 8013;

    /**
     * Read and write on the same characteristic get separate keys, such as 8107 and 8108.
     */
    int BT_CHAR_DEVICE_NAME = 8100;
    int BT_CHAR_FW_VERSION = 8101;
    int BT_CHAR_HW_REVISION = 8102;
    int BT_CHAR_BATTERY_LEVEL = 8103;
    int BT_CHAR_VU_METER_BACKLIGHT_COLOUR_READ = 8104;
    int BT_CHAR_VU_METER_BACKLIGHT_COLOUR_WRITE = 8105;
    int BT_CHAR_FRIENDLY_DEVICE_NAME = 8106;
    int BT_CHAR_EQUALIZER_DATA_READ = 8107;
    int BT_CHAR_EQUALIZER_DATA_WRITE = 8108;
}
