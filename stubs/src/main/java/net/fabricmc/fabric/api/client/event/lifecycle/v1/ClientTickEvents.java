// Stand-in of Fabric API's ClientTickEvents (not the real Fabric API): the start- and end-of-tick
// callbacks, run by the host's Minecraft.tick().
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = new Event<>("start",
            listeners -> client -> listeners.forEach(listener -> listener.onStartTick(client)));
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>("end",
            listeners -> client -> listeners.forEach(listener -> listener.onEndTick(client)));

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(Minecraft client);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }

    public static final class Event<T> {
        private final List<T> listeners = new ArrayList<>();
        private final String name;
        private final T invoker;

        Event(String name, Function<List<T>, T> invoker) {
            this.name = name;
            this.invoker = invoker.apply(listeners);
        }

        /**
         * Adds the listener and prints a line, while Fabric API's event only stores it and rejects
         * a null listener, which this stub accepts.
         */
        public void register(T listener) {
            listeners.add(listener);
            System.out.println("[fabric] " + name + " client tick listener");
        }

        public int listenerCount() {
            return listeners.size();
        }

        public T invoker() {
            return invoker;
        }
    }
}
