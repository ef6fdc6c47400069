// Stand-in for Minecraft's ItemArgument (not the real class): an item id in a command, such as
// minecraft:bread, looked up in the item registry.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Only a bare item id made of lowercase letters, digits and _-.:/ is read, with no bracketed
 * components, unlike Minecraft's ItemArgument, which also parses components.
 */
public class ItemArgument implements ArgumentType<ItemInput> {
    private static final DynamicCommandExceptionType UNKNOWN_ITEM =
            new DynamicCommandExceptionType(id -> Component.literal("Unknown item '" + id + "'"));

    public static ItemArgument item() { return new ItemArgument(); }

    public static ItemInput getItem(CommandContext<?> ctx, String name) { return ctx.getArgument(name, ItemInput.class); }

    private static boolean idChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || "_-.:/".indexOf(c) >= 0;
    }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && idChar(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(text);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            reader.setCursor(start);
            throw UNKNOWN_ITEM.createWithContext(reader, text);
        }
        return new ItemInput(BuiltInRegistries.ITEM.wrapAsHolder(BuiltInRegistries.ITEM.get(id)));
    }
}
