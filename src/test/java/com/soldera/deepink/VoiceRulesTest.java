/*
 * Checks the routing and notification rules directly through VoiceAudio and VoiceService, without
 * the screen. It reuses attach and device from MainActivityTest to set the present outputs. The
 * rules covered are these: when a wired, BLE or USB headset is present, begin picks no
 * communication device; a second begin keeps the first saved mode; routes keeps one device per key
 * and leaves out types it has no key for; an existing voice channel is left as it was.
 */
package com.soldera.deepink;

import static android.media.AudioDeviceInfo.*;
import static com.soldera.deepink.MainActivityTest.attach;
import static com.soldera.deepink.MainActivityTest.device;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules that joining and choosing an output rest on. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioManager audio = app.getSystemService(AudioManager.class);

    @After
    public void leave() {
        VoiceAudio.end(app);
    }

    @Test
    public void attachedOutputsKeepTheirRoute() {
        // end runs inside the loop, so each headset type starts from its own begin rather than
        // from the previous one's state.
        for (int type : new int[]{TYPE_WIRED_HEADPHONES, TYPE_BLE_HEADSET, TYPE_USB_HEADSET}) {
            attach(device(TYPE_BUILTIN_SPEAKER), device(type));
            VoiceAudio.begin(app);
            // Null means begin picked no communication device, leaving audio on the attached
            // headset rather than the speaker.
            assertNull(audio.getCommunicationDevice());
            VoiceAudio.end(app);
        }
    }

    @Test
    public void secondBeginKeepsTheFirstSavedMode() {
        audio.setMode(AudioManager.MODE_RINGTONE);
        VoiceAudio.begin(app);
        // The join test shows that begin leaves the mode in communication. If this call saved the
        // mode again, end would restore communication instead of ringtone.
        VoiceAudio.begin(app);
        VoiceAudio.end(app);
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
    }

    @Test
    public void routesKeepFirstDeviceOfAKindAndLeaveUnknownOut() {
        AudioDeviceInfo first = device(TYPE_BLUETOOTH_SCO);
        // Only the communication-device list is set, since routes reads that list. The BLE headset
        // shares the bluetooth key with the SCO device that comes first, and HDMI has no key, so
        // one entry remains.
        shadowOf(audio).setAvailableCommunicationDevices(
                List.of(first, device(TYPE_HDMI), device(TYPE_BLE_HEADSET)));
        assertEquals(java.util.Map.of("bluetooth", first), VoiceAudio.routes(app));
    }

    @Test
    public void existingChannelIsLeftAsItIs() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel("voice", "Eski", NotificationManager.IMPORTANCE_HIGH));
        // The intent is empty, with no title; the test expects the pre-made channel's name and
        // high importance to come through unchanged.
        Robolectric.buildService(VoiceService.class, new Intent()).create().startCommand(0, 1);
        NotificationChannel channel = manager.getNotificationChannel("voice");
        assertEquals("Eski", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }
}
