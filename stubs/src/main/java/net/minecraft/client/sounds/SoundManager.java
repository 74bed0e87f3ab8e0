// Stand-in of Minecraft's SoundManager (not the real game): the client's sound engine. The host plays
// no sound; a widget's click goes nowhere. What is played or stopped is recorded (the host's `sounds`),
// and a looping sound stays active until it is stopped.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> activeLoops = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    public void play(SoundInstance sound) {
        events.add("play " + sound.getIdentifier());
        if (sound.isLooping()) {
            activeLoops.add(sound);
        }
    }

    public void stop(SoundInstance sound) {
        if (activeLoops.remove(sound)) {
            events.add("stop " + sound.getIdentifier());
        }
    }

    /** A sound played once ends at once here; a looping one is active until stopped. */
    public boolean isActive(SoundInstance sound) {
        return activeLoops.contains(sound);
    }

    /** Host: what was played and stopped since the last call ("play ID" / "stop ID"). */
    public List<String> takeEvents() {
        List<String> taken = List.copyOf(events);
        events.clear();
        return taken;
    }
}
