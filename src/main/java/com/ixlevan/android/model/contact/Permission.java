/*
 * Holds one enabled string and defines equality and hashing on that value alone.
 */
package com.ixlevan.android.model.contact;

import android.text.TextUtils;

public class Permission {

    private String enabled;

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only enabled, treating null as 0, which matches equals so that equal objects
        // share a hash.
        result = prime * result + ((enabled == null) ? 0 : enabled.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (null != obj && (obj instanceof Permission)) {
            if (obj == this) {
                return true;
            } else {
                Permission item = (Permission)obj;
                // TextUtils.equals treats two nulls as equal, so two Permissions without an
                // enabled value compare equal.
                return TextUtils.equals(enabled, item.enabled);
            }
        } else {
            return false;
        }
    }

}
