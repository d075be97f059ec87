/*
 * Loads each SoundPool sample from an asset descriptor under a name made of its bytes, where the
 * real pool decodes the audio itself.
 */
package standin;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * Stand-in for the phone's audio: Robolectric's SoundPool loads nothing from an asset descriptor,
 * so this one gives each loaded sample its own sound id, named by the sample's bytes, and leaves
 * playing to Robolectric's SoundPool shadow, which records each play.
 */
@Implements(SoundPool.class)
public class ShadowAssetSoundPool extends ShadowSoundPool {

    // The app keeps its pool to itself, so callers reach it as the pool that loaded last.
    private static ShadowAssetSoundPool latest;

    public static ShadowAssetSoundPool latest() {
        return latest;
    }

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) {
        latest = this;
        try (InputStream input = afd.createInputStream()) {
            return load(nameOf(input.readAllBytes()), priority);
        } catch (IOException e) {
            return 0;
        }
    }

    public boolean wasSamplePlayed(byte[] sample) {
        return wasPathPlayed(nameOf(sample));
    }

    private static String nameOf(byte[] sample) {
        return Base64.getEncoder().encodeToString(sample);
    }
}
