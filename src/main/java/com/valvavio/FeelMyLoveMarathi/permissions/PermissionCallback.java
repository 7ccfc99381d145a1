package com.valvavio.FeelMyLoveMarathi.permissions;

/**
 * What to do once a permission request is answered.
 */
public abstract class PermissionCallback {

    /**
     * Takes no arguments. Whether it stands for granted or denied depends on which slot holds it.
     */
    protected abstract boolean onResult();
}
