/*
 * Keeps at most one welcome letter per writer in memory, keyed by UUID, and shows a randomly
 * picked eligible letter to each newcomer through deliver, which returns the writer's UUID. The
 * show, write, erase and reply commands act on the calling player. reply reads the newcomer record
 * held by WelcomeService to confirm who wrote the letter. It then thanks the writer at once, or
 * queues the newcomer's name in REPLIES until deliverReplies runs for that writer. LETTERS,
 * REPLIES, file and dirty are shared static state: init loads welcome_letters.json first, each
 * change sets dirty, saveIfDirty writes only after changes, and shutdown saves and then clears
 * everything.
 */
package com.solvinix.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.Warp;
import com.solvinix.onboarding.FirstSteps;
import com.solvinix.onboarding.OnboardingConfig;
import com.solvinix.onboarding.OnboardingIo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Welcome letters written by eligible players and delivered to newcomers.
 *
 * Each time a newcomer arrives, a letter is chosen at random among the eligible
 * ones and shown to them ({@link #deliver}), addressed by name, with a
 * RUN_COMMAND button to thank the writer.
 *
 * One letter per writer (keyed on the UUID): rewriting replaces the previous
 * one, erasing withdraws it.
 */
public final class WelcomeLetters {
    /**
     * Only static members; the class is never instantiated.
     */
    private WelcomeLetters() {}

    /**
     * Letters hold at most LINES lines of LINE_CAP characters each; both wrap and load enforce
     * these limits, and show quotes them in its usage hint.
     */
    public static final int LINES = 3;
    public static final int LINE_CAP = 40;
    /**
     * Caps the number of distinct writers. write refuses a new writer when the map is full but
     * still lets an existing writer rewrite, and load skips entries beyond the cap.
     */
    private static final int MAX_LETTERS = 500;
    /**
     * Per-writer cap on queued thanks. Names past the cap are dropped, but reply still succeeds
     * for the newcomer.
     */
    private static final int MAX_REPLIES = 10;
    /**
     * Colour value passed to every toast and glyph icon this class shows.
     */
    private static final int LETTER_COLOR = 14927738;

    /**
     * lines always has length LINES, with "" for unused lines. ip is the WelcomeBadges.addressKey
     * of the writer when they wrote, later tested by WelcomeBadges.matches. at is epoch millis,
     * saved and loaded but not used for eligibility.
     */
    private record Letter(UUID writer, String name, String[] lines, long at, String ip) {}

    /**
     * Insertion order is kept, so the saved file keeps the order letters were first written. A
     * rewrite via put on an existing key keeps the writer's original position.
     */
    private static final Map<UUID, Letter> LETTERS = new LinkedHashMap<>();
    /** Replies kept for a writer who is offline — UUID -> newcomer names. */
    private static final Map<UUID, List<String>> REPLIES = new LinkedHashMap<>();
    /**
     * null before init and after shutdown; save does nothing while it is null.
     */
    private static Path file;
    /**
     * Set by every change to LETTERS or REPLIES, cleared by init and save.
     */
    private static boolean dirty;

    // -------------------------------------------------------------------
    // Commands
    // -------------------------------------------------------------------

    /** The writer's current letter and the state of their right to write one. */
    static int show(CommandSourceStack src) {
        // Non-player sources such as the console get no player here and the command fails with 0.
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        Letter l = LETTERS.get(p.getUUID());
        p.sendSystemMessage(head("Ta lettre de bienvenue"));
        if (l == null) {
            p.sendSystemMessage(line("   Aucune lettre pour l'instant.", ChatFormatting.GRAY));
        } else {
            // Unused lines are stored as "" and skipped so no empty quote marks appear.
            for (String s : l.lines()) {
                if (!s.isEmpty()) p.sendSystemMessage(line("   « " + s + " »", ChatFormatting.WHITE));
            }
        }
        // The usage hint appears only when the player may write; otherwise the refusal reason is
        // shown, even if an older letter exists.
        String why = refusal(p);
        p.sendSystemMessage(line(why == null
                ? "   /rank accueil lettre ecrire <texte> · "
                        + LINES + " lignes de " + LINE_CAP
                        + " caracteres, | pour aller a la ligne"
                : "   " + why, ChatFormatting.DARK_GRAY));
        return 1;
    }

    /**
     * Writes (or rewrites) the letter.
     *
     * {@code |} marks a line break; text that does not fit in three lines is
     * refused.
     */
    static int write(CommandSourceStack src, String raw) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        // Eligibility is checked before the text is parsed, so ineligible players never reach
        // wrap.
        String why = refusal(p);
        if (why != null) {
            src.sendFailure(Component.literal(why));
            return 0;
        }
        String[] lines = wrap(raw);
        if (lines == null) {
            src.sendFailure(Component.literal("Trop long : " + LINES
                    + " lignes de " + LINE_CAP + " caracteres maximum."));
            return 0;
        }
        // wrap fills lines from index 0 and empty segments use no line, so lines[0] is empty only
        // when the text had no content at all.
        if (lines[0].isEmpty()) {
            src.sendFailure(Component.literal("Ta lettre est vide."));
            return 0;
        }
        // The capacity check applies only to a new writer; replacing an existing letter never
        // changes the size.
        if (!LETTERS.containsKey(p.getUUID()) && LETTERS.size() >= MAX_LETTERS) {
            src.sendFailure(Component.literal("La boite aux lettres est pleine, reessaie plus tard."));
            return 0;
        }
        // Replaces any previous letter. The writer's name and address key are captured now, so
        // later renames do not reach the stored letter.
        LETTERS.put(p.getUUID(), new Letter(p.getUUID(), p.getName().getString(),
                lines, System.currentTimeMillis(), WelcomeBadges.addressKey(p)));
        dirty = true;
        SocialToasts.show(p, "✉", "Lettre de bienvenue enregistree",
                "Un nouveau la recevra a son arrivee", LETTER_COLOR, true);
        return 1;
    }

    static int erase(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        if (LETTERS.remove(p.getUUID()) == null) {
            src.sendFailure(Component.literal("Tu n'as pas de lettre de bienvenue."));
            return 0;
        }
        dirty = true;
        SocialToasts.show(p, "✉", "Lettre de bienvenue effacee", "", LETTER_COLOR, false);
        return 1;
    }

    /**
     * Thanks the writer for their letter. Permitted only if this newcomer has
     * received a letter (WelcomeService), only to its writer, and only once.
     */
    static int reply(CommandSourceStack src, String writerName) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        WelcomeService.Newcomer n = WelcomeService.byUuid(p.getUUID());
        // letterFrom is the writer UUID held in the newcomer's WelcomeService record. If that
        // letter has since been erased, l is null and the typed name is accepted as is, while the
        // thanks still goes to letterFrom.
        Letter l = n == null || n.letterFrom == null ? null : LETTERS.get(n.letterFrom);
        String name = l != null ? l.name() : writerName;
        // Case-insensitive, so "/rank accueil repondre alice" matches a letter stored under
        // "Alice"; the chat button sends the stored name.
        if (n == null || n.letterFrom == null || !name.equalsIgnoreCase(writerName)) {
            src.sendFailure(Component.literal("Tu n'as pas recu de lettre de " + writerName + "."));
            return 0;
        }
        if (n.replied) {
            src.sendFailure(Component.literal("Tu as deja repondu a " + name + "."));
            return 0;
        }
        // Marked before notifying, so a second reply is refused even if the writer is offline.
        // markDirty makes WelcomeService persist the flag.
        n.replied = true;
        WelcomeService.markDirty();
        ServerPlayer w = src.getServer().getPlayerList().getPlayer(n.letterFrom);
        if (w != null) {
            tellReply(w, p.getName().getString());
        } else {
            // The writer is offline, so the name waits in their queue. dirty is set even when the
            // name was dropped at MAX_REPLIES.
            List<String> q = REPLIES.computeIfAbsent(n.letterFrom, k -> new ArrayList<>());
            if (q.size() < MAX_REPLIES) q.add(p.getName().getString());
            dirty = true;
        }
        SocialToasts.show(p, "✉", "Reponse envoyee a " + name,
                "Il ou elle sera prevenu(e)", LETTER_COLOR, true);
        FirstSteps.tick(p, 2);
        return 1;
    }

    // -------------------------------------------------------------------
    // Delivery
    // -------------------------------------------------------------------

    /**
     * Picks a letter among the eligible ones and sends it to the newcomer,
     * addressed by name. A letter never goes to a newcomer sharing the writer's
     * address, nor to the writer themselves. {@code null} if no letter is
     * eligible.
     */
    static UUID deliver(ServerPlayer newcomer, String newcomerKey) {
        List<Letter> pool = new ArrayList<>();
        // For example, letterActiveDays = 14 gives 14 × 86,400,000 = 1,209,600,000 ms. A writer
        // who is offline must have logged in within the last 14 days.
        long cutoff = System.currentTimeMillis() - OnboardingConfig.letterActiveDays * 86_400_000L;
        MinecraftServer server = newcomer.getServer();
        for (Letter l : LETTERS.values()) {
            // A newcomer never receives their own letter, nor one whose stored address matches
            // theirs.
            if (l.writer().equals(newcomer.getUUID())) continue;
            if (WelcomeBadges.matches(newcomer, l.ip())) continue;
            // Each letter's writer is loaded from the database on every delivery. Without a
            // database, d is null and no letter is eligible.
            PlayerRankData d = Ranks.getDatabase() != null
                    ? Ranks.getDatabase().loadOffline(l.writer()) : null;
            boolean online = server != null
                    && server.getPlayerList().getPlayer(l.writer()) != null;
            // A letter that is alive is a letter whose writer still plays.
            if (d != null && eligibility(d) == null
                    && (online || d.getLastLoginTimestamp() >= cutoff)) pool.add(l);
        }
        if (pool.isEmpty()) return null;
        // Uniform pick: nextInt(size) returns an index from 0 to size - 1.
        Letter l = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));

        newcomer.sendSystemMessage(Component.empty());
        newcomer.sendSystemMessage(head("Une lettre de bienvenue de " + l.name()));
        for (String s : l.lines()) {
            if (!s.isEmpty()) newcomer.sendSystemMessage(line("   « " + s + " »", ChatFormatting.WHITE));
        }
        // The button runs the reply command with the writer's stored name, which is exactly what
        // reply compares against.
        newcomer.sendSystemMessage(Component.literal("   ➜ ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("[✉ Repondre]").withStyle(s -> s
                        .withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/rank accueil repondre " + l.name()))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Remercier " + l.name()
                                        + " pour sa lettre").withStyle(ChatFormatting.YELLOW))))));

        // The chat scrolls away: a toast makes the letter noticeable.
        RanksPopups.toast(newcomer, RanksPopups.Toast.of(
                RanksPopups.glyphIcon("✉", LETTER_COLOR),
                Component.literal("Une lettre de bienvenue"),
                Component.literal("de " + l.name() + " · lis-la dans le chat")
                        .withStyle(ChatFormatting.GRAY),
                LETTER_COLOR).ticks(160));
        // The caller receives the writer's UUID, the value reply later reads as letterFrom.
        return l.writer();
    }

    /** Delivers the replies received while the writer was offline. */
    static void deliverReplies(ServerPlayer writer) {
        // Removing the queue first means each queued name is shown once, even if the writer logs
        // in again before the next save.
        List<String> q = REPLIES.remove(writer.getUUID());
        if (q == null || q.isEmpty()) return;
        dirty = true;
        for (String name : q) tellReply(writer, name);
    }

    private static void tellReply(ServerPlayer writer, String newcomer) {
        writer.sendSystemMessage(Component.literal("✉ ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(newcomer).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .append(Component.literal(" a lu ta lettre de bienvenue et te remercie !")
                        .withStyle(ChatFormatting.YELLOW)));
        RanksPopups.toast(writer, RanksPopups.Toast.of(
                RanksPopups.glyphIcon("✉", LETTER_COLOR),
                Component.literal(newcomer + " a lu ta lettre"),
                Component.literal("et te remercie pour ta bienvenue").withStyle(ChatFormatting.GRAY),
                LETTER_COLOR));
    }

    // -------------------------------------------------------------------
    // Eligibility and text
    // -------------------------------------------------------------------

    /**
     * null if the player can write, or the refusal reason. Staff is always
     * eligible.
     */
    private static String refusal(ServerPlayer p) {
        // Uses get rather than loadOffline, since the player here is online.
        PlayerRankData d = Ranks.getDatabase() != null ? Ranks.getDatabase().get(p.getUUID()) : null;
        if (d == null) return "Profil introuvable.";
        return eligibility(d);
    }

    private static String eligibility(PlayerRankData d) {
        // Staff skip the phase and reputation checks.
        if (d.getStaffRank().isStaff()) return null;
        // Without a grade loader the phase defaults to 1.
        int phase = Ranks.getGradeLoader() != null
                ? Ranks.getGradeLoader().getGrade(d.getGradeIndex()).phase() : 1;
        // Both thresholds must be met; the refusal message names both.
        if (phase >= OnboardingConfig.letterMinPhase
                && d.getValidatorReputation() >= OnboardingConfig.letterMinReputation) return null;
        return "Lettres de bienvenue : phase " + OnboardingConfig.letterMinPhase
                + " et " + OnboardingConfig.letterMinReputation + " de reputation requises.";
    }

    /**
     * The text split into three lines of {@link #LINE_CAP} characters,
     * {@code |} being a break, cut on a word whenever possible.
     * {@code null} if three lines are not enough.
     */
    static String[] wrap(String raw) {
        // Input is passed through Warp.sanitize with a limit of 3 × 40 + 11 = 131.
        String clean = Warp.sanitize(raw, LINES * LINE_CAP + 11);
        String[] out = {"", "", ""};
        int li = 0;
        for (String part : clean.split("\\|", -1)) {
            // Runs of whitespace collapse to one space, so the length checks count visible text.
            String rest = part.trim().replaceAll("\\s+", " ");
            while (!rest.isEmpty()) {
                // Text is left over after LINES lines are filled, so the letter is refused with
                // null.
                if (li >= LINES) return null;
                if (rest.length() <= LINE_CAP) {
                    out[li++] = rest;
                    rest = "";
                    break;
                }
                // Breaks at the last space at or before index 40. For a 50-character rest with
                // spaces at 35 and 43, cut is 35: the line takes 35 characters and the trimmed 14
                // remain. With no such space, a hard cut at 40 splits a long word.
                int cut = rest.lastIndexOf(' ', LINE_CAP);
                if (cut <= 0) cut = LINE_CAP;
                out[li++] = rest.substring(0, cut).trim();
                rest = rest.substring(cut).trim();
            }
        }
        return out;
    }

    private static MutableComponent head(String text) {
        return Component.literal(" ✉ ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(ChatFormatting.YELLOW));
    }

    private static MutableComponent line(String text, ChatFormatting color) {
        return Component.literal(text).withStyle(color);
    }

    // -------------------------------------------------------------------
    // Persistence
    // -------------------------------------------------------------------

    static void init(MinecraftServer server) {
        // Clearing first keeps a second init from merging with stale data.
        LETTERS.clear();
        REPLIES.clear();
        file = OnboardingIo.file(server, "welcome_letters.json");
        // Entries read before an exception stay loaded; the rest of the file is ignored.
        try {
            load(OnboardingIo.read(file));
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn("[accueil] welcome_letters.json partly unreadable, kept what could be read", e);
        }
        // Reset after loading, so a partly read file is not rewritten until something changes.
        dirty = false;
    }

    private static void load(JsonObject root) {
        if (root.has("letters") && root.get("letters").isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray("letters")) {
                // Non-object entries and those beyond MAX_LETTERS are skipped.
                if (!el.isJsonObject() || LETTERS.size() >= MAX_LETTERS) continue;
                JsonObject o = el.getAsJsonObject();
                // Entries without a valid writer UUID are dropped; a later entry with the same
                // UUID overwrites an earlier one.
                UUID id = OnboardingIo.uuid(OnboardingIo.str(o, "writer", ""));
                if (id == null) continue;
                String[] lines = {"", "", ""};
                if (o.has("lines") && o.get("lines").isJsonArray()) {
                    JsonArray a = o.getAsJsonArray("lines");
                    for (int i = 0; i < Math.min(LINES, a.size()); i++) {
                        // Each stored line is sanitized again and cut to LINE_CAP. Extra lines
                        // past LINES and non-primitive entries are ignored.
                        if (a.get(i).isJsonPrimitive()) lines[i] = Warp.sanitize(a.get(i).getAsString(), LINE_CAP);
                    }
                }
                LETTERS.put(id, new Letter(id, OnboardingIo.str(o, "name", "?"), lines,
                        OnboardingIo.lng(o, "at", 0L), OnboardingIo.str(o, "ip", "")));
            }
        }
        if (root.has("replies") && root.get("replies").isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : root.getAsJsonObject("replies").entrySet()) {
                UUID id = OnboardingIo.uuid(en.getKey());
                if (id == null || !en.getValue().isJsonArray()) continue;
                List<String> q = new ArrayList<>();
                for (JsonElement x : en.getValue().getAsJsonArray()) {
                    // The MAX_REPLIES cap is applied again on load; non-primitive entries are
                    // skipped.
                    if (q.size() < MAX_REPLIES && x.isJsonPrimitive()) q.add(x.getAsString());
                }
                REPLIES.put(id, q);
            }
        }
    }

    /**
     * Writes only when something changed since the last init or save.
     */
    static void saveIfDirty() { if (dirty) save(); }

    /**
     * Saves without checking dirty; nulling file afterwards turns any later save into a no-op.
     */
    static void shutdown() {
        save();
        LETTERS.clear();
        REPLIES.clear();
        file = null;
    }

    private static void save() {
        if (file == null) return;
        JsonArray arr = new JsonArray();
        for (Letter l : LETTERS.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("writer", l.writer().toString());
            o.addProperty("name", l.name());
            JsonArray a = new JsonArray();
            for (String s : l.lines()) a.add(s);
            o.add("lines", a);
            o.addProperty("at", l.at());
            // A null address is written as "" so the field is always present.
            o.addProperty("ip", l.ip() == null ? "" : l.ip());
            arr.add(o);
        }
        JsonObject rep = new JsonObject();
        for (Map.Entry<UUID, List<String>> e : REPLIES.entrySet()) {
            JsonArray a = new JsonArray();
            for (String s : e.getValue()) a.add(s);
            rep.add(e.getKey().toString(), a);
        }
        JsonObject root = new JsonObject();
        // The version number is written but load does not read it.
        root.addProperty("version", 1);
        root.add("letters", arr);
        root.add("replies", rep);
        OnboardingIo.write(file, root);
        // Cleared after handing the JSON to OnboardingIo.write.
        dirty = false;
    }
}
