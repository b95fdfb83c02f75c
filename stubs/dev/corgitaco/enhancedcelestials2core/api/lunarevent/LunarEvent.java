// Stand-in for Enhanced Celestials 2's LunarEvent, written for this project's callers: an event of
// the night sky, with the notifications shown when it starts and ends.
package dev.corgitaco.enhancedcelestials2core.api.lunarevent;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public record LunarEvent(Optional<Notification> startNotification, Optional<Notification> endNotification) {
    public record Notification(CustomTranslationTextComponent customTranslationTextComponent, NotificationType notificationType) {
    }

    public enum NotificationType {
        NONE, CHAT, HOT_BAR
    }

    public record CustomTranslationTextComponent(String key) {
        public Component getComponent() {
            return Component.translatable(key);
        }
    }
}
