/*
 * Puts the device into communication audio mode for a live call and later restores it. It also
 * exposes output routing under short keys such as "speaker" or "wired". begin and end share the
 * static active flag, the saved mode and the focus request, so end only undoes what begin did, and
 * a repeated call to either does nothing. routes, activeRoute and setRoute translate between
 * platform device types and those keys through kindOf. From Android 12 (S) they use the
 * communication-device API, and below it the speakerphone switch.
 */
package com.soldera.deepink;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Audio-manager state needed to keep a live call following Android routing rules. */
final class VoiceAudio {
    /**
     * True between a completed begin and the next end; guards both methods against running twice.
     */
    private static boolean active;
    /**
     * Kept so end can abandon the same request object; stays null below Android O.
     */
    private static AudioFocusRequest focus;
    /**
     * Mode seen just before begin switched to communication mode; end puts it back.
     */
    private static int previousMode;

    private VoiceAudio() {
    }

    /** Activates the platform communication mode the first time it is needed. */
    static synchronized void begin(Context context) {
        // Without this guard a second begin would save MODE_IN_COMMUNICATION as previousMode, and
        // end could no longer restore the real earlier mode.
        if (active) return;
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Nothing is changed and active stays false, so a later end also does nothing.
        if (audio == null) return;
        previousMode = audio.getMode();
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audio.requestAudioFocus(focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    // Focus changes are ignored.
                    .setOnAudioFocusChangeListener(change -> { }).build());
        }
        // Set before routing, so the call counts as active even when no speaker route can be
        // applied.
        active = true;
        // Forces the loudspeaker only when no wired, Bluetooth or USB output is attached;
        // otherwise the current routing is left alone.
        if (!hasExternalOutput(audio)) setRoute(context, "speaker");
    }

    /** Returns the audio system to its state before the call began. */
    static synchronized void end(Context context) {
        if (!active) return;
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Cleared before the null check, so a later begin can start over even if the manager
        // lookup fails here.
        active = false;
        if (audio == null) return;
        // Undoes routing with the same API family that setRoute uses on this version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.clearCommunicationDevice();
        } else {
            audio.setSpeakerphoneOn(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focus != null) {
            audio.abandonAudioFocusRequest(focus);
        }
        focus = null;
        // Restored last, after the device selection and focus have been released.
        audio.setMode(previousMode);
    }

    /** Returns the system-provided output choices, keyed by a stable app-level name. */
    static Map<String, AudioDeviceInfo> routes(Context context) {
        // LinkedHashMap keeps the first device listed for each key; two Bluetooth devices, for
        // example, give a single "bluetooth" entry for whichever was listed first.
        Map<String, AudioDeviceInfo> result = new LinkedHashMap<>();
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio == null) return result;
        List<AudioDeviceInfo> devices = new ArrayList<>();
        // Below S the list holds every output device, because the communication-device list is
        // unavailable there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            devices.addAll(audio.getAvailableCommunicationDevices());
        } else for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            devices.add(device);
        }
        for (AudioDeviceInfo device : devices) {
            String key = kindOf(device.getType());
            // Device types that kindOf does not map are dropped.
            if (key != null && !result.containsKey(key)) result.put(key, device);
        }
        return result;
    }

    /** Returns the active key from routes(Context), or an empty string when none is known. */
    static String activeRoute(Context context) {
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio == null) return "";
        // From S the reported communication device is mapped back to a key; an unmapped type or no
        // device gives "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo current = audio.getCommunicationDevice();
            String key = current == null ? null : kindOf(current.getType());
            return key == null ? "" : key;
        }
        // Older versions only expose speakerphone on or off, so every non-speaker state is
        // reported as "earpiece", even with a headset attached.
        return audio.isSpeakerphoneOn() ? "speaker" : "earpiece";
    }

    /** Applies an output selected by the user; returns false for unavailable keys. */
    static boolean setRoute(Context context, String key) {
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only a device currently listed by routes can be chosen; an unknown key returns
            // false, and so does a device the platform refuses.
            AudioDeviceInfo device = routes(context).get(key);
            return device != null && audio.setCommunicationDevice(device);
        }
        if ("speaker".equals(key)) {
            audio.setSpeakerphoneOn(true);
            return true;
        }
        // Both keys only turn the speakerphone off here; "bluetooth" and "usb" return false below
        // S.
        if ("earpiece".equals(key) || "wired".equals(key)) {
            audio.setSpeakerphoneOn(false);
            return true;
        }
        return false;
    }

    /**
     * Used by begin to decide whether to force the speaker; true as soon as any output maps to
     * wired, bluetooth or usb.
     */
    private static boolean hasExternalOutput(AudioManager audio) {
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            String key = kindOf(device.getType());
            if ("wired".equals(key) || "bluetooth".equals(key) || "usb".equals(key)) return true;
        }
        return false;
    }

    /**
     * Null means the type is not offered as a route. Wired headphones and headsets share "wired",
     * and SCO and BLE headsets share "bluetooth".
     */
    private static String kindOf(int type) {
        return switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth";
            case AudioDeviceInfo.TYPE_USB_HEADSET -> "usb";
            default -> null;
        };
    }
}
