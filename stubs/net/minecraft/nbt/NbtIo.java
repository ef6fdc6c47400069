// Stand-in for Minecraft's NbtIo (not the real class): reads and writes NBT in the binary format,
// gzip-compressed for files.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path file, NbtAccounter acc) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, acc);
        }
    }

    public static CompoundTag readCompressed(File file, NbtAccounter acc) throws IOException {
        return readCompressed(file.toPath(), acc);
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter acc) throws IOException {
        // This stub leaves the caller's stream open after reading, while Minecraft's NbtIo closes
        // it once the tag is read.
        DataInputStream d = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(d, acc);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, File file) throws IOException { writeCompressed(tag, file.toPath()); }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, d);
        d.flush();
        d.close();
    }

    public static CompoundTag read(DataInput in) throws IOException { return read(in, NbtAccounter.unlimitedHeap()); }

    public static CompoundTag read(DataInput in, NbtAccounter acc) throws IOException {
        byte type = in.readByte();
        // A root made of a lone end byte gives an empty compound in this stub, while Minecraft's
        // NbtIo throws the IOException below for it.
        if (type == Tag.TAG_END) return new CompoundTag();
        in.readUTF();
        Tag t = readTag(type, in, acc, 0);
        if (t instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        out.writeUTF("");
        tag.write(out);
    }

    static Tag readTag(byte type, DataInput in, NbtAccounter acc, int depth) throws IOException {
        if (depth > acc.getMaxDepth()) throw new IOException("Tried to read NBT tag with too high complexity, depth > " + acc.getMaxDepth());
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: acc.accountBytes(9); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(10); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(12); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(12); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24L + n);
                byte[] b = new byte[n];
                in.readFully(b);
                return new ByteArrayTag(b);
            }
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                acc.accountBytes(36L + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_LIST: {
                byte et = in.readByte();
                int n = in.readInt();
                acc.accountBytes(37L + 4L * n);
                List<Tag> l = new ArrayList<>(Math.max(0, Math.min(n, 1024)));
                for (int i = 0; i < n; i++) l.add(readTag(et, in, acc, depth + 1));
                // A list whose element type is the end type but whose count is above zero is read
                // here as that many end tags, while Minecraft's ListTag rejects it as having no
                // type.
                return new ListTag(l, n == 0 ? Tag.TAG_END : et);
            }
            case Tag.TAG_COMPOUND: {
                acc.accountBytes(48);
                Map<String, Tag> m = new LinkedHashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String k = in.readUTF();
                    acc.accountBytes(28L + 2L * k.length());
                    m.put(k, readTag(t, in, acc, depth + 1));
                }
                return new CompoundTag(m);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24L + 4L * n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24L + 8L * n);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
