/*
 * Replacement for the grantor runtime-permission library's listener (no registry serves it).
 */
package com.github.dfqin.grantor;

public interface PermissionListener {
    void permissionGranted(String[] permission);

    void permissionDenied(String[] permission);
}
