/*
 * Stand-in for TedPermission 2.x, written for this app from its callers: the served 3.x has
 * another API. check() reports granted when every permission is held; otherwise it shows the
 * denied message, with a button to the app's settings page when asked for, and reports the
 * permissions not held. See README.md.
 */
package com.gun0912.tedpermission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;

public class TedPermission {
    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions = new String[0];
    private boolean gotoSettingButton;

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public TedPermission setGotoSettingButton(boolean gotoSettingButton) {
        this.gotoSettingButton = gotoSettingButton;
        return this;
    }

    /**
     * Unlike TedPermission, which asks the user for missing permissions through the system request
     * dialog, this stub only checks those already held and reports the rest as denied.
     */
    public void check() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(deniedMessage)
                .setNegativeButton("닫기", null);
        if (gotoSettingButton) {
            builder.setPositiveButton("설정", (dialog, which) -> context.startActivity(
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + context.getPackageName()))));
        }
        builder.show();
        listener.onPermissionDenied(denied);
    }
}
