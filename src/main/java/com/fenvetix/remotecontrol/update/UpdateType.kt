/*
 * Three update kinds, each tagged with a fixed integer code in i.
 */
package com.fenvetix.remotecontrol.update

enum class UpdateType(val i: Int) {
    ST_UPDATE(1),
    APP_UPDATE(2),
    OTA_UPDATE(3)
}
