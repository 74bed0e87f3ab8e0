// Stand-in of Fabric API's ClientTickEvents (not the real Fabric API): the start- and end-of-tick
// callbacks, run by the host's Minecraft.tick().
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final StartEvent START_CLIENT_TICK = new StartEvent();
    public static final Event END_CLIENT_TICK = new Event();

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(Minecraft client);
    }

    public static final class StartEvent {
        private final List<StartTick> listeners = new ArrayList<>();

        public void register(StartTick listener) {
            listeners.add(listener);
            System.out.println("[fabric] start client tick listener");
        }

        public StartTick invoker() {
            return client -> listeners.forEach(listener -> listener.onStartTick(client));
        }
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }

    public static final class Event {
        private final List<EndTick> listeners = new ArrayList<>();

        public void register(EndTick listener) {
            listeners.add(listener);
            System.out.println("[fabric] end client tick listener");
        }

        public int listenerCount() {
            return listeners.size();
        }

        public EndTick invoker() {
            return client -> {
                for (EndTick listener : listeners) {
                    listener.onEndTick(client);
                }
            };
        }
    }
}
