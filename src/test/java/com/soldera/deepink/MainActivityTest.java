/*
 * Drives MainActivity the way a user would under Robolectric: it types a title and clicks the
 * views found by their text. Robolectric only records the service start, so join rebuilds
 * VoiceService from the recorded intent and runs it by hand. Fake outputs are fed into the shadow
 * AudioManager. The tests then check the notification, its channel, the audio mode, the
 * communication device and the focus requests. VoiceAudio.end runs after every test so audio state
 * does not carry into the next one.
 */
package com.soldera.deepink;

import static android.media.AudioDeviceInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.View;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.util.ArrayList;
import java.util.List;

/** What a user does on the start screen, run through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioManager audio = app.getSystemService(AudioManager.class);
    ServiceController<VoiceService> service;

    /**
     * Only the type is set, and the route keys the tests expect, such as earpiece or speaker,
     * depend on that type alone.
     */
    static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    /** Makes these devices the present outputs. */
    static void attach(AudioDeviceInfo... devices) {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Both the output list and the communication-device list get the same devices in the same
        // order, so routing and listing see one picture.
        shadowOf(audio).setOutputDevices(List.of(devices));
        shadowOf(audio).setAvailableCommunicationDevices(List.of(devices));
    }

    MainActivity open() {
        // setup runs create, start and resume, so onResume has already filled the output list when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types the title, taps join and runs the service from the intent the screen sent. */
    Notification join(MainActivity activity, String title) {
        activity.title.setText(title);
        click(activity, "Katıl");
        // This pops the intent the join tap queued; startCommand(0, 1) then delivers it with no
        // flags and start id 1, as the system would.
        Intent sent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(VoiceService.class, sent).create().startCommand(0, 1);
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /**
     * The first view whose text matches is clicked; found.get(0) throws if no view shows that
     * text.
     */
    static void click(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    List<String> shown(MainActivity activity) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < activity.outputs.getChildCount(); i++) {
            RadioButton button = (RadioButton) activity.outputs.getChildAt(i);
            // A checked button gets a trailing star, so speaker and a checked wired output read as
            // speaker and wired*.
            keys.add(button.getText() + (button.isChecked() ? "*" : ""));
        }
        return keys;
    }

    @After
    public void leave() {
        // This runs after every test, including tests that never joined.
        VoiceAudio.end(app);
    }

    @Test
    public void launcherOpensMainActivity() {
        // The launch intent resolving to MainActivity shows it is the package's launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.title.isShown());
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void joinShowsTitledSilentNotificationAndSpeaker() {
        // With both built-in outputs present, the test expects the speaker to become the
        // communication device.
        attach(device(TYPE_BUILTIN_EARPIECE), device(TYPE_BUILTIN_SPEAKER));
        Notification notification = join(open(), "Oda 1");
        assertEquals("Oda 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("voice", notification.getChannelId());
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        NotificationChannel channel =
                app.getSystemService(NotificationManager.class).getNotificationChannel("voice");
        assertEquals("Sesli sohbet", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION,
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getAudioAttributes().getUsage());
    }

    @Test
    public void joinWithEmptyTitleShowsDefaultTitle() {
        Notification notification = join(open(), "");
        assertEquals("Sesli kanala bağlısın", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tappingNotificationBringsMainActivityBack() throws Exception {
        // Sending the notification's content intent is recorded as an activity start; SINGLE_TOP
        // lets a MainActivity already on top be reused instead of stacked again.
        join(open(), "Oda 1").contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Test
    public void leaveStopsServiceAndRestoresAudio() {
        attach(device(TYPE_BUILTIN_SPEAKER));
        // The mode is set to ringtone before joining, so that restoring it after leaving is
        // visible.
        audio.setMode(AudioManager.MODE_RINGTONE);
        MainActivity activity = open();
        join(activity, "Oda 1");
        // The leave tap only records a stop, so the test calls destroy itself to run the service's
        // teardown before checking mode, device and focus.
        click(activity, "Ayrıl");
        assertEquals(VoiceService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertNull(audio.getCommunicationDevice());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void outputsListedWithActiveMarked() {
        attach(device(TYPE_BUILTIN_EARPIECE), device(TYPE_BUILTIN_SPEAKER), device(TYPE_WIRED_HEADSET));
        // Index 2 is the wired headset, because attach keeps the order it is given.
        audio.setCommunicationDevice(audio.getAvailableCommunicationDevices().get(2));
        assertEquals(List.of("earpiece", "speaker", "wired*"), shown(open()));
    }

    @Test
    public void pickingOutputRoutesItOrSaysItIsGone() {
        AudioDeviceInfo earpiece = device(TYPE_BUILTIN_EARPIECE);
        attach(earpiece, device(TYPE_BLUETOOTH_SCO));
        MainActivity activity = open();
        click(activity, "earpiece");
        assertEquals(earpiece, audio.getCommunicationDevice());
        assertEquals(List.of("earpiece*", "bluetooth"), shown(activity));
        // Bluetooth is removed from the system lists while its button is still shown, so tapping
        // it takes the setRoute-false path; earpiece stays checked.
        attach(earpiece);
        click(activity, "bluetooth");
        assertEquals("Bu çıkış artık bağlı değil.", activity.status.getText().toString());
        assertEquals(List.of("earpiece*"), shown(activity));
    }
}
