/*
 * Holds the data of the mast anchor block: the bourg id it is bound to, a banner look made of a
 * base dye and up to 16 layers, the game time of the last bell, and a backup copy of the bourg
 * name and founder. Server code changes this data through bind, reset, setLook and noteBell, each
 * of which calls setChanged after it writes. A block event with id EVENT_BELL sets the bell time
 * from the level clock. writeSync builds the fields shared by saving and client sync, while name
 * and founder go only into the saved tag. The static writeLook, readLook and clampDye helpers read
 * and write the same look format that BourgMastItem stores on items.
 */
package com.solvinix.town.mast;

import com.solvinix.town.Bourg;
import com.solvinix.town.TownMast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Données du mât : son apparence, la dernière sonnerie de cloche et une copie
 * de secours du nom et de la fondatrice du bourg.
 */
public final class BourgMastBlockEntity extends BlockEntity {
    /**
     * Block event id that triggerEvent treats as a bell ring; every other id is passed to the
     * superclass.
     */
    public static final int EVENT_BELL = 1;

    /**
     * Id of the bound bourg; 0 means unbound, and both bind and loadAdditional clamp negative ids
     * to 0.
     */
    private int bourgId = 0;
    /** Couleur de base (teinte 0..15). */
    private int base = 0;
    /** Calques de bannière, 16 au plus. */
    private final List<Bourg.BannerLayer> layers = new ArrayList<>();
    /**
     * Read-only view over layers, returned by layers(); it reflects later changes, so it is not a
     * snapshot of the current look.
     */
    private final List<Bourg.BannerLayer> layersView = Collections.unmodifiableList(layers);
    /**
     * Kept in step with base and layers: the constructor, reset, setLook and loadAdditional each
     * recompute it after changing them.
     */
    private int lookHash;
    /**
     * Game time of the last bell ring, with 0 meaning never rung; writeSync writes it only when it
     * is above 0.
     */
    private long bellRungAt = 0L;

    /**
     * Backup bourg name, never null: bind turns null into an empty string and cuts a 70-character
     * name down to its first 64 characters.
     */
    private String name = "";
    private UUID founder = null;

    public BourgMastBlockEntity(BlockPos pos, BlockState state) {
        super(MastBlocks.blockEntityType(), pos, state);
        // Hashes the empty look (base 0, no layers), so a fresh entity already has a consistent
        // lookHash.
        this.lookHash = hash(base, layers);
    }

    // --- lecture ---

    public int bourgId() { return bourgId; }
    public int base() { return base; }
    public List<Bourg.BannerLayer> layers() { return layersView; }
    public int lookHash() { return lookHash; }

    /**
     * Falls back to NORTH when the current state has no FACING property.
     */
    public Direction facing() {
        BlockState st = getBlockState();
        return st.hasProperty(BourgMastBlock.FACING) ? st.getValue(BourgMastBlock.FACING) : Direction.NORTH;
    }

    /**
     * Falls back to C1 when the current state has no VARIANT property.
     */
    public MastVariant variant() {
        BlockState st = getBlockState();
        return st.hasProperty(BourgMastBlock.VARIANT) ? st.getValue(BourgMastBlock.VARIANT) : MastVariant.C1;
    }

    public long bellRungAt() { return bellRungAt; }
    public String backupName() { return name; }
    public UUID backupFounder() { return founder; }

    // --- mutation (serveur) ---

    /** Rattache le mât à un bourg (nom tronqué à 64 caractères). */
    public void bind(int bourgId, String name, UUID founder) {
        // Negative ids collapse to 0, which is the unbound value.
        this.bourgId = Math.max(0, bourgId);
        this.name = name == null ? "" : (name.length() > 64 ? name.substring(0, 64) : name);
        this.founder = founder;
        setChanged();
    }

    /** Remet le mât à zéro : plus de bourg ni d'apparence. */
    public void reset() {
        bourgId = 0;
        name = "";
        founder = null;
        bellRungAt = 0L;
        base = 0;
        layers.clear();
        lookHash = hash(base, layers);
        setChanged();
    }

    /** Applique un nouveau look ; renvoie false si rien ne change. */
    public boolean setLook(int base, List<Bourg.BannerLayer> next) {
        // Dyes outside 0..15 become 0 and the layers are filtered before the comparison. For
        // example, base 16 when base is already 0, with the same layers, returns false and does
        // not mark the entity changed.
        int b = clampDye(base);
        List<Bourg.BannerLayer> clean = clean(next);
        if (b == this.base && clean.equals(layers)) return false;
        this.base = b;
        // The owned list is refilled instead of being replaced, so layersView keeps pointing at
        // the current layers.
        layers.clear();
        layers.addAll(clean);
        this.lookHash = hash(this.base, this.layers);
        setChanged();
        return true;
    }

    /** Note l'heure de jeu à laquelle la cloche a sonné. */
    public void noteBell(long gameTime) {
        // A negative time is stored as 0, which reads as never rung.
        bellRungAt = Math.max(0L, gameTime);
        setChanged();
    }

    @Override
    public boolean triggerEvent(int id, int param) {
        // The bell time comes from the level clock, not from param, and returning true reports the
        // event as handled; with no level, the time stays unchanged.
        if (id == EVENT_BELL) {
            if (level != null) bellRungAt = level.getGameTime();
            return true;
        }
        return super.triggerEvent(id, param);
    }

    /** Seuls les opérateurs peuvent modifier ces données. */
    public boolean onlyOpCanSetNbt() { return true; }

    // --- cycle de vie ---

    @Override
    public void onLoad() {
        super.onLoad();
        // Au chargement, on demande une vérification du mât.
        if (level instanceof ServerLevel sl) {
            // Runs only on the server; the check is queued with this anchor's own position.
            TownMast.enqueueCheck(sl, worldPosition);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        super.saveAdditional(tag, regs);
        // Name and founder are added after writeSync, so they are saved but stay out of the client
        // update tag.
        writeSync(tag);
        if (!name.isEmpty()) tag.putString("name", name);
        if (founder != null) tag.putUUID("founder", founder);
        // Written as 1 on every save; loadAdditional does not read it.
        tag.putInt("v", 1);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        super.loadAdditional(tag, regs);
        // Each numeric field falls back to 0 when it is missing or not numeric. bourgId and bell
        // are clamped to 0 or more, and base goes through clampDye.
        bourgId = tag.contains("bourgId", Tag.TAG_ANY_NUMERIC) ? Math.max(0, tag.getInt("bourgId")) : 0;
        bellRungAt = tag.contains("bell", Tag.TAG_ANY_NUMERIC) ? Math.max(0L, tag.getLong("bell")) : 0L;
        base = tag.contains("base", Tag.TAG_ANY_NUMERIC) ? clampDye(tag.getInt("base")) : 0;
        // The list must be cleared first because readLook appends and counts existing entries
        // against its 16-entry limit.
        layers.clear();
        readLook(tag, layers);
        lookHash = hash(base, layers);
        // Name and founder are overwritten only when present, so a tag without them keeps the
        // current values.
        if (tag.contains("name", Tag.TAG_STRING)) name = tag.getString("name");
        if (tag.hasUUID("founder")) founder = tag.getUUID("founder");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider regs) {
        CompoundTag tag = new CompoundTag();
        // The client tag holds only bourgId, bell and the look.
        writeSync(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag's contents, so clients receive the same sync fields.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void writeSync(CompoundTag tag) {
        tag.putInt("bourgId", bourgId);
        // A missing bell key reads back as 0 in loadAdditional.
        if (bellRungAt > 0L) tag.putLong("bell", bellRungAt);
        writeLook(tag, base, layers);
    }

    // --- helpers statiques (réutilisés par l'item du mât) ---

    public static void writeLook(CompoundTag tag, int base, List<Bourg.BannerLayer> layers) {
        // base is always written, but the layers list only when at least one valid layer exists;
        // readLook returns early when the list is absent.
        tag.putInt("base", clampDye(base));
        ListTag list = new ListTag();
        if (layers != null) {
            for (Bourg.BannerLayer l : layers) {
                // Stops at 16 written entries. Null layers and invalid asset ids are skipped and
                // don't count toward that cap.
                if (list.size() >= 16) break;
                if (l == null || !validAsset(l.assetId())) continue;
                CompoundTag e = new CompoundTag();
                e.putString("a", l.assetId());
                e.putInt("c", clampDye(l.dye()));
                list.add(e);
            }
        }
        if (!list.isEmpty()) tag.put("layers", list);
    }

    public static void readLook(CompoundTag tag, List<Bourg.BannerLayer> out) {
        // A null tag or a missing layers list leaves out untouched.
        if (tag == null || !tag.contains("layers", Tag.TAG_LIST)) return;
        ListTag list = tag.getList("layers", Tag.TAG_COMPOUND);
        // The 16-entry limit includes entries already in out, so callers pass an empty list to
        // read every layer.
        for (int i = 0; i < list.size() && out.size() < 16; i++) {
            CompoundTag e = list.getCompound(i);
            String a = e.getString("a");
            // Entries with an empty, overlong or unparsable asset id are dropped.
            if (!validAsset(a)) continue;
            out.add(new Bourg.BannerLayer(a, clampDye(e.getInt("c"))));
        }
    }

    /**
     * Out-of-range dyes become 0 rather than the nearest bound: both -1 and 16 give 0.
     */
    public static int clampDye(int d) {
        return (d < 0 || d >= 16) ? 0 : d;
    }

    private static boolean validAsset(String a) {
        // A valid asset id has 1 to 128 characters and parses as a ResourceLocation.
        return a != null && !a.isEmpty() && a.length() <= 128 && ResourceLocation.tryParse(a) != null;
    }

    /**
     * Applies the same filtering as writeLook: up to 16 non-null layers with valid asset ids, each
     * rebuilt with a clamped dye.
     */
    private static List<Bourg.BannerLayer> clean(List<Bourg.BannerLayer> in) {
        List<Bourg.BannerLayer> out = new ArrayList<>();
        if (in == null) return out;
        for (Bourg.BannerLayer l : in) {
            if (out.size() >= 16) break;
            if (l != null && validAsset(l.assetId())) {
                out.add(new Bourg.BannerLayer(l.assetId(), clampDye(l.dye())));
            }
        }
        return out;
    }

    public static int hash(int base, List<Bourg.BannerLayer> layers) {
        // Order-sensitive hash seeded with 17*31, so base 0 with no layers gives 527; swapping two
        // layers usually changes the result.
        int h = 17 * 31 + base;
        for (Bourg.BannerLayer l : layers) h = (h * 31 + l.assetId().hashCode()) * 31 + l.dye();
        return h;
    }
}
