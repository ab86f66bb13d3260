/*
 * Holds shared Bluetooth values: three socket UUIDs, integer codes for message and request
 * handling, and a fixed device address. It also holds command strings grouped in ON/OFF pairs per
 * feature, where each value is spelled the same as its own name.
 */
package com.fenvetix.remotecontrol.bluetooth

import java.util.UUID

object BTConstant {
    val BLUETOOTH_UUID_SECURE = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66")
    val BLUETOOTH_UUID_INSECURE = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66")
    val BLUETOOTH_UUID_SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

    /**
     * These codes are plain Ints with no meaning given here, so any handler that switches on them
     * must use these exact values.
     */
    const val BT_MESSAGE_READ = 2
    const val BT_CONNECTING_STATUS = 3
    const val BT_REQUEST_ENABLE = 1

    /**
     * Each feature has an ON and an OFF string, and every value is identical to its constant name.
     */
    const val AUTO_MODE_ON = "AUTO_MODE_ON"
    const val AUTO_MODE_OFF = "AUTO_MODE_OFF"

    const val DS_FAN_ON = "DS_FAN_ON"
    const val DS_FAN_OFF = "DS_FAN_OFF"

    const val AIR_CLEAN_MODE_ON = "AIR_CLEAN_MODE_ON"
    const val AIR_CLEAN_MODE_OFF = "AIR_CLEAN_MODE_OFF"

    const val AI_MODE_ON = "AI_MODE_ON"
    const val AI_MODE_OFF = "AI_MODE_OFF"

    const val SIGNAGE_ON = "SIGNAGE_ON"
    const val SIGNAGE_OFF = "SIGNAGE_OFF"

    const val MONITOR_ON = "MONITOR_ON"
    const val MONITOR_OFF = "MONITOR_OFF"

    const val LOW_NOISE_ON = "LOW_NOISE_ON"
    const val LOW_NOISE_OFF = "LOW_NOISE_OFF"

    const val AIR_CURTAIN_ON = "AIR_CURTAIN_ON"
    const val AIR_CURTAIN_OFF = "AIR_CURTAIN_OFF"

    const val DEVICE_ADDRESS = "22:22:DC:3D:00:00"
}
