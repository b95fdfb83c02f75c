// Stand-in for NeoForge's PayloadRegistrar, written for this project's callers: registers payload
// channels under a version, optional or required, each with its codec and handler, and keeps them
// for the host's delivery (channel) and for NeoForge's negotiation with a peer at login (negotiate).
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<ResourceLocation, Channel<?>> CHANNELS = new LinkedHashMap<>();

    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    /** A registrar whose channels don't keep a peer without them (or on another version) from connecting. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(new Channel<>(type, version, optional, true, codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(new Channel<>(type, version, optional, false, codec, handler));
    }

    private PayloadRegistrar register(Channel<?> channel) {
        CHANNELS.put(channel.type().id(), channel);
        return this;
    }

    /** The channel registered for the payload's type, or null. */
    public static Channel<?> channel(CustomPacketPayload.Type<?> type) {
        return CHANNELS.get(type.id());
    }

    public static Collection<Channel<?>> channels() {
        return CHANNELS.values();
    }

    /** NeoForge's negotiation at login with a peer holding these channels (id to version): the channels both
     *  hold at one version; a required one the peer lacks or holds at another version refuses the connection
     *  (the reasons), an optional one is left out of it. */
    public static Negotiation negotiate(Map<ResourceLocation, String> peer) {
        Set<ResourceLocation> agreed = new LinkedHashSet<>();
        List<String> refused = new ArrayList<>();
        for (Channel<?> channel : CHANNELS.values()) {
            ResourceLocation id = channel.type().id();
            String theirs = peer.get(id);
            if (channel.version().equals(theirs)) {
                agreed.add(id);
            } else if (!channel.optional()) {
                refused.add("channel " + id + " is required at version " + channel.version() + ", the client "
                        + (theirs == null ? "lacks it" : "holds version " + theirs));
            }
        }
        return new Negotiation(agreed, refused);
    }

    /** What a negotiation left: the channels agreed on, and why the connection is refused (none: it connects). */
    public record Negotiation(Set<ResourceLocation> channels, List<String> refused) {
    }

    /** A registered channel: its type, version, whether it is optional, its direction, codec and handler. */
    public record Channel<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, String version,
            boolean optional, boolean toClient, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
    }
}
