// Stand-in for NeoForge's RegisterPayloadHandlersEvent, written for this project's callers: posted
// on the mod bus for the mods to register their payload channels.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
