/*
 * Polls a web store over outbound HTTP and applies the rank orders it returns. On server start the
 * JSON config is read, and created with defaults if absent. When the config is usable, one daemon
 * thread fetches pending orders at a fixed delay and parses them. It hands each batch to the
 * server thread, which applies it through the VIP, sponsor and resource-bomb services, and the
 * outcomes are posted back as acknowledgements. Volatile statics share settings, the server handle
 * and diagnostics between that thread and the server thread. Operators can check link status or
 * send the store a subscription-to-player link request.
 */
package com.solvinix.economy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.solvinix.Ranks;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Ranks : applique les grades commandes sur la boutique web.
 *
 *   config/ranks-boutique-web.json   { "enabled": true,
 *                                      "url": "...",
 *                                      "token": "...",
 *                                      "intervalSeconds": 90 }
 *
 * Toutes les intervalSeconds : GET /api/ranks/pending -> applique -> POST /api/ranks/ack.
 * Sortante seulement : le serveur interroge le site.
 */
@EventBusSubscriber(modid = "ranks")
public final class WebStoreLink {
    /**
     * Static-only holder; the event bus calls the annotated static methods, so no instance is ever
     * needed.
     */
    private WebStoreLink() {}

    /**
     * Shared by the default config writer and every request body; HTML escaping is off so
     * characters such as < or = are sent as written.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Used both as the connect timeout of the client and as the per-request timeout, so one call
     * can block the worker for up to roughly this long per phase.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(15);

    private record Settings(boolean enabled, String url, String token, int intervalSeconds) {
        /**
         * The link runs only when enabled, the token has non-blank text and the URL begins with
         * "http", which also admits "https". A blank token disables it even if enabled is true.
         */
        boolean usable() { return enabled && !token.isBlank() && url.startsWith("http"); }
    }

    /** Une commande a appliquer, telle que renvoyee par le site. */
    private record Cmd(String id, String pseudo, String action, String tier, int days, String sub, int months, String friend) {}

    /**
     * Starts disabled so the status command reports the link as off until the config has been
     * read. Volatile because the worker thread and the server thread both read it.
     */
    private static volatile Settings settings = new Settings(false, "", "", 90);
    private static ScheduledExecutorService pool;
    private static HttpClient http;
    private static volatile MinecraftServer server;
    /**
     * Epoch milliseconds of the last pending fetch that returned 200 and parsed; zero means no
     * success since start.
     */
    private static volatile long lastPollOk;
    private static volatile String lastError = "";
    private static volatile long lastErrorLogged;
    /**
     * Counts orders acknowledged as ok; incremented only inside applyAll, which runs on the server
     * thread.
     */
    private static volatile int applied;

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        server = event.getServer();
        // Preloaded before the config check, so it happens even when the web link stays off.
        VipDeliveryService.preload(server);

        settings = loadSettings();
        if (!settings.usable()) {
            Ranks.LOGGER.info("[boutique web] off (config/ranks-boutique-web.json: enabled + url + token)");
            return;
        }

        http = HttpClient.newBuilder().connectTimeout(HTTP_TIMEOUT).build();
        pool = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Ranks-WebStore");
            t.setDaemon(true);
            return t;
        });
        int every = settings.intervalSeconds();
        // The first poll fires after 20 s, then each next one waits the full interval after the
        // previous poll ends, so polls on the single thread never overlap.
        pool.scheduleWithFixedDelay(WebStoreLink::pollSafely, 20, every, TimeUnit.SECONDS);
        Ranks.LOGGER.info("[boutique web] ON: {} every {} s", settings.url(), every);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Interrupts any poll in progress; clearing server makes a poll that still starts
        // afterwards return at once.
        if (pool != null) pool.shutdownNow();
        pool = null;
        server = null;
    }

    // ------------------------------------------------------------------
    // Config
    // ------------------------------------------------------------------

    private static Settings loadSettings() {
        Path f = FMLPaths.CONFIGDIR.get().resolve("ranks-boutique-web.json");
        try {
            if (!Files.exists(f)) {
                var o = new com.google.gson.JsonObject();
                o.addProperty("enabled", false);
                o.addProperty("url", "");
                o.addProperty("token", "");
                o.addProperty("intervalSeconds", 90);
                // Defaults are written with enabled false, and the same file is then read back
                // below, so a first start yields disabled settings.
                Files.writeString(f, GSON.toJson(o));
                Ranks.LOGGER.info("[boutique web] {} created (fill url + token, set enabled to true)", f.getFileName());
            }
            var o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            String url = str(o, "url", "").trim().replaceAll("/+$", "");
            // Clamped to 30..3600 seconds: 10 becomes 30, 5000 becomes 3600, and a missing key
            // gives 90. A non-numeric value throws and lands in the catch, turning the link off.
            int every = Math.max(30, Math.min(3600, o.has("intervalSeconds") ? o.get("intervalSeconds").getAsInt() : 90));
            return new Settings(o.has("enabled") && o.get("enabled").getAsBoolean(),
                    url, str(o, "token", "").trim(), every);
        } catch (Exception e) {
            // Any read, parse or type error disables the link instead of failing server start.
            Ranks.LOGGER.error("[boutique web] cannot read {}: link off", f, e);
            return new Settings(false, "", "", 90);
        }
    }

    private static String str(com.google.gson.JsonObject o, String k, String def) {
        // Falls back to the default when the key is absent or holds null, an object or an array. A
        // numeric primitive comes back as its string form.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def;
    }

    // ------------------------------------------------------------------
    // Boucle de relevage pending / ack
    // ------------------------------------------------------------------

    private static void pollSafely() {
        try {
            // Catching here keeps the scheduled task alive; an exception escaping a fixed-delay
            // task would cancel every later run.
            poll();
        } catch (Exception e) {
            // reseau coupe, boutique injoignable : on retentera dans N secondes
            error(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static void poll() throws Exception {
        MinecraftServer srv = server;
        // Snapshot taken once, so a stop mid-poll cannot swap the server between the fetch and the
        // submit.
        if (srv == null) return;

        HttpResponse<String> res = http.send(request("/api/ranks/pending")
                .GET().build(), HttpResponse.BodyHandlers.ofString());
        // A non-200 fetch records the error but leaves lastPollOk unchanged, so the status command
        // keeps showing the age of the last real success.
        if (res.statusCode() != 200) {
            error("HTTP " + res.statusCode() + " on /api/ranks/pending");
            return;
        }

        List<Cmd> cmds = parse(res.body());
        // Set only after parse succeeds; a body that is not a JSON object throws first and is
        // reported by pollSafely.
        lastPollOk = System.currentTimeMillis();
        lastError = "";
        if (cmds.isEmpty()) return;

        // Grades appliques DANS le thread serveur, puis accuses
        JsonArray results = srv.submit(() -> applyAll(srv, cmds)).get(60, TimeUnit.SECONDS);
        // Empty when every order hit a temporary error, so no ack is sent and those orders stay
        // pending.
        if (results.isEmpty()) return;

        var body = new JsonObject();
        body.add("results", results);
        HttpResponse<String> ack = http.send(request("/api/ranks/ack")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build(),
                HttpResponse.BodyHandlers.ofString());
        if (ack.statusCode() != 200) {
            error("HTTP " + ack.statusCode() + " on /api/ranks/ack (the commands will come back: harmless)");
        }
    }

    private static HttpRequest.Builder request(String path) {
        // Reads the current settings on each call and authenticates every request with the token
        // as a bearer credential.
        return HttpRequest.newBuilder(URI.create(settings.url() + path))
                .timeout(HTTP_TIMEOUT)
                .header("Authorization", "Bearer " + settings.token())
                .header("User-Agent", "Ranks-WebStore");
    }

    private static List<Cmd> parse(String json) {
        List<Cmd> out = new ArrayList<>();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // A body without a commands array is treated as having no orders.
        if (!root.has("commands")) return out;
        for (JsonElement e : root.getAsJsonArray("commands")) {
            try {
                JsonObject o = e.getAsJsonObject();
                // id, pseudo and action are mandatory: a missing one makes get return null, the
                // resulting exception is caught below, and only that order is skipped. Absent
                // optional fields become tier "", days 0, sub "?", months -1 and friend "".
                out.add(new Cmd(o.get("id").getAsString(),
                        o.get("pseudo").getAsString(),
                        o.get("action").getAsString(),
                        o.has("tier") && !o.get("tier").isJsonNull() ? o.get("tier").getAsString() : "",
                        o.has("days") ? o.get("days").getAsInt() : 0,
                        str(o, "sub", "?"),
                        o.has("months") && !o.get("months").isJsonNull() ? o.get("months").getAsInt() : -1,
                        o.has("friend") && !o.get("friend").isJsonNull() ? o.get("friend").getAsString() : ""));
            } catch (RuntimeException ex) {
                Ranks.LOGGER.warn("[boutique web] malformed command skipped: {}", e);
            }
        }
        return out;
    }

    private static JsonArray applyAll(MinecraftServer srv, List<Cmd> cmds) {
        JsonArray results = new JsonArray();
        for (Cmd c : cmds) {
            // A fresh capture per order, so one order's reply never leaks into the next order's
            // message.
            var cap = new Capture();
            // Permission level 4 with an overworld origin lets the services run as a
            // full-permission command source named after the store.
            var src = new CommandSourceStack(cap, Vec3.ZERO, Vec2.ZERO,
                    srv.overworld(), 4, "Boutique web",
                    Component.literal("Boutique web"), srv, null);
            int r;
            switch (c.action()) {
                // Days are raised to at least 1 for set, gift and bomb: a missing or zero days
                // value delivers 1 day.
                case "set" -> r = VipDeliveryService.set(src, c.pseudo(), c.tier(),
                        Math.max(1, c.days()), c.months());
                case "gift" -> r = SponsorService.deliver(src, c.pseudo(), Math.max(1, c.days()),
                        c.id(), c.friend());
                case "remove" -> r = VipDeliveryService.remove(src, c.pseudo());
                case "bomb" -> r = ResourceBombService.webGrant(src, c.pseudo(), c.id(), c.tier(),
                        Math.max(1, c.days()));
                default -> {
                    cap.last = "action inconnue : " + c.action();
                    r = 0;
                }
            }
            // Only the last message a service sent is kept; it drives both the retry check and the
            // ack text.
            String msg = cap.last;
            // Erreur TEMPORAIRE : on n'acquitte PAS, le site la re-servira au prochain tir.
            if (r <= 0 && (msg.startsWith("Base de donnees indisponible") || msg.startsWith("Impossible d'ecrire"))) {
                Ranks.LOGGER.warn("[boutique web] {} {} for {}: {} (retried at the next poll)",
                        c.action(), c.tier(), c.pseudo(), msg);
                continue;
            }

            // "remove" sur un joueur sans VIP = deja retire (retry) : on acquitte.
            // "gift" ou "bomb" rejoue = id deja traite : on acquitte.
            boolean ok = r > 0
                    || ("remove".equals(c.action()) && msg.contains("ni VIP"))
                    || ("gift".equals(c.action()) && msg.contains("deja traitee"))
                    || ("bomb".equals(c.action()) && msg.contains("deja traitee"));
            Ranks.LOGGER.info("[boutique web] {} {} {}j for {} (subscription {}): {} {}",
                    c.action(), c.tier(), c.days(), c.pseudo(), c.sub(), ok ? "OK" : "FAILED", msg);
            if (ok) applied++;

            // Each acknowledged order reports its id, the ok flag and the service's last message.
            var o = new JsonObject();
            o.addProperty("id", c.id());
            o.addProperty("ok", ok);
            o.addProperty("message", msg);
            results.add(o);
        }
        return results;
    }

    /** Source de commande bidon : capture le dernier message (la reponse d'un grade). */
    private static final class Capture implements CommandSource {
        String last = "";
        @Override public void sendSystemMessage(Component c) { last = c.getString(); }
        @Override public boolean acceptsSuccess() { return true; }
        @Override public boolean acceptsFailure() { return true; }
        @Override public boolean shouldInformAdmins() { return true; }
    }

    // ------------------------------------------------------------------
    // Diagnostic + liaison manuelle (OP)
    // ------------------------------------------------------------------

    private static void error(String what) {
        lastError = what;
        long now = System.currentTimeMillis();
        // lastErrorLogged starts at zero, so the first error always logs. Example: errors at 0, 5
        // and 11 minutes log at 0 and 11, while lastError still updates each time.
        if (now - lastErrorLogged > 600_000) { // au plus une fois par 10 min
            lastErrorLogged = now;
            Ranks.LOGGER.warn("[boutique web] {}", what);
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Registers /rank admin boutique etat and /rank admin boutique lier <abonnement> <pseudo>,
        // both limited to permission level 2.
        event.getDispatcher().register(Commands.literal("rank")
                .then(Commands.literal("admin").requires(src -> src.hasPermission(2))
                        .then(Commands.literal("boutique")
                                .then(Commands.literal("etat")
                                        .executes(ctx -> state(ctx.getSource())))
                                .then(Commands.literal("lier")
                                        .then(Commands.argument("abonnement", StringArgumentType.word())
                                                .then(Commands.argument("pseudo", StringArgumentType.word())
                                                        .executes(ctx -> link(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "abonnement"),
                                                                StringArgumentType.getString(ctx, "pseudo"))))))))
        );
    }

    private static int state(CommandSourceStack src) {
        Settings s = settings;
        String text;
        if (!s.usable()) {
            text = "Liaison avec le site : desactivee (config/ranks-boutique-web.json).";
        } else {
            // The contact age is whole seconds: 95 400 ms since the last success prints 95 s.
            text = "Liaison avec " + s.url() + " : active, toutes les " + s.intervalSeconds() + " s. "
                    + (lastPollOk > 0
                    ? "Dernier contact reussi il y a " + ((System.currentTimeMillis() - lastPollOk) / 1000) + " s. "
                    : "Aucun contact reussi depuis le demarrage. ")
                    + applied + " grade(s) traite(s) depuis le demarrage."
                    + (lastError.isEmpty() ? "" : " Derniere erreur : " + lastError);
        }
        // Green only when the link is usable and no error has been recorded since the last good
        // fetch; otherwise yellow.
        src.sendSuccess(() -> Component.literal("[Boutique web] " + text)
                .withStyle(s.usable() && lastError.isEmpty() ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
        return 1;
    }

    private static int link(CommandSourceStack src, String sub, String pseudo) {
        Settings s = settings;
        // A null pool means polling never started, so there is no worker to carry the request.
        if (!s.usable() || pool == null) {
            src.sendFailure(Component.literal("[Boutique web] Liaison desactivee (config/ranks-boutique-web.json)."));
            return 0;
        }
        // Format d'identifiant d'abonnement verifie avant tout envoi au site
        if (!sub.matches("I-[A-Z0-9]{6,30}")) {
            src.sendFailure(Component.literal("[Boutique web] Identifiant d'abonnement invalide (format I-XXXXXXXX, visible dans PayPal)."));
            return 0;
        }
        MinecraftServer srv = src.getServer();
        // Names the requesting player, or the source's text name when run from the console or
        // another non-player source.
        String by = src.getEntity() instanceof ServerPlayer p ? p.getGameProfile().getName()
                : src.getTextName();
        var body = new JsonObject();
        body.addProperty("sub", sub);
        body.addProperty("pseudo", pseudo);
        body.addProperty("by", by);
        src.sendSuccess(() -> Component.literal("[Boutique web] Demande envoyee au site...")
                .withStyle(ChatFormatting.GRAY), false);

        // The HTTP call runs on the worker so the server thread never blocks on the network; the
        // reply is posted back below.
        pool.execute(() -> {
            String reply;
            boolean ok = false;
            try {
                HttpResponse<String> res = http.send(request("/api/ranks/link")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build(),
                        HttpResponse.BodyHandlers.ofString());
                JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
                if (res.statusCode() == 200) {
                    ok = true;
                    boolean queued = o.has("queued") && o.get("queued").getAsBoolean();
                    reply = "Abonnement " + sub + " (" + str(o, "tier", "?") + ", " + str(o, "status", "?")
                            + ") lie a " + pseudo
                            + (queued ? " : grade envoye pour " + o.get("days").getAsInt()
                            + " jours, applique d'ici " + s.intervalSeconds() + " s."
                            : " : pas de grade envoye (abonnement non actif).");
                } else {
                    reply = "Refuse par le site (" + res.statusCode() + ") : "
                            + str(o, "statusMessage", str(o, "message", "?"));
                }
            } catch (Exception e) {
                // Network failures, non-JSON bodies and field type errors all end up here.
                reply = "Site injoignable : " + e.getMessage();
            }
            // Copied into effectively final locals so the lambda can capture them.
            String text = reply;
            boolean good = ok;
            // Chat output is sent from the server thread rather than from the worker.
            srv.execute(() -> {
                if (good) src.sendSuccess(() -> Component.literal("[Boutique web] " + text)
                        .withStyle(ChatFormatting.GREEN), true);
                else src.sendFailure(Component.literal("[Boutique web] " + text));
            });
            Ranks.LOGGER.info("[boutique web] link {} -> {} by {}: {}", sub, pseudo, by, text);
        });
        return 1;
    }
}
