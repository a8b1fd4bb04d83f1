package com.brivebex.stalkeremu;

/**
 * Callback for a PIN prompt: it receives the entered PIN, or a cancellation.
 */
public interface PinListener {
    void onApplyPin(String pin);

    void onCancelPin();
}
