/*
 * File-name constants for update files; FILE_PATH_STORAGE locates the storage segment inside media
 * mount URIs.
 */
package com.fenvetix.remotecontrol.update

const val FILE_NAME_OTA = "update_ota_file.zip"
const val FILE_NAME_MCU_ST = "update_st_file.bin"
const val FILE_NAME_UPDATE_SHELL = "usb_update.sh"

const val FILE_PATH_STORAGE = "storage"
const val FILE_FACTORY = "puriumproduction.nct"
