/*
 * Carries a server-to-client absence recap (a day count, recap lines with optional buttons, mail
 * summaries, a news block, a gazette flag and quest data) through a hand-written codec. The
 * methods write and read must walk the fields in exactly the same order. On the way out, write
 * caps each list and clips each string so the encoded packet stays bounded, and read applies the
 * same list caps again. On receipt, handle hands the decoded packet to the client recap code on
 * the main thread.
 */
package com.solvinix.network;

import com.solvinix.client.retour.RetourClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Synchronisation Retour serveur -> client. Transporte le recap d'absence (lignes, mails,
 * nouvelles, etat de quete). Lot plafonne pour borner la taille du paquet.
 */
public record AbsencePacket(
        int days,
        List<Line> lines,
        List<Mail> mails,
        String newsTitle,
        List<String> news,
        boolean gazette,
        int questMask,
        String questVillage,
        String questFriends
) implements CustomPacketPayload {

    /**
     * These caps are applied both by write and by read, and each count goes on the wire as one
     * signed byte, so a cap must stay at or below 127.
     */
    public static final int MAX_LINES = 6;
    public static final int MAX_MAILS = 20;
    public static final int MAX_NEWS = 5;

    // Longueurs maximales des textes (en caracteres).
    public static final int TEXT_MAX = 96;
    public static final int NAME_MAX = 32;
    public static final int LINE_MAX = 40;
    public static final int NEWS_MAX = 120;

    /** Action associee a une ligne recap (bouton cliquable). */
    public static final byte ACT_NONE = 0;
    /**
     * Action codes travel as a raw byte, and read does not check them, so the client receives
     * whatever value the server put in the line.
     */
    public static final byte ACT_READ = 1;      // lire les mails
    public static final byte ACT_JE_VIENS = 2;  // ouvrir "je viens aider"
    public static final byte ACT_GAZETTES = 3;  // ouvrir les gazettes
    public static final byte ACT_LETTER = 4;    // rouvrir la lettre

    /**
     * Une ligne du recap. {@code action} designe le bouton (0 = pas de bouton) et
     * {@code ref} (UUID) en est le parametre optionnel, ou null si l'action n'en a pas besoin.
     * {@code on} porte un etat booleen associe a la ligne.
     */
    public record Line(String glyph, int color, String text,
                       byte action, UUID ref, boolean on) {}

    /** Un mail resume pour la liste (texte tronque). */
    public record Mail(UUID from, String name, String l1, String l2, String l3, long at) {}

    public static final CustomPacketPayload.Type<AbsencePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "absence"));

    /**
     * A null line ref or null mail sender is encoded as this UUID. read turns it back into null
     * only for line refs, so a mail with a null sender arrives carrying this value.
     */
    private static final java.util.UUID NONE = new java.util.UUID(0L, 0L);

    public static final StreamCodec<RegistryFriendlyByteBuf, AbsencePacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> write(buf, v), buf -> read(buf));

    private static void write(RegistryFriendlyByteBuf buf, AbsencePacket v) {
        // A negative day count is floored to 0 before encoding.
        buf.writeVarInt(Math.max(0, v.days()));
        // Only the first MAX_LINES entries are sent and the rest are dropped; for example, 9 lines
        // give n = 6.
        int n = Math.min(MAX_LINES, v.lines().size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            Line l = v.lines().get(i);
            // Each string is clipped to N characters and written with a limit of 2N. The clip
            // keeps writeUtf under its limit, and the same limit must be passed to readUtf for
            // that field.
            buf.writeUtf(clip(l.glyph(), 4), 8);
            buf.writeInt(l.color());
            buf.writeUtf(clip(l.text(), TEXT_MAX), TEXT_MAX * 2);
            buf.writeByte(l.action());
            buf.writeUUID(l.ref() == null ? NONE : l.ref()); // null encode en UUID nul
            buf.writeBoolean(l.on());
        }
        int m = Math.min(MAX_MAILS, v.mails().size());
        buf.writeByte(m);
        for (int i = 0; i < m; i++) {
            Mail x = v.mails().get(i);
            // A null sender is written as NONE, just as null line refs are.
            buf.writeUUID(x.from() == null ? NONE : x.from());
            buf.writeUtf(clip(x.name(), NAME_MAX), NAME_MAX * 2);
            buf.writeUtf(clip(x.l1(), LINE_MAX), LINE_MAX * 2);
            buf.writeUtf(clip(x.l2(), LINE_MAX), LINE_MAX * 2);
            buf.writeUtf(clip(x.l3(), LINE_MAX), LINE_MAX * 2);
            buf.writeLong(x.at());
        }
        buf.writeUtf(clip(v.newsTitle(), LINE_MAX), LINE_MAX * 2);
        int k = Math.min(MAX_NEWS, v.news().size());
        buf.writeByte(k);
        for (int i = 0; i < k; i++) buf.writeUtf(clip(v.news().get(i), NEWS_MAX), NEWS_MAX * 2);
        buf.writeBoolean(v.gazette());
        // The quest mask is clamped to -1..7 so that it fits the signed byte read back; for
        // example, 12 is sent as 7 and -5 as -1.
        buf.writeByte(Math.max(-1, Math.min(7, v.questMask())));
        // The limits 96 and 140 must match the two readUtf calls at the end of read.
        buf.writeUtf(clip(v.questVillage(), 48), 96);
        buf.writeUtf(clip(v.questFriends(), 70), 140);
    }

    private static AbsencePacket read(RegistryFriendlyByteBuf buf) {
        int days = buf.readVarInt();
        // readByte is signed, so max(0, …) turns a negative count into 0 and min caps it, giving
        // at most MAX_LINES entries whatever byte arrives.
        int n = Math.min(MAX_LINES, Math.max(0, buf.readByte()));
        List<Line> lines = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String g = buf.readUtf(8);
            int c = buf.readInt();
            String t = buf.readUtf(TEXT_MAX * 2);
            byte a = buf.readByte();
            java.util.UUID r = buf.readUUID();
            boolean on = buf.readBoolean();
            // The NONE UUID is mapped back to null, so client code sees the same null ref the
            // server built the line with.
            lines.add(new Line(g, c, t, a, NONE.equals(r) ? null : r, on));
        }
        int m = Math.min(MAX_MAILS, Math.max(0, buf.readByte()));
        List<Mail> mails = new ArrayList<>(m);
        for (int i = 0; i < m; i++) {
            java.util.UUID f = buf.readUUID();
            // Java evaluates constructor arguments left to right, so the reads run in the written
            // order: name, l1, l2, l3, then at.
            mails.add(new Mail(f, buf.readUtf(NAME_MAX * 2), buf.readUtf(LINE_MAX * 2),
                    buf.readUtf(LINE_MAX * 2), buf.readUtf(LINE_MAX * 2), buf.readLong()));
        }
        String title = buf.readUtf(LINE_MAX * 2);
        int k = Math.min(MAX_NEWS, Math.max(0, buf.readByte()));
        List<String> news = new ArrayList<>(k);
        for (int i = 0; i < k; i++) news.add(buf.readUtf(NEWS_MAX * 2));
        boolean gazette = buf.readBoolean();
        // The mask is kept as a signed byte, which reproduces the -1..7 range that write clamped
        // it to.
        int mask = buf.readByte();
        return new AbsencePacket(days, lines, mails, title, news, gazette, mask,
                buf.readUtf(96), buf.readUtf(140));
    }

    /**
     * A null string becomes an empty one, and a longer string is cut to its first max characters;
     * for example, clip("abcdef", 4) gives "abcd".
     */
    static String clip(String s, int max) { return (s == null) ? "" : (s.length() > max ? s.substring(0, max) : s); }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * enqueueWork runs onAbsence on the client main thread instead of the network thread.
     */
    public static void handle(AbsencePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> com.solvinix.client.retour.RetourClient.onAbsence(msg));
    }
}
