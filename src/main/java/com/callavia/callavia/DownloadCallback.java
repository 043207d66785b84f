/*
 * Single-method callback that hands a boolean result to whoever implements it.
 */
package com.callavia.callavia;

public interface DownloadCallback {
    void done(boolean result);
}
