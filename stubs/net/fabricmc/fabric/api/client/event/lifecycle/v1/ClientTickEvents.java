// Stand-in for Fabric API's client tick event (Fabric API is not served on Maven Central).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

public final class ClientTickEvents {
    public static final Event END_CLIENT_TICK = new Event();

    private ClientTickEvents() {}

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(class_310 client);
    }

    /** Holds the registered handlers; the client fires them all at the end of each tick. */
    public static final class Event {
        private final List<EndTick> handlers = new ArrayList<>();

        public void register(EndTick handler) {
            handlers.add(handler);
        }

        /**
         * Fabric API's Event has no fire method; handlers there run through invoker().
         */
        public void fire(class_310 client) {
            for (EndTick handler : handlers) {
                handler.onEndTick(client);
            }
        }
    }
}
