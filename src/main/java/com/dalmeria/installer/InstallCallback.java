/*
 * Receives unpacking progress as a whole percent, then one final success or failure report.
 */
package com.dalmeria.installer;

public interface InstallCallback {

    void onProgress(int percent);

    void onFinish(boolean success);
}
