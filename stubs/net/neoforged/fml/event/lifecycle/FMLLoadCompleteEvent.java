// Stand-in for FML's FMLLoadCompleteEvent, written for this project's callers: posted on the mod bus
// when loading ends.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLLoadCompleteEvent extends Event {
}
