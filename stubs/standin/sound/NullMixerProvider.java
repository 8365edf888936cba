/*
 * Stand-in for the sound device: this machine has no sound card. A Java Sound mixer provider,
 * registered in META-INF/services, whose one mixer offers a Clip that consumes its PCM at the real
 * rate, reports its position, and ends with a STOP event when the data runs out. It goes on the
 * emulator's classpath only.
 */
package standin.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Provides the silent output mixer.
 */
public final class NullMixerProvider extends MixerProvider {

    private static final NullMixer MIXER = new NullMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { NullMixer.INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == NullMixer.INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("unknown mixer " + info);
    }
}
