package com.fenvetix.remotecontrol.view

import com.gun0912.tedpermission.PermissionListener
import java.util.ArrayList

/**
 * Permission result listener for the TedPermission library; both its granted and denied callbacks
 * have empty bodies.
 */
class ControlActivityPermissionListener : PermissionListener {

    override fun onPermissionGranted() {
    }

    override fun onPermissionDenied(deniedPermissions: ArrayList<String>) {
    }
}
