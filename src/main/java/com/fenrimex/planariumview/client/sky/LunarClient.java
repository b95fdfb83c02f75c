package com.fenrimex.planariumview.client.sky;

import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.LunarPayload;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Les evenements lunaires d'Enhanced Celestials dans le bocal : un
 * {@code LunarForecast} client, cree par reflexion avec les reglages de la
 * dimension source, charge depuis le forecast synchronise et avance par son
 * propre tick.
 *
 * <p>Toute l'integration passe par reflexion : Enhanced Celestials est
 * optionnel — sans lui (ou a la moindre incompatibilite de version),
 * {@link #forecastFor} renvoie empty apres une seule ligne de journal.
 */
public final class LunarClient {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Dimension du bocal courant ({@code null} hors panorama). */
    private static ResourceLocation pocketDim;
    /** Dimension source des reglages, d'ou le forecast est recree. */
    private static ResourceLocation sourceDim;
    /** Dernier forecast source recu, a charger dans le forecast client. */
    private static CompoundTag tag;
    /** Le forecast client doit etre recharge depuis {@link #tag} au prochain usage. */
    private static boolean dirty;
    /** Le {@code LunarForecast} client. */
    private static Object forecast;
    /**
     * This is the world the forecast was built for. A different client world forces it to be
     * recreated.
     */
    private static ClientLevel forecastLevel;
    /** Posee a la premiere incompatibilite : plus de reflexion ensuite. */
    private static boolean failed;
    private static Method load;
    private static Method tick;
    private static Method currentEvent;
    /** Dernier evenement lunaire vu : point de comparaison des messages. */
    private static Object lastEvent;
    /**
     * Unlike failed, this is reset by clear.
     */
    private static boolean noticesFailed;

    private LunarClient() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(LunarClient::onClientTick);
    }

    /** Etat lunaire recu du serveur : enregistre, applique au prochain usage. */
    public static void receive(LunarPayload payload) {
        // The new dimension is compared before being overwritten. Because the stored value starts
        // as null, the first payload always discards the forecast.
        if (!payload.sourceDim().equals(sourceDim)) {
            forecast = null; // la dimension source a change : forecast a recreer
        }
        pocketDim = payload.pocketDim();
        sourceDim = payload.sourceDim();
        tag = payload.forecast();
        // The next forecastFor reloads the forecast from this tag.
        dirty = true;
    }

    /** Oublie l'etat lunaire du bocal. */
    public static void clear() {
        pocketDim = null;
        sourceDim = null;
        tag = null;
        forecast = null;
        forecastLevel = null;
        lastEvent = null;
        // clear does not reset failed, dirty or the resolved methods.
        noticesFailed = false;
    }

    /** Les evenements lunaires s'appliquent au monde client du bocal dont le ciel est actif. */
    private static boolean applies(Level level) {
        return level instanceof ClientLevel client
                && Config.lunarEvents()
                && tag != null
                && pocketDim != null
                && client.dimension().location().equals(pocketDim)
                && SkySync.skyActive(client);
    }

    /**
     * Le forecast lunaire client du bocal courant, ou empty : hors bocal,
     * option desactivee, ciel inactif, Enhanced Celestials absent ou
     * incompatible. Le forecast est recree si besoin et recharge du dernier
     * etat recu avant usage.
     */
    public static Optional<Object> forecastFor(Level level) {
        if (failed || !applies(level)) {
            return Optional.empty();
        }
        ClientLevel client = (ClientLevel) level;
        try {
            // A load failure also reaches the catch below and disables everything for good.
            if (forecast == null || forecastLevel != client) {
                forecast = create(client);
                forecastLevel = client;
                dirty = true;
                lastEvent = null; // nouveau forecast : aucune comparaison
            }
            if (dirty) {
                dirty = false;
                load.invoke(forecast, tag);
            }
            return Optional.of(forecast);
        } catch (Throwable e) {
            // incompatibilite d'Enhanced Celestials : desactivation definitive, une ligne
            failed = true;
            forecast = null;
            LOGGER.info("[Planarium Panorama] Enhanced Celestials : evenements lunaires "
                    + "dans le bocal desactives ({})", e.toString());
            return Optional.empty();
        }
    }

    /**
     * Instancie {@code LunarForecast(LUNAR_FORECAST_WORLD_DATA, level, reglages)}
     * avec les reglages lunaires de la dimension source, et resout les methodes
     * utilisees ensuite.
     */
    private static Object create(ClientLevel level) throws Exception {
        Class<?> main = Class.forName("dev.corgitaco.enhancedcelestials2core.EnhancedCelestials");
        Class<?> registries = Class.forName("dev.corgitaco.enhancedcelestials2core.api.EnhancedCelestialsRegistry");
        Class<?> forecastClass = Class.forName("dev.corgitaco.enhancedcelestials2core.api.lunarevent.LunarForecast");
        Object key = main.getField("LUNAR_FORECAST_WORLD_DATA").get(null);
        ResourceKey settingsKey = (ResourceKey) registries.getField("LUNAR_DIMENSION_SETTINGS_KEY").get(null);
        Registry settings = level.registryAccess().registryOrThrow(settingsKey);
        // Missing settings throw, and through forecastFor's catch they disable the integration
        // permanently.
        Optional<Holder> holder = settings.getHolder(sourceDim);
        if (holder.isEmpty()) {
            throw new IllegalStateException("pas de reglages lunaires pour " + sourceDim);
        }
        Constructor<?> constructor = null;
        // The last public three-argument constructor found is used, with arguments passed as key,
        // level, settings.
        for (Constructor<?> candidate : forecastClass.getConstructors()) {
            if (candidate.getParameterCount() == 3) {
                constructor = candidate;
            }
        }
        if (constructor == null) {
            throw new NoSuchMethodException("LunarForecast(key, level, settings)");
        }
        // These are re-resolved on each create. tick and notices use the cached ones.
        load = forecastClass.getMethod("load", CompoundTag.class);
        tick = forecastClass.getMethod("tick");
        currentEvent = forecastClass.getMethod("currentLunarEventHolder");
        return constructor.newInstance(key, level, holder.get());
    }

    /**
     * Avance le cycle lunaire du forecast client et relaie les messages des
     * evenements. Hors bocal ou sur un autre monde, le dernier evenement vu
     * est oublie.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A pause, or a forecast not yet created, keeps lastEvent so that no notice repeats across
        // it. Leaving the pocket or the world forgets it.
        if (forecast == null || mc.level == null || mc.isPaused() || forecastLevel != mc.level
                || !applies(mc.level)) {
            if (mc.level == null || forecastLevel != mc.level || !applies(mc.level)) {
                lastEvent = null; // le prochain evenement vu n'est compare a rien
            }
            return;
        }
        try {
            tick.invoke(forecast);
        } catch (Throwable e) {
            // A tick failure disables the integration silently. forecastFor then returns empty.
            failed = true;
            forecast = null;
            return;
        }
        notices(mc);
    }

    /** Messages des evenements lunaires, relayes au joueur. */
    private static void notices(Minecraft mc) {
        if (noticesFailed || mc.player == null) {
            return;
        }
        try {
            Object current = currentEvent.invoke(forecast);
            updateNotices(current, mc.player::displayClientMessage);
        } catch (Throwable e) {
            // les messages lunaires sont un agrement : desactives a la premiere erreur
            noticesFailed = true;
            LOGGER.debug("[Planarium Panorama] Enhanced Celestials : messages lunaires du bocal desactives", e);
        }
    }

    /**
     * Transition d'evenement lunaire : la notification de fin de l'ancien puis
     * celle de debut du nouveau. Sans evenement precedent ou sans changement,
     * rien n'est affiche.
     */
    private static void updateNotices(Object current, BiConsumer<Component, Boolean> display) throws Exception {
        Object previous = lastEvent;
        lastEvent = current;
        // The first event after a reset is only recorded. A null on either side, or an unchanged
        // event, shows nothing.
        if (previous == null || current == null || previous.equals(current)) {
            return;
        }
        // The end notice of the old event is sent before the start notice of the new one.
        notice(((Holder) previous).value(), "endNotification", display);
        notice(((Holder) current).value(), "startNotification", display);
    }

    /** Une notification d'evenement lunaire : rien si absente ou de type
     *  {@code NONE}, sinon {@code customTranslationTextComponent().getComponent()}
     *  affiche dans la barre d'action pour {@code HOT_BAR}, dans le chat sinon. */
    private static void notice(Object lunarEvent, String which, BiConsumer<Component, Boolean> display)
            throws Exception {
        // Methods are looked up on the runtime class of each event, so renamed members throw and
        // disable notices.
        Optional<?> notification = (Optional) lunarEvent.getClass().getMethod(which).invoke(lunarEvent);
        if (notification.isEmpty()) {
            return;
        }
        Object value = notification.get();
        String type = String.valueOf(value.getClass().getMethod("notificationType").invoke(value));
        if ("NONE".equals(type)) {
            return;
        }
        Object text = value.getClass().getMethod("customTranslationTextComponent").invoke(value);
        Component component = (Component) text.getClass().getMethod("getComponent").invoke(text);
        // true sends the message to the action bar, and false sends it to chat.
        display.accept(component, "HOT_BAR".equals(type));
    }
}
