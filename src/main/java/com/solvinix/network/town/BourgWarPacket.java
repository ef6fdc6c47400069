/*
 * Sends one town's whole war and diplomacy screen as a single record and turns it to and from
 * bytes. The private write method and its helpers writePacts, writeDeclarations, writeWars and
 * writeRest lay the fields down in one fixed sequence. read, readPacts, readProposals,
 * readDeclarations, readWars and readTail take them back in that same sequence, so a field added,
 * removed or moved on one side must be mirrored on the other, or every later field is misread.
 * Each list is preceded by the number WarWire.count gives, and the matching loop writes or reads
 * exactly that many entries. A null banner, status or slot rules is replaced by NONE or DEFAULT
 * before writing, so a decoded packet always holds real instances of those three.
 */
package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Payload S2C de la bourgade côté guerre & diplomatie : bandeau, conditions, pactes et propositions,
 * déclarations en cours, guerres ouvertes, appels à l'ost, trêves, statut, candidats, options de mise,
 * règles des créneaux, historique et choix de pacte.
 * <p/>
 * <b>Montants</b> toujours en <b>VarLong</b>, bornés à 0 par le bas à l'écriture.
 * <b>Temps</b> : champs {@code long} tels que fournis par le serveur.
 * <p/>
 * Listes bornées par {@code WarWire.count(max)} et texte tronqué par {@code WarWire.str(max)} ;
 * états fermés encodés en octet.
 */
public record BourgWarPacket(
        int bourgId, boolean viewerIsOwner, int flags, BannerView banner,
        List<CondLine> conditions, List<PactView> pacts, List<ProposalView> proposals,
        List<DeclarationView> declarations, List<CampaignView> wars, List<CallView> calls,
        List<TruceView> truces, StatusView status, List<CandidateView> candidates,
        List<StakeOption> stakes, SlotRules slots, List<String> history, String notice,
        List<Stake> declarationCost, List<Stake> claims, List<PactChoice> pactChoices
) implements CustomPacketPayload {

    // --- Drapeaux {@link #flags} -----------------------------------------
    public static final int F_PACTS_ON = 1;
    /**
     * Each flag is a distinct power of two, so several can share the one flags int: combine them
     * with bitwise OR and test them with AND. For example, flags 3 is F_PACTS_ON plus F_WAR_ON,
     * and 3 & F_BATTLES_ON is 0, so that bit is unset.
     */
    public static final int F_WAR_ON = 2;
    public static final int F_BATTLES_ON = 4;
    public static final int F_CAN_RAISE = 8;
    public static final int F_FROZEN = 16;
    public static final int F_CAN_DECLARE = 32;
    public static final int F_SANCTIONED = 64;
    /**
     * This is the highest bit in use. Because flags travels as a VarInt, which carries seven bits
     * per byte, any value up to 127 takes one byte and setting this bit makes it two.
     */
    public static final int F_CAN_PROPOSE_PACT = 128;

    // --- Bornes de sérialisation & de l'interface ------------------------
    public static final int CONDITIONS_MAX = 8, PACTS_MAX = 16, PROPOSALS_MAX = 8, DECLARATIONS_MAX = 8,
            WARS_MAX = 4, CALLS_MAX = 6, TRUCES_MAX = 16, CANDIDATES_MAX = 8, STAKES_MAX = 8,
            HISTORY_MAX = 10, BATTLES_MAX = 3, ALLIES_MAX = 6, BASKET_MAX = 3, RAISES_MAX = 6,
            CLAIMS_MAX = 16, PACT_CHOICES_MAX = 24;
    /**
     * The constants in this group are the limits passed to WarWire.str for text fields, while the
     * group above limits list lengths through WarWire.count. Each field must pass the same
     * constant in its write call and its read call.
     */
    public static final int NAME_MAX = 32, OWNER_MAX = 16, LABEL_MAX = 40, TIP_MAX = 80, MOTIVE_MAX = 60,
            ITEM_MAX = 64, LINE_MAX = 120;

    // --- Octets d'état ----------------------------------------------------
    public static final byte B_LOWERED = 0, B_RAISING = 1, B_RAISED = 2, B_LOWERING = 3;
    /**
     * Only B_LOWERED is referenced in this file, as the state of BannerView.NONE. The other codes
     * travel as plain bytes through writeByte and readByte, so their meaning is applied wherever
     * the views are used.
     */
    public static final byte P_ACTIVE = 0, P_NOTICE = 1, P_SLEEP = 2;
    public static final byte D_PENDING = 0, D_TRUCE_OFFERED = 1, D_REFUSED = 2, D_EXPIRED = 3, D_WITHDRAWN = 4,
            D_ACCEPTED = 5, D_TRUCE_AGREED = 6;
    /**
     * Every state field is a byte, so any new code added to these groups must stay within the
     * signed byte range -128 to 127 to survive the round trip unchanged.
     */
    public static final byte BT_UNSCHEDULED = 0, BT_SCHEDULED = 1, BT_POSTPONED = 2, BT_RUNNING = 3,
            BT_DONE = 4, BT_INTERRUPTED = 5, BT_CANCELLED = 6;
    public static final byte SIDE_NONE = 0, SIDE_ATTACKER = 1, SIDE_DEFENDER = 2;
    public static final byte C_PENDING = 0, C_ANSWERED = 1, C_DECLINED = 2;
    public static final byte T_WHITE_PEACE = 0, T_DEFEAT = 1, T_SURRENDER = 2, T_AGREED = 3,
            T_STAFF = 4, T_ALLY = 5;
    // Ligne {@code RaiseView.state}.
    public static final byte R_PENDING = 0, R_CALLED = 1, R_DECLINED = 2;
    // État {@code CampaignView.warState}.
    public static final byte W_ACTIVE = 0, W_ENDED = 1;

    /** Montant exact d'une ligne (butin, mise, trésor) — VarLong, jamais négatif sur le fil. */
    public record Stake(String cur, long amount) {}

    /** Le bandeau de la bourgade : état, depuis quand, prochain changement et verrou. */
    public record BannerView(byte state, long since, long changeAt, long lockedUntil) {
        /**
         * write sends NONE when the packet's banner is null: a lowered banner with all three times
         * at 0. The reader therefore always builds a real BannerView, never null.
         */
        public static final BannerView NONE = new BannerView(B_LOWERED, 0L, 0L, 0L);
    }

    /** Une condition : libellé, remplie ou non, et infobulle. */
    public record CondLine(String label, boolean ok, String tip) {}

    /** Un pacte : l'identité de l'autre camp + son état. */
    public record PactView(int id, UUID other, int otherBourgId, String otherBourg, String otherOwner,
                           byte bg, byte fg, byte state, long signedAt, long sealDueAt, long sleepAt,
                           boolean iRenewed, boolean theyRenewed, long noticeEndsAt, boolean noticeByMe,
                           long resupplyReadyAt, short resupplyMax, byte hearts, boolean badge) {}

    /** Une proposition de pacte en attente, reçue ou envoyée. */
    public record ProposalView(boolean received, UUID other, int otherBourgId, String otherBourg,
                               String otherOwner, byte bg, byte fg, long at, long expires) {}

    /** Une déclaration en cours, avec son panier de mises et l'avancement du marchandage. */
    public record DeclarationView(int id, boolean received, UUID other, int otherBourgId, String otherBourg,
                                  String otherOwner, byte bg, byte fg, String motive, String stakeItem,
                                  short stakeCount, long at, long expires, byte state, boolean retribution,
                                  byte truceDays, List<Stake> basket, byte round, byte roundsMax,
                                  boolean basketByMe, byte capMult) {}

    /** Une bataille du programme — index 0..2. */
    public record BattleView(byte index, byte state, long at, byte postponed, boolean canPostpone,
                             byte winner, byte scoreA, byte scoreD, String line) {}

    /** Un allié rallié à la guerre. */
    public record AllyView(UUID ally, String name, String bourg, byte state, byte soldiers) {}

    /** Une hausse de mise d'un camp sur une bataille, ouverte jusqu'à {@code callUntil}. */
    public record RaiseView(byte side, byte battle, List<Stake> lines, long callUntil, byte state) {}

    /**
     * Une guerre ouverte vue d'un côté ({@link #attacker()}) : programme, victoires, dépôts, mises des
     * deux camps et de leurs alliés, hausses et état de la guerre.
     */
    public record CampaignView(int warId, boolean attacker, UUID other, int otherBourgId, String otherBourg,
                               String otherOwner, byte bg, byte fg, String motive, String stakeItem,
                               short stakeCount, boolean depositMe, boolean depositThem,
                               byte winsMe, byte winsThem, byte winsNeeded, long startedAt, long deadline,
                               String place, boolean peaceMe, boolean peaceThem,
                               List<BattleView> battles, List<AllyView> allies,
                               String report, List<Stake> stakeMe, List<Stake> stakeThem,
                               List<Stake> alliesMe, List<Stake> alliesThem, List<RaiseView> raises,
                               String chestLine, byte capMult, long raiseUntil, boolean canRaise, byte warState) {}

    /** Un appel à l'ost : la guerre concernée, l'état de la réponse et les mises du camp. */
    public record CallView(int warId, UUID defender, String defenderBourg, String attackerBourg,
                           byte bg, byte fg, long nextBattleAt, long deadline, byte state,
                           byte soldiersAllowed, boolean canContribute,
                           List<Stake> alliesSide, List<Stake> sideStake, String chestLine) {}

    /** Une trêve avec une autre bourgade, jusqu'à {@code until}, de cause {@code T_*}. */
    public record TruceView(UUID other, String otherName, long until, byte cause, int otherBourgId) {}

    /** Compteurs de statut & de réputation tenus par le serveur. */
    public record StatusView(long parjureUntil, long bellicisteUntil, long noDeclareUntil,
                             byte offensives30d, short weekRep, short weekCap, long weekEndsAt) {
        /**
         * write sends NONE when the packet's status is null. Every time and counter is 0, so the
         * receiver decodes zero reputation, a zero weekly cap and no pending deadlines.
         */
        public static final StatusView NONE = new StatusView(0L, 0L, 0L, (byte) 0, (short) 0, (short) 0, 0L);
    }

    /** Une bourgade visable par une déclaration, ou la raison du refus. */
    public record CandidateView(int bourgId, UUID owner, String name, String ownerName,
                                byte bg, byte fg, byte ferveur, byte hearts, String refusal, byte capMult) {}

    /** Une option de mise avec son plafond (court et VarLong). */
    public record StakeOption(String itemId, short cap, long capLong, String label) {}

    /**
     * Les règles des créneaux de bataille : zone, masque des jours, heures d'ouverture, pas des
     * créneaux, durée d'une bataille et préavis en heures.
     */
    public record SlotRules(String zone, byte daysMask, byte startHour, byte endHour, byte slotMinutes,
                            byte battleMinutes, short noticeHours) {
        /**
         * write sends DEFAULT when the packet's slots are null. Its mask byte 0b11100000 sets bits
         * 5, 6 and 7 and is -32 as a Java byte. The other values give hours 13 to 21, a 30-minute
         * step, 25-minute battles and 48 hours of notice.
         */
        public static final SlotRules DEFAULT = new SlotRules("Europe/Paris", (byte) 0b11100000, (byte) 13,
                (byte) 21, (byte) 30, (byte) 25, (short) 48);

        /** La résolution des créneaux construite depuis ces règles ; le bit 0 du masque est ignoré. */
        public WarSlots.Rules rules() {
            // The mask is widened to int before the AND. For DEFAULT, -32 sign-extends to
            // 0xFFFFFFE0, and & 0xfe keeps only the low byte without bit 0, giving 224
            // (0b11100000). A mask of 0b00000011 would become 2. Math.max keeps the step at 1
            // minute when slotMinutes is 0 or negative. noticeHours is multiplied by a long, so 48
            // becomes 172,800,000 milliseconds, and even the largest short cannot overflow an int
            // partway through.
            return new WarSlots.Rules(zone, daysMask & 0xfe, startHour, endHour, Math.max(1, slotMinutes),
                    battleMinutes, noticeHours * 3_600_000L);
        }
    }

    /** Une bourgade proposable pour un pacte, ou la raison du refus. */
    public record PactChoice(int bourgId, String refusal) {}

    /**
     * The namespace "ranks" and path "bourg_war" together form the payload id. Both sides must
     * register the same id for this codec to be chosen.
     */
    public static final CustomPacketPayload.Type<BourgWarPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_war"));

    /**
     * StreamCodec.of takes an encoder of (buffer, value) and a decoder from a buffer. The lambda
     * adapts the private write method to that encoder shape, and read is used directly as the
     * decoder.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BourgWarPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> write(buf, p), BourgWarPacket::read);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Runs once the payload has been decoded. enqueueWork defers the onWar call to the main thread
     * of the receiving side instead of running it on the network thread where the payload arrives,
     * so the receiver sees the whole packet at once.
     */
    public static void handle(BourgWarPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownDiplomacyReceiver.get().onWar(msg));
    }

    // ---- Sérialisation -----------------------------------------------------

    private static void write(RegistryFriendlyByteBuf buf, BourgWarPacket p) {
        // bourgId goes out as a fixed four-byte int and flags as a VarInt. read uses readInt and
        // readVarInt in the same order.
        buf.writeInt(p.bourgId());
        buf.writeBoolean(p.viewerIsOwner());
        buf.writeVarInt(p.flags());
        // The reader has no presence marker for the banner and always takes one byte and three
        // longs. The null check is what guarantees those four fields are always present on the
        // wire.
        BannerView b = p.banner() == null ? BannerView.NONE : p.banner();
        buf.writeByte(b.state());
        buf.writeLong(b.since());
        buf.writeLong(b.changeAt());
        buf.writeLong(b.lockedUntil());
        // Each condition is written as label, ok, then tip. This matches the argument order of the
        // CondLine constructor in read, where Java evaluates arguments left to right.
        int n = WarWire.count(buf, p.conditions(), CONDITIONS_MAX);
        for (int i = 0; i < n; i++) {
            CondLine c = p.conditions().get(i);
            WarWire.str(buf, c.label(), LABEL_MAX);
            buf.writeBoolean(c.ok());
            WarWire.str(buf, c.tip(), TIP_MAX);
        }
        // The remaining sections follow in this order: pacts and proposals, declarations, wars,
        // then everything else. read consumes them in exactly this order.
        writePacts(buf, p);
        writeDeclarations(buf, p.declarations());
        writeWars(buf, p.wars());
        writeRest(buf, p);
    }

    /**
     * Writes two lists back to back, pacts then proposals. read splits them across readPacts and
     * readProposals, which it must call in that order.
     */
    private static void writePacts(RegistryFriendlyByteBuf buf, BourgWarPacket p) {
        int n = WarWire.count(buf, p.pacts(), PACTS_MAX);
        for (int i = 0; i < n; i++) {
            PactView s = p.pacts().get(i);
            buf.writeVarInt(s.id());
            WarWire.uuid(buf, s.other());
            buf.writeInt(s.otherBourgId());
            WarWire.str(buf, s.otherBourg(), NAME_MAX);
            WarWire.str(buf, s.otherOwner(), OWNER_MAX);
            buf.writeByte(s.bg());
            buf.writeByte(s.fg());
            buf.writeByte(s.state());
            buf.writeLong(s.signedAt());
            buf.writeLong(s.sealDueAt());
            buf.writeLong(s.sleepAt());
            buf.writeBoolean(s.iRenewed());
            buf.writeBoolean(s.theyRenewed());
            buf.writeLong(s.noticeEndsAt());
            buf.writeBoolean(s.noticeByMe());
            buf.writeLong(s.resupplyReadyAt());
            // resupplyMax is written as a short, and readPacts takes it back with readShort at the
            // same position, between resupplyReadyAt and hearts.
            buf.writeShort(s.resupplyMax());
            buf.writeByte(s.hearts());
            buf.writeBoolean(s.badge());
        }
        // The proposal count comes directly after the last pact entry. With zero pacts, it is the
        // very next value after the pact count.
        n = WarWire.count(buf, p.proposals(), PROPOSALS_MAX);
        for (int i = 0; i < n; i++) {
            ProposalView d = p.proposals().get(i);
            buf.writeBoolean(d.received());
            WarWire.uuid(buf, d.other());
            buf.writeInt(d.otherBourgId());
            WarWire.str(buf, d.otherBourg(), NAME_MAX);
            WarWire.str(buf, d.otherOwner(), OWNER_MAX);
            buf.writeByte(d.bg());
            buf.writeByte(d.fg());
            buf.writeLong(d.at());
            buf.writeLong(d.expires());
        }
    }

    /**
     * Each declaration carries its basket in the middle of its fields, after truceDays and before
     * round. The basket goes through the shared stakes helper, so its limit is BASKET_MAX.
     */
    private static void writeDeclarations(RegistryFriendlyByteBuf buf, List<DeclarationView> list) {
        int n = WarWire.count(buf, list, DECLARATIONS_MAX);
        for (int i = 0; i < n; i++) {
            DeclarationView d = list.get(i);
            buf.writeVarInt(d.id());
            buf.writeBoolean(d.received());
            WarWire.uuid(buf, d.other());
            buf.writeInt(d.otherBourgId());
            WarWire.str(buf, d.otherBourg(), NAME_MAX);
            WarWire.str(buf, d.otherOwner(), OWNER_MAX);
            buf.writeByte(d.bg());
            buf.writeByte(d.fg());
            WarWire.str(buf, d.motive(), MOTIVE_MAX);
            WarWire.str(buf, d.stakeItem(), ITEM_MAX);
            buf.writeShort(d.stakeCount());
            buf.writeLong(d.at());
            buf.writeLong(d.expires());
            buf.writeByte(d.state());
            buf.writeBoolean(d.retribution());
            buf.writeByte(d.truceDays());
            stakes(buf, d.basket());
            buf.writeByte(d.round());
            buf.writeByte(d.roundsMax());
            buf.writeBoolean(d.basketByMe());
            buf.writeByte(d.capMult());
        }
    }

    /**
     * Each war nests three counted lists (battles, allies, raises) and four stake lists between
     * its plain fields. Each raise also holds its own stake list, so nesting runs three levels
     * deep. The limits are BATTLES_MAX 3, ALLIES_MAX 6 and RAISES_MAX 6, with up to BASKET_MAX
     * lines per stake list.
     */
    private static void writeWars(RegistryFriendlyByteBuf buf, List<CampaignView> list) {
        int n = WarWire.count(buf, list, WARS_MAX);
        for (int i = 0; i < n; i++) {
            CampaignView w = list.get(i);
            buf.writeVarInt(w.warId());
            buf.writeBoolean(w.attacker());
            WarWire.uuid(buf, w.other());
            buf.writeInt(w.otherBourgId());
            WarWire.str(buf, w.otherBourg(), NAME_MAX);
            WarWire.str(buf, w.otherOwner(), OWNER_MAX);
            buf.writeByte(w.bg());
            buf.writeByte(w.fg());
            WarWire.str(buf, w.motive(), MOTIVE_MAX);
            WarWire.str(buf, w.stakeItem(), ITEM_MAX);
            buf.writeShort(w.stakeCount());
            buf.writeBoolean(w.depositMe());
            buf.writeBoolean(w.depositThem());
            buf.writeByte(w.winsMe());
            buf.writeByte(w.winsThem());
            buf.writeByte(w.winsNeeded());
            buf.writeLong(w.startedAt());
            buf.writeLong(w.deadline());
            WarWire.str(buf, w.place(), NAME_MAX);
            buf.writeBoolean(w.peaceMe());
            buf.writeBoolean(w.peaceThem());
            // Battles come after peaceThem and before the allies count. readWars reads the same
            // fields into locals in this order before building the battle list.
            int b = WarWire.count(buf, w.battles(), BATTLES_MAX);
            for (int j = 0; j < b; j++) {
                BattleView v = w.battles().get(j);
                buf.writeByte(v.index());
                buf.writeByte(v.state());
                buf.writeLong(v.at());
                buf.writeByte(v.postponed());
                buf.writeBoolean(v.canPostpone());
                buf.writeByte(v.winner());
                buf.writeByte(v.scoreA());
                buf.writeByte(v.scoreD());
                WarWire.str(buf, v.line(), LINE_MAX);
            }
            int a = WarWire.count(buf, w.allies(), ALLIES_MAX);
            for (int j = 0; j < a; j++) {
                AllyView av = w.allies().get(j);
                WarWire.uuid(buf, av.ally());
                WarWire.str(buf, av.name(), OWNER_MAX);
                WarWire.str(buf, av.bourg(), NAME_MAX);
                buf.writeByte(av.state());
                buf.writeByte(av.soldiers());
            }
            // The four stake lists go in this order: own side, other side, own allies, other
            // allies. readWars reads them into smMe, smThem, sAlM and sAlT in that same order.
            WarWire.str(buf, w.report(), LINE_MAX);
            stakes(buf, w.stakeMe());
            stakes(buf, w.stakeThem());
            stakes(buf, w.alliesMe());
            stakes(buf, w.alliesThem());
            int r = WarWire.count(buf, w.raises(), RAISES_MAX);
            for (int j = 0; j < r; j++) {
                RaiseView rv = w.raises().get(j);
                buf.writeByte(rv.side());
                buf.writeByte(rv.battle());
                stakes(buf, rv.lines());
                buf.writeLong(rv.callUntil());
                buf.writeByte(rv.state());
            }
            // These five trailing fields are read inside the CampaignView constructor call in
            // readWars. Java evaluates the arguments left to right, so chestLine, capMult,
            // raiseUntil, canRaise and warState are taken in exactly this written order.
            WarWire.str(buf, w.chestLine(), LINE_MAX);
            buf.writeByte(w.capMult());
            buf.writeLong(w.raiseUntil());
            buf.writeBoolean(w.canRaise());
            buf.writeByte(w.warState());
        }
    }

    /**
     * Writes a counted list of (cur, VarLong) pairs. Math.max sends -5 as 0 and 1200 as 1200.
     * Without the clamp, a negative amount would take the full ten VarLong bytes and decode as a
     * negative Stake, so every decoded amount is zero or more.
     */
    private static void stakes(RegistryFriendlyByteBuf buf, List<Stake> list) {
        int n = WarWire.count(buf, list, BASKET_MAX);
        for (int i = 0; i < n; i++) {
            WarWire.str(buf, list.get(i).cur(), ITEM_MAX);
            buf.writeVarLong(Math.max(0L, list.get(i).amount()));
        }
    }

    /**
     * Reads back what the writing overload produced, with BASKET_MAX as the limit. It serves
     * baskets, the four war stake lists, raise lines, the two call stake lists and
     * declarationCost, so all of these share that limit.
     */
    private static List<Stake> stakes(RegistryFriendlyByteBuf buf) {
        List<Stake> out = new ArrayList<>();
        int n = WarWire.count(buf, BASKET_MAX, "stakes");
        for (int i = 0; i < n; i++) out.add(new Stake(WarWire.str(buf, ITEM_MAX), buf.readVarLong()));
        return out;
    }

    /**
     * Writes everything after the wars, from calls through pact choices. read splits this run at a
     * different point, reading calls, truces and status itself and passing the rest to readTail.
     * Only the byte order has to match, not where the methods divide the work.
     */
    private static void writeRest(RegistryFriendlyByteBuf buf, BourgWarPacket p) {
        int n = WarWire.count(buf, p.calls(), CALLS_MAX);
        for (int i = 0; i < n; i++) {
            // Each call carries two stake lists, alliesSide first, then sideStake. read passes
            // stakes(buf) twice in the same argument order, so the two lists cannot swap.
            CallView c = p.calls().get(i);
            buf.writeVarInt(c.warId());
            WarWire.uuid(buf, c.defender());
            WarWire.str(buf, c.defenderBourg(), NAME_MAX);
            WarWire.str(buf, c.attackerBourg(), NAME_MAX);
            buf.writeByte(c.bg());
            buf.writeByte(c.fg());
            buf.writeLong(c.nextBattleAt());
            buf.writeLong(c.deadline());
            buf.writeByte(c.state());
            buf.writeByte(c.soldiersAllowed());
            buf.writeBoolean(c.canContribute());
            stakes(buf, c.alliesSide());
            stakes(buf, c.sideStake());
            WarWire.str(buf, c.chestLine(), LINE_MAX);
        }
        n = WarWire.count(buf, p.truces(), TRUCES_MAX);
        for (int i = 0; i < n; i++) {
            TruceView t = p.truces().get(i);
            WarWire.uuid(buf, t.other());
            WarWire.str(buf, t.otherName(), NAME_MAX);
            buf.writeLong(t.until());
            buf.writeByte(t.cause());
            buf.writeInt(t.otherBourgId());
        }
        // Like the banner, the status is always written in full. A null status becomes NONE, so
        // the seven fields read back are always present.
        StatusView st = p.status() == null ? StatusView.NONE : p.status();
        buf.writeLong(st.parjureUntil());
        buf.writeLong(st.bellicisteUntil());
        buf.writeLong(st.noDeclareUntil());
        buf.writeByte(st.offensives30d());
        buf.writeShort(st.weekRep());
        buf.writeShort(st.weekCap());
        buf.writeLong(st.weekEndsAt());
        n = WarWire.count(buf, p.candidates(), CANDIDATES_MAX);
        for (int i = 0; i < n; i++) {
            CandidateView c = p.candidates().get(i);
            buf.writeInt(c.bourgId());
            WarWire.uuid(buf, c.owner());
            WarWire.str(buf, c.name(), NAME_MAX);
            WarWire.str(buf, c.ownerName(), OWNER_MAX);
            buf.writeByte(c.bg());
            buf.writeByte(c.fg());
            buf.writeByte(c.ferveur());
            buf.writeByte(c.hearts());
            WarWire.str(buf, c.refusal(), TIP_MAX);
            buf.writeByte(c.capMult());
        }
        // Each option carries its cap twice: as a plain short and as capLong through a VarLong.
        // Only capLong gets the zero floor, so a negative short cap is sent unchanged.
        n = WarWire.count(buf, p.stakes(), STAKES_MAX);
        for (int i = 0; i < n; i++) {
            StakeOption s = p.stakes().get(i);
            WarWire.str(buf, s.itemId(), ITEM_MAX);
            buf.writeShort(s.cap());
            buf.writeVarLong(Math.max(0L, s.capLong()));
            WarWire.str(buf, s.label(), LABEL_MAX);
        }
        // Clearing bit 0 of daysMask and flooring the slot step both happen in SlotRules.rules(),
        // not here, so the mask and minutes go out exactly as stored.
        SlotRules r = p.slots() == null ? SlotRules.DEFAULT : p.slots();
        WarWire.str(buf, r.zone(), NAME_MAX);
        buf.writeByte(r.daysMask());
        buf.writeByte(r.startHour());
        buf.writeByte(r.endHour());
        buf.writeByte(r.slotMinutes());
        buf.writeByte(r.battleMinutes());
        buf.writeShort(r.noticeHours());
        // Each history entry is its own text field with LINE_MAX. readTail fills hist the same way
        // after reading the count.
        n = WarWire.count(buf, p.history(), HISTORY_MAX);
        for (int i = 0; i < n; i++) WarWire.str(buf, p.history().get(i), LINE_MAX);
        WarWire.str(buf, p.notice(), LINE_MAX);
        // Coût d'une déclaration — VarLong.
        stakes(buf, p.declarationCost());
        // Les créances — même fil que les mises (cur + VarLong).
        n = WarWire.count(buf, p.claims(), CLAIMS_MAX);
        // Claims use the same pair format as stakes but are written inline, because the stakes
        // helper limits lists to BASKET_MAX (3) while claims allow CLAIMS_MAX (16). The amount
        // floor is repeated here for the same reason as in stakes.
        for (int i = 0; i < n; i++) {
            WarWire.str(buf, p.claims().get(i).cur(), ITEM_MAX);
            buf.writeVarLong(Math.max(0L, p.claims().get(i).amount()));
        }
        // Les choix de pacte : bourgade + raison du refus.
        n = WarWire.count(buf, p.pactChoices(), PACT_CHOICES_MAX);
        // Pact choices are the last section, each an int id followed by refusal text. Nothing
        // follows them, so appending new fields after this loop needs a matching read after the
        // pact choices in readTail.
        for (int i = 0; i < n; i++) {
            buf.writeInt(p.pactChoices().get(i).bourgId());
            WarWire.str(buf, p.pactChoices().get(i).refusal(), TIP_MAX);
        }
    }

    /**
     * Rebuilds the packet in write order. Banner, status and slot rules are always built as new
     * instances, so the result never holds null for them, even when the sender had none.
     */
    private static BourgWarPacket read(RegistryFriendlyByteBuf buf) {
        int bourgId = buf.readInt();
        boolean owner = buf.readBoolean();
        int flags = buf.readVarInt();
        // Java evaluates the constructor arguments left to right, so state, since, changeAt and
        // lockedUntil are taken in the order write put them down.
        BannerView banner = new BannerView(buf.readByte(), buf.readLong(), buf.readLong(), buf.readLong());
        int n = WarWire.count(buf, CONDITIONS_MAX, "conditions");
        List<CondLine> cond = new ArrayList<>(n);
        for (int i = 0; i < n; i++) cond.add(new CondLine(WarWire.str(buf, LABEL_MAX),
                buf.readBoolean(), WarWire.str(buf, TIP_MAX)));

        List<PactView> pacts = readPacts(buf);
        List<ProposalView> props = readProposals(buf);
        List<DeclarationView> decls = readDeclarations(buf);
        List<CampaignView> wars = readWars(buf);

        n = WarWire.count(buf, CALLS_MAX, "calls");
        List<CallView> calls = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Each WarWire.col call pairs with a writeByte of bg or fg on the writing side. The
            // two stakes calls take alliesSide then sideStake, and the last str takes chestLine.
            calls.add(new CallView(buf.readVarInt(), WarWire.uuid(buf), WarWire.str(buf, NAME_MAX),
                    WarWire.str(buf, NAME_MAX), WarWire.col(buf), WarWire.col(buf), buf.readLong(),
                    buf.readLong(), buf.readByte(), buf.readByte(), buf.readBoolean(),
                    stakes(buf), stakes(buf), WarWire.str(buf, LINE_MAX)));
        }
        n = WarWire.count(buf, TRUCES_MAX, "truces");
        List<TruceView> truces = new ArrayList<>(n);
        for (int i = 0; i < n; i++) truces.add(new TruceView(WarWire.uuid(buf), WarWire.str(buf, NAME_MAX),
                buf.readLong(), buf.readByte(), buf.readInt()));
        // When the sender wrote NONE, this builds a separate instance with all-zero components. As
        // a record, it still equals StatusView.NONE by component comparison.
        StatusView status = new StatusView(buf.readLong(), buf.readLong(), buf.readLong(),
                buf.readByte(), buf.readShort(), buf.readShort(), buf.readLong());
        return readTail(buf, bourgId, owner, flags, banner, cond, pacts, props, decls, wars, calls,
                truces, status);
    }

    /**
     * Continues right after the status. The parameters carry everything read so far, so the whole
     * record is built in a single constructor call at the end.
     */
    private static BourgWarPacket readTail(RegistryFriendlyByteBuf buf, int bourgId, boolean owner,
                                           int flags, BannerView banner, List<CondLine> cond,
                                           List<PactView> pacts, List<ProposalView> props,
                                           List<DeclarationView> decls, List<CampaignView> wars,
                                           List<CallView> calls, List<TruceView> truces,
                                           StatusView status) {
        int n = WarWire.count(buf, CANDIDATES_MAX, "candidates");
        List<CandidateView> cands = new ArrayList<>(n);
        for (int i = 0; i < n; i++) cands.add(new CandidateView(buf.readInt(), WarWire.uuid(buf),
                WarWire.str(buf, NAME_MAX), WarWire.str(buf, OWNER_MAX), WarWire.col(buf),
                WarWire.col(buf), buf.readByte(), buf.readByte(), WarWire.str(buf, TIP_MAX), buf.readByte()));
        n = WarWire.count(buf, STAKES_MAX, "stakes");
        List<StakeOption> sts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) sts.add(new StakeOption(WarWire.str(buf, ITEM_MAX), buf.readShort(),
                buf.readVarLong(), WarWire.str(buf, LABEL_MAX)));
        // The slot rules are decoded as raw fields. Callers get the cleared bit 0 and the minimum
        // one-minute step only through rules(), not from these components.
        SlotRules sl = new SlotRules(WarWire.str(buf, NAME_MAX), buf.readByte(), buf.readByte(),
                buf.readByte(), buf.readByte(), buf.readByte(), buf.readShort());
        n = WarWire.count(buf, HISTORY_MAX, "history");
        List<String> hist = new ArrayList<>(n);
        for (int i = 0; i < n; i++) hist.add(WarWire.str(buf, LINE_MAX));
        String notice = WarWire.str(buf, LINE_MAX);
        // declarationCost is read through the shared stakes helper, matching the helper used for
        // it in writeRest, so its limit is BASKET_MAX.
        List<Stake> cost = stakes(buf);
        n = WarWire.count(buf, CLAIMS_MAX, "claims");
        List<Stake> claims = new ArrayList<>(n);
        // Claims are read inline with CLAIMS_MAX, mirroring the inline loop in writeRest. The
        // stakes helper would cap them at BASKET_MAX.
        for (int i = 0; i < n; i++) claims.add(new Stake(WarWire.str(buf, ITEM_MAX), buf.readVarLong()));
        n = WarWire.count(buf, PACT_CHOICES_MAX, "pact choices");
        List<PactChoice> pcs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) pcs.add(new PactChoice(buf.readInt(), WarWire.str(buf, TIP_MAX)));
        return new BourgWarPacket(bourgId, owner, flags, banner, cond, pacts, props, decls, wars, calls,
                truces, status, cands, sts, sl, hist, notice, cost, claims, pcs);
    }

    /**
     * The arguments follow the PactView component order, which is also the write order in
     * writePacts. Reordering the record's components means updating both methods.
     */
    private static List<PactView> readPacts(RegistryFriendlyByteBuf buf) {
        int n = WarWire.count(buf, PACTS_MAX, "pacts");
        List<PactView> pacts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) pacts.add(new PactView(buf.readVarInt(), WarWire.uuid(buf),
                buf.readInt(), WarWire.str(buf, NAME_MAX), WarWire.str(buf, OWNER_MAX),
                WarWire.col(buf), WarWire.col(buf), buf.readByte(), buf.readLong(),
                buf.readLong(), buf.readLong(), buf.readBoolean(), buf.readBoolean(),
                buf.readLong(), buf.readBoolean(), buf.readLong(), buf.readShort(),
                buf.readByte(), buf.readBoolean()));
        return pacts;
    }

    private static List<ProposalView> readProposals(RegistryFriendlyByteBuf buf) {
        int n = WarWire.count(buf, PROPOSALS_MAX, "proposals");
        List<ProposalView> props = new ArrayList<>(n);
        for (int i = 0; i < n; i++) props.add(new ProposalView(buf.readBoolean(), WarWire.uuid(buf),
                buf.readInt(), WarWire.str(buf, NAME_MAX), WarWire.str(buf, OWNER_MAX),
                WarWire.col(buf), WarWire.col(buf), buf.readLong(), buf.readLong()));
        return props;
    }

    /**
     * stakes(buf) sits between truceDays and round in the argument list, so the basket is read at
     * the same point writeDeclarations wrote it. Moving it would shift every later field.
     */
    private static List<DeclarationView> readDeclarations(RegistryFriendlyByteBuf buf) {
        int n = WarWire.count(buf, DECLARATIONS_MAX, "declarations");
        List<DeclarationView> decls = new ArrayList<>(n);
        for (int i = 0; i < n; i++) decls.add(new DeclarationView(buf.readVarInt(), buf.readBoolean(),
                WarWire.uuid(buf), buf.readInt(), WarWire.str(buf, NAME_MAX), WarWire.str(buf, OWNER_MAX),
                WarWire.col(buf), WarWire.col(buf), WarWire.str(buf, MOTIVE_MAX), WarWire.str(buf, ITEM_MAX),
                buf.readShort(), buf.readLong(), buf.readLong(), buf.readByte(), buf.readBoolean(),
                buf.readByte(), stakes(buf), buf.readByte(), buf.readByte(), buf.readBoolean(),
                buf.readByte()));
        return decls;
    }

    /**
     * Unlike the other readers, this one reads the plain fields into locals first, because the
     * battle, ally, stake and raise lists must be read between them before the CampaignView
     * constructor can be called.
     */
    private static List<CampaignView> readWars(RegistryFriendlyByteBuf buf) {
        int n = WarWire.count(buf, WARS_MAX, "wars");
        List<CampaignView> wars = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int warId = buf.readVarInt();
            boolean attacker = buf.readBoolean();
            UUID other = WarWire.uuid(buf);
            int obId = buf.readInt();
            String ob = WarWire.str(buf, NAME_MAX);
            String oo = WarWire.str(buf, OWNER_MAX);
            byte bg = WarWire.col(buf), fg = WarWire.col(buf);
            String motive = WarWire.str(buf, MOTIVE_MAX), item = WarWire.str(buf, ITEM_MAX);
            short stake = buf.readShort();
            boolean dMe = buf.readBoolean(), dThem = buf.readBoolean();
            byte wMe = buf.readByte(), wThem = buf.readByte(), needed = buf.readByte();
            long startedAt = buf.readLong(), deadline = buf.readLong();
            String place = WarWire.str(buf, NAME_MAX);
            boolean peaceMe = buf.readBoolean(), peaceThem = buf.readBoolean();
            int b = WarWire.count(buf, BATTLES_MAX, "battles");
            List<BattleView> bs = new ArrayList<>(b);
            for (int j = 0; j < b; j++) bs.add(new BattleView(buf.readByte(), buf.readByte(),
                    buf.readLong(), buf.readByte(), buf.readBoolean(), buf.readByte(),
                    buf.readByte(), buf.readByte(), WarWire.str(buf, LINE_MAX)));
            int a = WarWire.count(buf, ALLIES_MAX, "allies");
            List<AllyView> allies = new ArrayList<>(a);
            for (int j = 0; j < a; j++) allies.add(new AllyView(WarWire.uuid(buf), WarWire.str(buf, OWNER_MAX),
                    WarWire.str(buf, NAME_MAX), buf.readByte(), buf.readByte()));
            String report = WarWire.str(buf, LINE_MAX);
            List<Stake> smMe = stakes(buf), smThem = stakes(buf), sAlM = stakes(buf), sAlT = stakes(buf);
            int r = WarWire.count(buf, RAISES_MAX, "raises");
            List<RaiseView> raises = new ArrayList<>(r);
            for (int j = 0; j < r; j++) raises.add(new RaiseView(buf.readByte(), buf.readByte(),
                    stakes(buf), buf.readLong(), buf.readByte()));
            wars.add(new CampaignView(warId, attacker, other, obId, ob, oo, bg, fg, motive, item,
                    stake, dMe, dThem, wMe, wThem, needed, startedAt, deadline, place, peaceMe,
                    peaceThem, bs, allies, report, smMe, smThem, sAlM, sAlT, raises,
                    WarWire.str(buf, LINE_MAX), buf.readByte(), buf.readLong(), buf.readBoolean(),
                    buf.readByte()));
        }
        return wars;
    }
}
