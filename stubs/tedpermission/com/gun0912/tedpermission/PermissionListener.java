/*
 * Stand-in for TedPermission 2.x's PermissionListener, written for this app from its callers:
 * the served 3.x has another API. See README.md.
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
