/*
 * Announces grade promotions that have already been applied. A promotion reaches people in four
 * ways: a card packet to the promoted player right away, toasts to everyone else right away for a
 * phase change or the final grade, a reward popup to an online mentor right away, and a chat line
 * sent later. announce builds a Promo and queues it in PENDING. tick advances a shared tick
 * counter and calls flush once the burst has been quiet for QUIET_TICKS or has lasted
 * WINDOW_TICKS. flush sends one line per promotion, or a single grouped line when more than
 * GROUP_ABOVE are queued. With the GG option on, each flushed line registers a Card whose id is
 * built into a /rank gg command, and gg later resolves that id. All state is static, so tick must
 * run regularly and shutdown resets everything.
 */
package com.solvinix.promotion;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.GradeLoader;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.StatType;
import com.solvinix.integration.HudCreatorIntegration;
import com.solvinix.network.PopupPacket;
import com.solvinix.network.PromotionCardPacket;
import com.solvinix.social.ChatFormat;
import com.solvinix.social.ChatLines;
import com.solvinix.social.PromoLine;
import com.solvinix.social.RankGlyphs;
import com.solvinix.social.SocialToasts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Annonce les promotions : carte visuelle immediate au joueur promu, toasts aux
 * autres joueurs, puis lignes de chat lissees par fenetre de rafale (groupees
 * au-dela de quelques promotions) avec un bouton GG optionnel.
 */
public final class PromotionAnnouncer {

    /** Silence apres une promotion avant d'annoncer (laisse les montees finir). */
    private static final int QUIET_TICKS = 30;
    /** Une rafale est annoncee d'un bloc dans cette fenetre meme si elle continue. */
    private static final int WINDOW_TICKS = 60;
    /** Au-dela de 2 promotions dans la fenetre on passe en une seule ligne groupee. */
    private static final int GROUP_ABOVE = 2;

    /** Couleurs du rendu. */
    static final int T = 0xC9CFDA, GOLD = 0xFFD24A, DIM = 0x8C95A5, BAR_OFF = 0x3A4150;
    static final int MENTOR = 0x6FE36F, NAME_FALLBACK = 0xEEF1F6, GG = 0x55FF55, GG_PINK = 0xFF6F8F;
    private static final String ARROW = " ➜ ";

    /**
     * Static-only holder; never instantiated.
     */
    private PromotionAnnouncer() {}

    /** Une promotion constatee, conservee jusqu'au flush. */
    private record Promo(UUID uuid, String name, net.minecraft.network.chat.MutableComponent nameComp,
                         GradeDefinition from, GradeDefinition to, int fromIdx, int toIdx, int total,
                         String marker, @Nullable UUID mentor, boolean mentorRewarded) {
        /**
         * Drives the NOUVELLE PHASE title and the extra phase glyphs around the from and to grade
         * names in cardLine.
         */
        boolean phaseChange() { return from.phase() != to.phase(); }
        /**
         * True when the target is the last index, e.g. total 12 and toIdx 11.
         */
        boolean ultimate() { return toIdx >= total - 1; }
        /**
         * Grades climbed, never below 1; for example from 3 to 6 gives 3, which shows "+3 grades".
         */
        int steps() { return Math.max(1, toIdx - fromIdx); }
    }

    /**
     * Promotions waiting for the next flush; chat lines follow insertion order.
     */
    private static final List<Promo> PENDING = new ArrayList<>();
    /**
     * Counts tick calls rather than wall time; windowStart and lastAdd are measured against it.
     */
    private static long clock;
    /**
     * Clock value when the first promotion of the current burst was queued.
     */
    private static long windowStart;
    /**
     * Clock value of the most recent queued promotion, so each new promotion extends the quiet
     * period.
     */
    private static long lastAdd;

    /**
     * Signale une promotion deja appliquee (grade {@code fromGradeIdx} -> {@code toGradeIdx}).
     * {@code mentorRewarded} annexe un bloc de recompense mentor contextuel. No-op
     * si {@code toGradeIdx} n'est pas reellement superieur ou sort des bornes.
     */
    public static void announce(ServerPlayer player, PlayerRankData data,
                                int fromGradeIdx, int toGradeIdx, boolean mentorRewarded) {
        // A null loader means no grades are available, so nothing is announced.
        var gl = Ranks.getGradeLoader();
        if (player == null || data == null || gl == null) return;
        // Equal indexes and demotions are ignored.
        if (toGradeIdx <= fromGradeIdx) return;
        int total = gl.getGradeCount();
        if (toGradeIdx >= total || fromGradeIdx < 0) return;

        GradeDefinition from = gl.getGrade(fromGradeIdx);
        GradeDefinition to = gl.getGrade(toGradeIdx);
        // Null on the final grade; then there are no requirements, and the next grade's name and
        // colour go out as "" and 0.
        GradeDefinition next = toGradeIdx + 1 < total ? gl.getGrade(toGradeIdx + 1) : null;
        String name = player.getName().getString();
        boolean ultimate = toGradeIdx >= total - 1;
        boolean phase = from.phase() != to.phase();
        // At most the two least advanced requirements of the next grade are encoded as s1 and s2.
        List<Req> reqs = next != null ? requirements(data, next, gl) : List.of();
        String s1 = reqs.size() > 0 ? PromoLine.stat(reqs.get(0).label, reqs.get(0).permille, reqs.get(0).text) : "";
        String s2 = reqs.size() > 1 ? PromoLine.stat(reqs.get(1).label, reqs.get(1).permille, reqs.get(1).text) : "";
        // Bit 1 marks a phase change and bit 2 the final grade; a final grade that also changes
        // phase gives 3.
        int flags = (phase ? 1 : 0) | (ultimate ? 2 : 0);

        // The marker packs the promotion's details into one string, which cardLine and groupLine
        // reuse as the hover payload of every chat piece built from this Promo.
        String marker = PromoLine.encode(player.getUUID(), name, fromGradeIdx, toGradeIdx, total,
                from.displayName(), from.color(), from.phase(),
                to.displayName(), to.color(), to.phase(), flags,
                System.currentTimeMillis(),
                next != null ? next.displayName() : "", next != null ? next.color() : 0, s1, s2);
        // The styled name is built once here; each chat line appends a copy so no two lines share
        // one mutable component.
        ChatFormat.Badge badge = ChatLines.badgeOf(data, to);
        Style interact = ChatFormat.interactStyle(name, ChatLines.hoverText(player.getUUID(), name, data, to));
        var nameComp = ChatFormat.name(name, ChatLines.animatedColors(data), ChatFormat.nameColor(badge), interact);

        UUID mentor = data.getMentor();
        Promo p = new Promo(player.getUUID(), name, nameComp, from, to, fromGradeIdx, toGradeIdx, total,
                marker, mentor, mentorRewarded);

        // ── 1. Carte visuelle immediate au joueur promu ──
        String hint = reqs.isEmpty() ? "" : reqs.get(0).label.toLowerCase(Locale.ROOT) + " " + reqs.get(0).text;
        // The final grade takes priority over a phase change: a promotion that is both sends kind
        // 2.
        int kind = ultimate ? 2 : phase ? 1 : 0;
        PacketDistributor.sendToPlayer(player, new PromotionCardPacket(kind, from.displayName(), from.color(),
                from.phase(), to.displayName(), to.color(), to.phase(), toGradeIdx + 1, total,
                p.steps(), next != null ? next.displayName() : "", next != null ? next.color() : 0, hint,
                phase ? unlocks(from, to) : ""));

        // ── 2. Annonce globale IMMEDIATE (hors rafale) ──
        var server = player.server;
        // Ordinary promotions within a phase get no toast; they only appear later in chat.
        if (server != null && (phase || ultimate)) {
            net.minecraft.network.chat.MutableComponent title = Component.literal(name)
                    .withStyle(s -> s.withColor(NAME_FALLBACK));
            if (ultimate) title.append(colored(" grade ultime !", GOLD));
            else title.append(colored(p.steps() > 1 ? " +" + p.steps() + " grades" : " promu", GOLD));
            net.minecraft.network.chat.MutableComponent l2 = colored(from.displayName(), from.color())
                    .append(colored(ARROW, GOLD))
                    .append(ultimate ? rainbow(to.displayName(), 0.1f, false) : colored(to.displayName(), to.color()));
            RanksPopups.Toast t = RanksPopups.Toast
                    .of(RanksPopups.gradeIcon(to.phase(), to.color(), ultimate), title, l2, to.color())
                    .right(ultimate ? (toGradeIdx + 1) + "/" + total : "Phase " + to.phase());
            // The promoted player is skipped because they already got the card.
            for (ServerPlayer o : server.getPlayerList().getPlayers()) {
                if (!o.getUUID().equals(player.getUUID())) RanksPopups.toast(o, t);
            }
        }

        // ── 3. Recompense mentor contextuelle, IMMEDIATE (hors rafale) ──
        if (server != null && mentorRewarded && mentor != null) {
            // The mentor popup is sent only if the mentor is online; otherwise the reward is not
            // shown here.
            ServerPlayer m = server.getPlayerList().getPlayer(mentor);
            if (m != null) RanksPopups.reward(m, "Mentorat", "", colored("Filleul ", 0xAAB3C2)
                    .append(colored(name, NAME_FALLBACK)).append(colored(ARROW, GOLD))
                    .append(colored(to.displayName(), to.color())));
        }

        // ── 4. Le texte passe par la fenetre de rafale (lissage) ──
        if (PENDING.isEmpty()) windowStart = clock;
        // Reset on every add, so a steady stream keeps postponing the quiet-based flush until the
        // window cap applies.
        lastAdd = clock;
        PENDING.add(p);
        // Caps the queue at 64 by flushing at once; with a null server, flush empties the queue
        // without sending.
        if (PENDING.size() > 64) flush(server);
    }

    // ───────────────────────── flush de la fenetre de rafale ─────────────────────────

    /** Annonce ce qui reste en attente puis reinitialise l'etat et les cartes GG (fermeture serveur). */
    public static void shutdown(MinecraftServer server) {
        // Pending lines go out before the state below is cleared.
        if (!PENDING.isEmpty()) flush(server);
        PENDING.clear();
        CARDS.clear();
        // Card ids start again at 1 after a reset.
        clock = 0; windowStart = 0; lastAdd = 0; nextCardId = 1;
    }

    /**
     * Must be called once per server tick. Example: one promotion queued at clock 100 with nothing
     * after it flushes when clock reaches 130. Promotions every 10 ticks from 100 never leave 30
     * quiet ticks, so the window cap flushes at 160.
     */
    public static void tick(MinecraftServer server) {
        clock++;
        if (PENDING.isEmpty()) return;
        if (clock - lastAdd >= QUIET_TICKS || clock - windowStart >= WINDOW_TICKS) flush(server);
    }

    private static void flush(MinecraftServer server) {
        // The queue is emptied before any check, so a null server or an empty batch still leaves
        // nothing queued.
        java.util.List<Promo> batch = new ArrayList<>(PENDING);
        PENDING.clear();
        if (server == null || batch.isEmpty()) return;

        // Les promus ne voient jamais leur propre bouton GG.
        boolean gg = Ranks.getConfig() != null && Ranks.getConfig().isPromotionGgButton();
        // Three or more promotions collapse into one grouped line; one or two each get a full card
        // line.
        if (batch.size() > GROUP_ABOVE) {
            int id = gg ? register(batch) : 0;
            net.minecraft.network.chat.MutableComponent line = groupLine(batch, gg ? id : 0);
            // The version without a button goes to players whose only promotions in the batch are
            // their own; when GG is off, both variables hold the same line.
            net.minecraft.network.chat.MutableComponent noGg = gg ? groupLine(batch, 0) : line;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                boolean onlySelf = true;
                // onlySelf stays true only if every entry belongs to this player, e.g. one player
                // promoted three times in one burst.
                for (Promo pr : batch) { if (!pr.uuid.equals(p.getUUID())) { onlySelf = false; break; } }
                p.sendSystemMessage(onlySelf ? noGg : line);
            }
            // The console always gets the version without a GG button.
            server.sendSystemMessage(noGg);
            return;
        }
        for (Promo pr : batch) {
            // Each promotion registers its own card, so each GG button targets one promoted
            // player.
            int id = gg ? register(List.of(pr)) : 0;
            net.minecraft.network.chat.MutableComponent pub = cardLine(pr, false, gg ? id : 0);
            net.minecraft.network.chat.MutableComponent self = gg ? cardLine(pr, false, 0) : pub;
            // The mentor view adds "Ton filleul" and, when rewarded, the mentorship tag; it exists
            // only if a mentor is set.
            net.minecraft.network.chat.MutableComponent mentorView = pr.mentor != null
                    ? cardLine(pr, true, gg ? id : 0) : null;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                java.util.UUID u = p.getUUID();
                // Priority: the promoted player sees their own line without a button, then the
                // mentor sees the mentor view, then everyone else sees the public line.
                if (u.equals(pr.uuid)) p.sendSystemMessage(self);
                else if (mentorView != null && u.equals(pr.mentor)) p.sendSystemMessage(mentorView);
                else p.sendSystemMessage(pub);
            }
            server.sendSystemMessage(self);
        }
    }

    // ───────────────────────── lignes de chat ─────────────────────────

    /** Carte d'une promotion (montee ou grade ultime). */
    private static net.minecraft.network.chat.MutableComponent cardLine(Promo p, boolean mentorView, int ggId) {
        // Keeps only the 24 RGB bits of the configured colour.
        int col = p.to.color() & 0xFFFFFF;
        boolean top = p.ultimate();
        Style h = PromoLine.hoverStyle(p.marker, fallback(p));
        // g adds a click that runs /rank on top of the shared hover.
        Style g = h.withClickEvent(new net.minecraft.network.chat.ClickEvent(
                net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/rank"));
        // The final grade wins over a phase change for the title.
        String title = top ? "GRADE ULTIME" : p.phaseChange() ? "NOUVELLE PHASE" : "PROMOTION";

        net.minecraft.network.chat.MutableComponent line = net.minecraft.network.chat.Component.empty()
                .append(ChatFormat.lineMarker("system", p.uuid));
        line.append(net.minecraft.network.chat.Component.literal("⬆ ").setStyle(h
                .withColor(net.minecraft.network.chat.TextColor.fromRgb(top ? GOLD : col)).withBold(false)));
        line.append(net.minecraft.network.chat.Component.literal(title).setStyle(h
                .withColor(net.minecraft.network.chat.TextColor.fromRgb(GOLD)).withBold(true)));
        line.append(net.minecraft.network.chat.Component.literal("  ")
                .setStyle(net.minecraft.network.chat.Style.EMPTY.withBold(false)));
        if (mentorView) line.append(colored("Ton filleul ", T));
        line.append(p.nameComp.copy());
        line.append(colored(" devient ", T));
        line.append(RankGlyphs.component(RankGlyphs.phase(p.to.phase()), g));
        // The final grade name is drawn in bold rainbow; any other name is bold in its grade
        // colour.
        if (top) line.append(rainbowStyled(" " + p.to.displayName(), 0.1f, true, g));
        else line.append(net.minecraft.network.chat.Component.literal(" " + p.to.displayName()).setStyle(g
                .withColor(net.minecraft.network.chat.TextColor.fromRgb(col)).withBold(true)));
        line.append(colored(" !", T));
        // Starts an indented second line holding the from and to detail.
        line.append(colored("\n   ", T));
        // Phase glyphs only appear when the phase changes, so a promotion within one phase shows
        // plain names.
        if (p.phaseChange()) {
            line.append(RankGlyphs.component(RankGlyphs.phase(p.from.phase()), h)).append(colored(" ", T));
        }
        line.append(net.minecraft.network.chat.Component.literal(p.from.displayName())
                .setStyle(h.withColor(net.minecraft.network.chat.TextColor.fromRgb(p.from.color() & 0xFFFFFF))));
        line.append(colored(ARROW, GOLD));
        if (p.phaseChange()) {
            line.append(RankGlyphs.component(RankGlyphs.phase(p.to.phase()), h)).append(colored(" ", T));
        }
        line.append(net.minecraft.network.chat.Component.literal(p.to.displayName())
                .setStyle(h.withColor(net.minecraft.network.chat.TextColor.fromRgb(col))));
        // The climb count only appears when more than one grade was skipped at once.
        if (p.steps() > 1) line.append(colored("  (+" + p.steps() + " grades)", GOLD));
        line.append(colored("  ", T)).append(phaseBar(p.to.phase(), col, h));
        line.append(colored(" Phase " + p.to.phase(), DIM));
        // The mentorship tag is shown only to the mentor, and only when the reward was granted.
        if (mentorView && p.mentorRewarded) line.append(colored("  +mentorat", MENTOR));
        // An id of 0 means no button; register never returns 0.
        if (ggId > 0) line.append(colored("  ", T)).append(ggButton(ggId, p.name));
        return line;
    }

    /** Resume en une seule ligne quand la rafale est trop longue. */
    private static net.minecraft.network.chat.MutableComponent groupLine(java.util.List<Promo> batch, int ggId) {
        // The hover lists every promotion on its own line as name : from ➜ to.
        net.minecraft.network.chat.MutableComponent tip = net.minecraft.network.chat.Component.empty();
        for (int i = 0; i < batch.size(); i++) {
            Promo p = batch.get(i);
            if (i > 0) tip.append(net.minecraft.network.chat.Component.literal("\n"));
            tip.append(colored(p.name, NAME_FALLBACK)).append(colored(" : ", DIM))
                    .append(colored(p.from.displayName(), p.from.color())).append(colored(ARROW, GOLD))
                    .append(colored(p.to.displayName(), p.to.color()));
        }
        // The group hover carries the batch size and a gold colour in place of a single
        // promotion's marker.
        Style hover = PromoLine.hoverStyle(PromoLine.encodeGroup(batch.size(), GOLD), tip);
        net.minecraft.network.chat.MutableComponent line = net.minecraft.network.chat.Component.empty()
                .append(ChatFormat.lineMarker("system", batch.get(0).uuid));
        line.append(net.minecraft.network.chat.Component.literal("⬆ ")
                .setStyle(hover.withColor(net.minecraft.network.chat.TextColor.fromRgb(GOLD))));
        line.append(net.minecraft.network.chat.Component.literal(batch.size() + " promotions : ")
                .setStyle(hover.withColor(net.minecraft.network.chat.TextColor.fromRgb(T))));
        for (int i = 0; i < batch.size(); i++) {
            Promo p = batch.get(i);
            // Le grade de chaque promu porte son propre survol et un clic vers /rank.
            Style h = PromoLine.hoverStyle(p.marker, fallback(p))
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                            net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/rank"));
            if (i > 0) line.append(colored(", ", T));
            line.append(p.nameComp.copy()).append(colored(" ", T));
            line.append(RankGlyphs.component(RankGlyphs.phase(p.to.phase()), h));
            // In the grouped line the final grade is rainbow but not bold, unlike cardLine.
            if (p.ultimate()) line.append(rainbowStyled(" " + p.to.displayName(), 0.1f, false, h));
            else line.append(net.minecraft.network.chat.Component.literal(" " + p.to.displayName())
                    .setStyle(h.withColor(net.minecraft.network.chat.TextColor.fromRgb(p.to.color() & 0xFFFFFF))));
        }
        // A null name makes the button's tooltip address all promoted players.
        if (ggId > 0) line.append(colored("  ", T)).append(ggButton(ggId, null));
        return line;
    }

    /** Texte de secours du survol, sans animation. */
    private static net.minecraft.network.chat.Component fallback(Promo p) {
        var c = net.minecraft.network.chat.Component.empty();
        c.append(net.minecraft.network.chat.Component.literal(p.to.displayName())
                .withStyle(s -> s.withColor(p.to.color() & 0xFFFFFF).withBold(true)));
        // The grade number is 1-based: toIdx 4 of total 10 shows "grade 5/10".
        c.append(colored("  ·  Phase " + p.to.phase() + "  ·  grade " + (p.toIdx + 1) + "/" + p.total, 0xAAB3C2));
        c.append(net.minecraft.network.chat.Component.literal("\n")).append(colored("Avant : ", 0x6E7787))
                .append(colored(p.from.displayName(), p.from.color()));
        c.append(net.minecraft.network.chat.Component.literal("\n"))
                .append(colored("Clic : ma progression (/rank)", 0x6E7787));
        return c;
    }

    /** Barre de progression : 10 segments remplis selon la phase. */
    private static net.minecraft.network.chat.MutableComponent phaseBar(int phase, int rgb, Style h) {
        // The phase is clamped to 0..10; phase 3 gives 3 coloured and 7 dim squares, and phase 12
        // fills all 10.
        int p = Mth.clamp(phase, 0, 10);
        net.minecraft.network.chat.MutableComponent bar = net.minecraft.network.chat.Component.empty();
        if (p > 0) bar.append(net.minecraft.network.chat.Component.literal("■".repeat(p))
                .setStyle(h.withColor(net.minecraft.network.chat.TextColor.fromRgb(rgb)).withBold(false)));
        if (p < 10) bar.append(net.minecraft.network.chat.Component.literal("■".repeat(10 - p))
                .setStyle(h.withColor(net.minecraft.network.chat.TextColor.fromRgb(BAR_OFF)).withBold(false)));
        return bar;
    }

    /**
     * The button runs /rank gg with the card id, which is handled by gg.
     */
    private static net.minecraft.network.chat.MutableComponent ggButton(int id, @Nullable String who) {
        net.minecraft.network.chat.Component tip = net.minecraft.network.chat.Component
                .literal(who != null ? "Clique pour feliciter " + who + " !" : "Clique pour feliciter les promus !")
                .withStyle(s -> s.withColor(0xFFFF55))
                .append(net.minecraft.network.chat.Component.literal("\nIl recevra ton GG en popup")
                        .withStyle(s -> s.withColor(0xAAAAAA)));
        return net.minecraft.network.chat.Component.literal("[✦ GG]").withStyle(s -> s.withColor(GG).withBold(true)
                .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/rank gg " + id))
                .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                        net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT, tip)));
    }

    // ───────────────────────── bouton GG ─────────────────────────

    private static final int MAX_CARDS = 32;
    /**
     * Caps each card's giver set, so one card never holds more than 200 uuids.
     */
    private static final int MAX_GIVERS = 200; // garde memoire bornee pour gros serveurs
    /**
     * A card expires 10 minutes after its creation.
     */
    private static final long GG_WINDOW_MS = 10 * 60_000L; // 10 min

    /**
     * One GG target per flushed line. promoted and names are parallel lists matched by index, and
     * at is the creation time used for expiry.
     */
    private static final class Card {
        final long at = System.currentTimeMillis();
        final java.util.List<java.util.UUID> promoted = new java.util.ArrayList<>();
        final java.util.List<String> names = new java.util.ArrayList<>();
        final java.util.Set<java.util.UUID> givers = new java.util.HashSet<>();
        // promu -> quelques noms de givers (popup) + le total recu.
        final java.util.Map<java.util.UUID, java.util.List<String>> received = new java.util.HashMap<>();
        /**
         * Total GG received per promoted player, which can exceed the two names kept in received.
         */
        final java.util.Map<java.util.UUID, Integer> counts = new java.util.HashMap<>();
    }

    /** insertion-order + expulsion de l'entree la plus vieille => borne la memoire. */
    private static final java.util.LinkedHashMap<Integer, Card> CARDS =
            new java.util.LinkedHashMap<>(16, 0.75f, false) {
                // With access order off, the oldest inserted card is evicted once a 33rd card is
                // added.
                @Override protected boolean removeEldestEntry(java.util.Map.Entry<Integer, Card> e) {
                    return size() > MAX_CARDS;
                }
            };
    /**
     * Next card id; register wraps it so it never reaches 0.
     */
    private static int nextCardId = 1;

    /** Enregistre une carte GG pour ce flush ; renvoie l'id inscrit dans le [✦ GG]. */
    private static int register(java.util.List<Promo> batch) {
        // Expired cards are dropped first, so stale ones do not take up MAX_CARDS slots.
        purgeCards();
        int id = nextCardId++;
        // Ids wrap from 1,000,000 back to 1, keeping 0 free for "no button".
        if (nextCardId > 1_000_000) nextCardId = 1;
        Card c = new Card();
        for (Promo p : batch) { c.promoted.add(p.uuid); c.names.add(p.name); }
        CARDS.put(id, c);
        return id;
    }

    /**
     * Removes every card older than GG_WINDOW_MS, scanning all cards.
     */
    private static void purgeCards() {
        long cut = System.currentTimeMillis() - GG_WINDOW_MS;
        var it = CARDS.values().iterator();
        while (it.hasNext()) if (it.next().at < cut) it.remove();
    }

    /** Commande {@code /rank gg <id>} : popup discret aux promus, confirmation au sender. */
    public static int gg(CommandSourceStack source, int id) {
        // Non-player sources such as the console fail silently with 0.
        ServerPlayer sender = source.getPlayer();
        if (sender == null) return 0;
        // Checked again here because buttons already in chat can be clicked after the option is
        // turned off.
        if (Ranks.getConfig() == null || !Ranks.getConfig().isPromotionGgButton()) {
            source.sendFailure(net.minecraft.network.chat.Component.literal("Les GG de promotion sont desactives sur ce serveur."));
            return 0;
        }
        // Purging before the lookup makes an expired card report "too old" instead of being used.
        purgeCards();
        Card c = CARDS.get(id);
        if (c == null) {
            source.sendFailure(net.minecraft.network.chat.Component.literal("Cette promotion est trop ancienne pour un GG."));
            return 0;
        }
        boolean other = false;
        // The card must include at least one player other than the sender; a card that only holds
        // the sender is refused.
        for (java.util.UUID u : c.promoted) if (!u.equals(sender.getUUID())) { other = true; break; }
        if (!other) {
            source.sendFailure(net.minecraft.network.chat.Component.literal("Tu ne peux pas te feliciter toi-meme !")); return 0;
        }
        // The size check comes first, so a full card is refused without adding; a full card and a
        // repeat sender get the same message.
        if (c.givers.size() >= MAX_GIVERS || !c.givers.add(sender.getUUID())) {
            source.sendFailure(net.minecraft.network.chat.Component.literal("Tu as deja felicite pour cette promotion !")); return 0;
        }
        String sn = sender.getName().getString();
        MinecraftServer server = source.getServer();
        StringBuilder to = new StringBuilder();
        // For each promoted player except the sender: record the sender's name, bump the count,
        // and show a popup if they are online. Offline players are still counted.
        for (int i = 0; i < c.promoted.size(); i++) {
            java.util.UUID u = c.promoted.get(i);
            if (u.equals(sender.getUUID())) continue; // jamais de GG a soi-meme
            java.util.List<String> got = c.received.computeIfAbsent(u, k -> new java.util.ArrayList<>(4));
            // Only the first two givers' names are kept for the popup; later givers only raise the
            // count.
            if (got.size() < 2) got.add(sn);
            int count = c.counts.merge(u, 1, Integer::sum);
            if (to.length() > 0) to.append(", ");
            to.append(c.names.get(i));
            ServerPlayer target = server.getPlayerList().getPlayer(u);
            if (target != null) sendGgCard(target, got, count);
        }
        // Confirms to the sender with the names of the players they congratulated.
        SocialToasts.show(sender, "❤", "GG envoye !", to.toString(), GG_PINK, false);
        return 1;
    }

    /**
     * Examples: names [A, B] with count 2 gives "A et B"; count 5 gives "A, B et 3 autres"; names
     * [A] with count 1 gives "A".
     */
    private static void sendGgCard(ServerPlayer target, java.util.List<String> names, int count) {
        net.minecraft.network.chat.MutableComponent l2 = net.minecraft.network.chat.Component.empty();
        String shown = names.size() >= 2 && count >= 3 ? names.get(0) + ", " + names.get(1)
                : names.size() >= 2 ? names.get(0) + " et " + names.get(1) : names.isEmpty() ? "" : names.get(0);
        l2.append(colored(shown, NAME_FALLBACK));
        // Givers beyond the named ones; with two names and count 3 this is 1, giving "et 1 autre".
        int more = count - Math.min(2, names.size());
        if (more > 0) l2.append(colored(" et " + more + (more > 1 ? " autres" : " autre"), 0xAAB3C2));
        // The popup shows a heart icon and a "count GG" label.
        PacketDistributor.sendToPlayer(target, new PopupPacket(2,
                RanksPopups.glyphIcon("❤", GG_PINK), colored("Felicitations !", 0xFF9FB3), l2,
                GG_PINK, 120, -1f, count + " GG", 0, 0, 0, null, null));
        target.playNotifySound(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.6f);
    }

    // ───────────────────────── details conserves ─────────────────────────

    private record Req(String label, int permille, String text) {}

    /** Exigences du grade suivant, les moins avancees d'abord. */
    private static List<Req> requirements(PlayerRankData data, GradeDefinition next, GradeLoader gl) {
        List<Req> out = new ArrayList<>();
        // Economy stats are skipped when the economy integration is unavailable.
        boolean eco = HudCreatorIntegration.isAvailable();
        for (StatType t : StatType.values()) {
            if (!eco && t.isEconomy()) continue;
            long th = next.getThreshold(t);
            // A threshold of zero or less means the stat is not required for this grade.
            if (th <= 0) continue;
            // Negative stat values are treated as 0.
            long v = Math.max(0L, data.getStat(t));
            // A met stat counts as 1000 per mille whatever the ratio; otherwise the ratio is
            // capped at 1000. Example: 250 of 1000 gives 250.
            int pm = next.statMet(t, data::getStat) ? 1000 : (int) Math.min(1000L, (v * 1000L) / th);
            out.add(new Req(label(t), pm, amount(t, v) + "/" + amount(t, th) + unit(t)));
        }
        List<ObjectiveDefinition> objs = gl.getObjectivesForGrade(next.id());
        int done = 0;
        for (ObjectiveDefinition o : objs) if (data.isObjectiveValidated(o.id())) done++;
        // Objective progress is a ratio of counts, e.g. 2 of 5 validated gives 400.
        if (!objs.isEmpty()) out.add(new Req("Objectifs", (done * 1000) / objs.size(), done + "/" + objs.size()));
        // Least progress first; List.sort is stable, so ties keep StatType order with objectives
        // last.
        out.sort((a, b) -> Integer.compare(a.permille, b.permille));
        // On ne garde que les exigences non remplies ; si toutes le sont,
        // on renvoie la liste complete triee croissante.
        List<Req> unmet = new ArrayList<>();
        for (Req r : out) if (r.permille < 1000) unmet.add(r);
        return unmet.isEmpty() ? out : unmet;
    }

    /**
     * This switch expression has no default, so it must list every StatType; a new constant
     * without a case fails to compile.
     */
    private static String label(StatType t) { return switch (t) {
        case ACTIVE_PLAYTIME_MINUTES -> "Temps de jeu";
        case DISTINCT_LOGIN_DAYS -> "Jours de connexion";
        case BLOCKS_PLACED -> "Blocs poses";
        case BLOCKS_BROKEN -> "Blocs casses";
        case DISTANCE_TRAVELED -> "Distance";
        case MOB_KILLS -> "Monstres tues";
        case ITEMS_CRAFTED -> "Objets fabriques";
        case CROPS_HARVESTED -> "Recoltes";
        case MONEY_EARNED -> "Argent gagne";
        case MONEY_SPENT -> "Argent depense";
        case TRADES_COMPLETED -> "Echanges";
        case UNIQUE_CHUNKS_VISITED -> "Chunks explores";
        case VOTES -> "Votes";
    }; }

    private static String amount(StatType t, long v) {
        // Playtime is stored in minutes and shown in whole hours, truncated: 150 gives "2".
        return t == StatType.ACTIVE_PLAYTIME_MINUTES ? String.valueOf(v / 60) : compact(v);
    }

    private static String unit(StatType t) { return switch (t) {
        case ACTIVE_PLAYTIME_MINUTES -> " h";
        case DISTINCT_LOGIN_DAYS -> " j";
        default -> "";
    }; }

    /**
     * Examples: 999 gives "999", 1500 gives "1.5k", 2000 gives "2k", 12345 gives "12k"
     * (truncated), 2,500,000 gives "2.5M". Negative values are returned unchanged.
     */
    static String compact(long v) {
        if (v < 1_000) return String.valueOf(v);
        if (v < 1_000_000) return v < 10_000
                ? String.format(Locale.ROOT, "%.1fk", v / 1000.0).replace(".0k", "k") : (v / 1000) + "k";
        return String.format(Locale.ROOT, "%.1fM", v / 1_000_000.0).replace(".0M", "M");
    }

    /** Phrase sur ce que la montee debloque : uniquement ce qui est reellement actif. */
    private static String unlocks(GradeDefinition from, GradeDefinition to) {
        // Lists the companion configured for the target phase and the skin crate when its service
        // is enabled, joined by " + ". The result is "" when neither applies.
        StringBuilder sb = new StringBuilder();
        if (Ranks.getConfig() != null) {
            String id = Ranks.getConfig().getPhaseCompanions().get(to.phase());
            var c = id != null ? com.solvinix.data.Companions.byId(id) : null;
            if (c != null) sb.append("compagnon ").append(c.name());
        }
        if (com.solvinix.events.ArmorCrateService.isEnabled()) {
            if (sb.length() > 0) sb.append(" + ");
            sb.append("caisse de skin");
        }
        return sb.toString();
    }

    // ───────────────────────── utilitaires de style ─────────────────────────

    static net.minecraft.network.chat.MutableComponent colored(String s, int rgb) {
        // Masks off the alpha bits and sets bold to false explicitly, so the piece never turns
        // bold.
        return net.minecraft.network.chat.Component.literal(s)
                .withStyle(net.minecraft.network.chat.Style.EMPTY
                        .withColor(net.minecraft.network.chat.TextColor.fromRgb(rgb & 0xFFFFFF)).withBold(false));
    }

    static net.minecraft.network.chat.MutableComponent rainbow(String s, float off, boolean bold) {
        return rainbowStyled(s, off, bold, net.minecraft.network.chat.Style.EMPTY);
    }

    /**
     * Each character gets its own hue, spread over 0.85 of the colour wheel from off. With 10
     * characters and off 0.1, hues run from 0.1 to 0.865. n is at least 1, which avoids dividing
     * by zero.
     */
    private static net.minecraft.network.chat.MutableComponent rainbowStyled(String s, float off, boolean bold, Style base) {
        var c = net.minecraft.network.chat.Component.empty();
        int n = Math.max(1, s.length());
        for (int i = 0; i < s.length(); i++) {
            int rgb = Mth.hsvToRgb((off + (float) i / n * 0.85f) % 1.0f, 0.55f, 1.0f);
            c.append(net.minecraft.network.chat.Component.literal(String.valueOf(s.charAt(i)))
                    .setStyle(base.withColor(net.minecraft.network.chat.TextColor.fromRgb(rgb & 0xFFFFFF)).withBold(bold)));
        }
        return c;
    }
}
