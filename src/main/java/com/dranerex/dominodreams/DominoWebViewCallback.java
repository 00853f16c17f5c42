/*
 * Single-method callback interface; implementers react in onWebViewClosed.
 */
package com.dranerex.dominodreams;

public interface DominoWebViewCallback {
    public void onWebViewClosed();
}
