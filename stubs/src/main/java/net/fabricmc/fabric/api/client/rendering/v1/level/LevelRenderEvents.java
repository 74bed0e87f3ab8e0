// Stand-in of Fabric API's LevelRenderEvents (not the real Fabric API): the level-render callbacks,
// run by the host's `frame`.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import java.util.ArrayList;
import java.util.List;

public final class LevelRenderEvents {
    /** While the frame's draws are collected, after the level's own. */
    public static final Event COLLECT_SUBMITS = new Event();

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }

    public static final class Event {
        private final List<CollectSubmits> listeners = new ArrayList<>();

        public void register(CollectSubmits listener) {
            listeners.add(listener);
            System.out.println("[fabric] level render listener collect_submits");
        }

        public CollectSubmits invoker() {
            return context -> {
                for (CollectSubmits listener : listeners) {
                    listener.collectSubmits(context);
                }
            };
        }
    }
}
