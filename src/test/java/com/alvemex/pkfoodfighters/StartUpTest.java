/*
 * Checks what the activity sets up when it is hosted: AppLovin ad consent recorded as refused, the
 * PlayFab title id, immersive full-screen flags on gaining window focus, and the audio track it
 * builds for a given sample rate.
 */
package com.alvemex.pkfoodfighters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.View;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.playfab.PlayFabSettings;

import org.junit.Test;

public class StartUpTest extends HostedTest {
    @Test
    public void startUpRefusesAdConsentAndSetsTheTitle() {
        // Both checks are needed: the stub's hasUserConsent also gives false when nothing is
        // stored, so isUserConsentSet proves that a refusal was written.
        assertTrue(AppLovinPrivacySettings.isUserConsentSet(activity));
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        assertEquals("YOUR_TITLE_ID", PlayFabSettings.TitleId);
    }

    @Test
    public void gainingFocusGoesImmersiveFullScreen() {
        View decor = activity.getWindow().getDecorView();
        // Losing focus leaves the flags at 0.
        controller.windowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        // Gaining focus sets all six flags together as one OR'd value.
        controller.windowFocusChanged(true);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
    }

    @Test
    public void audioTrackIsAnUnstartedStereo16BitStream() {
        // A 22050 Hz request gives a 22050 Hz track that is stereo and 16-bit PCM, initialized but
        // not playing.
        AudioTrack track = activity.createAudioTrack(22050);
        assertEquals(22050, track.getSampleRate());
        assertEquals(2, track.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
        assertEquals(AudioTrack.STATE_INITIALIZED, track.getState());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
    }
}
