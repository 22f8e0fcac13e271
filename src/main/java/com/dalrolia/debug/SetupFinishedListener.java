/*
 * Callback that carries only the outcome of the billing setup.
 */
package com.dalrolia.debug;

/**
 * Told when the billing setup has finished.
 */
public interface SetupFinishedListener {

    void onSetupFinished(ErrorDetail result);
}
