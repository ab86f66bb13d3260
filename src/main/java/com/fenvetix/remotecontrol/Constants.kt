/*
 * Integer type codes, plus a password key and the default password that MySharedPreferences falls
 * back to.
 */
package com.fenvetix.remotecontrol

const val TYPE_AUTO_MODE_LIST = 1
const val TYPE_AUTO_MODE_ADD = 2
const val TYPE_VOLUME_SETTING = 3
const val TYPE_TIME_SETTING = 4
const val TYPE_DEVICE_INFO = 5

const val PASSWORD_KEY = "PASSWORD_KEY"
const val DEFAULT_PASSWORD = "0000"
