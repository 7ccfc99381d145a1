package com.valvavio.FeelMyLoveMarathi.permissions;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Asks for one runtime permission: the granted callback runs at once when the permission is
 * already held, otherwise the system is asked for it.
 */
public class PermissionHelper {

    /**
     * Starts a request for the activity. permission and onGranted must be set before request is
     * called.
     */
    public static PermissionRequest with(AppCompatActivity activity) {
        return new PermissionRequest(activity);
    }

    public static class PermissionRequest {
        private final AppCompatActivity activity;
        private String permission;
        private PermissionCallback granted;
        private PermissionCallback denied;

        PermissionRequest(AppCompatActivity activity) {
            this.activity = activity;
        }

        public PermissionRequest permission(String permission) {
            this.permission = permission;
            return this;
        }

        public PermissionRequest onGranted(PermissionCallback granted) {
            this.granted = granted;
            return this;
        }

        /**
         * Kept for the system's answer, which reaches the activity.
         */
        public PermissionRequest onDenied(PermissionCallback denied) {
            this.denied = denied;
            return this;
        }

        /**
         * If the permission is already held, the granted callback runs synchronously inside this
         * call. Otherwise the answer arrives later in the activity's onRequestPermissionsResult
         * with requestCode, and neither callback runs here.
         */
        public PermissionRequest request(int requestCode) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.onResult();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
            return this;
        }
    }
}
