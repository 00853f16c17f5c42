package com.dranerex.dominodreams;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity and the notification's tap target; the Unity engine runs behind it.
 */
public class DominoMainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Elapsed activity time counts from this call, made after the engine activity's own setup.
        DominoUtils.initElapsedActivityTime();
    }
}
