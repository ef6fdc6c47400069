// Stand-in for Minecraft's ComponentSerialization (not the real class): writes a component (text,
// translation and arguments, style, click/hover events, siblings) as JSON, and reads it back.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    private static final int MAX_JSON = 262144;

    /**
     * Sends the component as one JSON string of at most 262144 characters, whereas Minecraft's
     * stream codec writes components as NBT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> buf.writeUtf(toJson(c).toString(), MAX_JSON),
            buf -> fromJson(JsonParser.parseString(buf.readUtf(MAX_JSON))));

    public static JsonElement toJson(Component c) {
        JsonObject o = new JsonObject();
        MutableComponent m = c instanceof MutableComponent mc ? mc : null;
        if (m != null && m.literalText() == null) {
            o.addProperty("translate", m.getTranslationKey());
            if (m.fallbackText() != null) o.addProperty("fallback", m.fallbackText());
            if (m.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object a : m.getArgs()) {
                    if (a instanceof Component ac) with.add(toJson(ac));
                    else with.add(String.valueOf(a));
                }
                o.add("with", with);
            }
        } else {
            // Only literal and translatable contents are written in full; any other component
            // keeps just its own plain text, while Minecraft also writes score, selector, keybind
            // and NBT contents.
            o.addProperty("text", m != null ? m.literalText() : c.plainCopy().getString());
        }
        writeStyle(o, c.getStyle());
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component s : c.getSiblings()) extra.add(toJson(s));
            o.add("extra", extra);
        }
        return o;
    }

    public static MutableComponent fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return Component.empty();
        if (e.isJsonPrimitive()) return Component.literal(e.getAsString());
        if (e.isJsonArray()) {
            MutableComponent out = Component.empty();
            for (JsonElement x : e.getAsJsonArray()) out.append(fromJson(x));
            return out;
        }
        JsonObject o = e.getAsJsonObject();
        MutableComponent c;
        if (o.has("translate")) {
            Object[] args = new Object[0];
            if (o.has("with")) {
                JsonArray with = o.getAsJsonArray("with");
                args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    JsonElement a = with.get(i);
                    args[i] = a.isJsonPrimitive() ? a.getAsString() : fromJson(a);
                }
            }
            String fb = o.has("fallback") ? o.get("fallback").getAsString() : null;
            c = MutableComponent.ofTranslatable(o.get("translate").getAsString(), fb, args);
        } else {
            c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        }
        c.setStyle(readStyle(o));
        if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.append(fromJson(x));
        return c;
    }

    private static void writeStyle(JsonObject o, Style s) {
        if (s == null || s.isEmpty()) return;
        if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
        if (s.rawBold() != null) o.addProperty("bold", s.rawBold());
        if (s.rawItalic() != null) o.addProperty("italic", s.rawItalic());
        if (s.rawUnderlined() != null) o.addProperty("underlined", s.rawUnderlined());
        if (s.rawStrikethrough() != null) o.addProperty("strikethrough", s.rawStrikethrough());
        if (s.rawObfuscated() != null) o.addProperty("obfuscated", s.rawObfuscated());
        if (s.getInsertion() != null) o.addProperty("insertion", s.getInsertion());
        if (s.rawFont() != null) o.addProperty("font", s.rawFont().toString());
        ClickEvent ce = s.getClickEvent();
        if (ce != null) {
            JsonObject j = new JsonObject();
            j.addProperty("action", ce.getAction().getSerializedName());
            j.addProperty("value", ce.getValue());
            o.add("clickEvent", j);
        }
        HoverEvent he = s.getHoverEvent();
        if (he != null) {
            JsonObject j = new JsonObject();
            j.addProperty("action", he.getAction().getSerializedName());
            Component text = he.getValue(HoverEvent.Action.SHOW_TEXT);
            HoverEvent.ItemStackInfo item = he.getValue(HoverEvent.Action.SHOW_ITEM);
            if (text != null) {
                j.add("contents", toJson(text));
            } else if (item != null && item.getItemStack() != null) {
                // Only the item id and count are written, while Minecraft also writes the stack's
                // data components.
                JsonObject it = new JsonObject();
                it.addProperty("id", BuiltInRegistries.ITEM.getKey(item.getItemStack().getItem()).toString());
                it.addProperty("count", item.getItemStack().getCount());
                j.add("contents", it);
            }
            o.add("hoverEvent", j);
        }
    }

    private static Style readStyle(JsonObject o) {
        Style s = Style.EMPTY;
        if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()));
        if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
        if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
        if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
        if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
        if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
        if (o.has("insertion")) s = s.withInsertion(o.get("insertion").getAsString());
        if (o.has("font")) s = s.withFont(ResourceLocation.tryParse(o.get("font").getAsString()));
        if (o.has("clickEvent")) {
            JsonObject j = o.getAsJsonObject("clickEvent");
            ClickEvent.Action a = ClickEvent.Action.byName(j.get("action").getAsString());
            if (a != null) s = s.withClickEvent(new ClickEvent(a, j.get("value").getAsString()));
        }
        if (o.has("hoverEvent")) {
            JsonObject j = o.getAsJsonObject("hoverEvent");
            String a = j.get("action").getAsString();
            JsonElement contents = j.get("contents");
            // Only show_text and show_item are read back, and any other hover action leaves the
            // style without a hover event; Minecraft also reads show_entity.
            if ("show_text".equals(a)) {
                s = s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromJson(contents)));
            } else if ("show_item".equals(a) && contents != null && contents.isJsonObject()) {
                JsonObject it = contents.getAsJsonObject();
                ResourceLocation id = ResourceLocation.tryParse(it.get("id").getAsString());
                int count = it.has("count") ? it.get("count").getAsInt() : 1;
                s = s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_ITEM,
                        new HoverEvent.ItemStackInfo(new ItemStack(BuiltInRegistries.ITEM.get(id), count))));
            }
        }
        return s;
    }

}
