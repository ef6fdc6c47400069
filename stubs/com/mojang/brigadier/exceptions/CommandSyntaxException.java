// Stand-in for Brigadier's CommandSyntaxException (not the real class): a command line that could not be
// parsed or run, with its message and, when known, the input and the position of the fault.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    /** How many characters before the fault the context snippet shows. */
    public static final int CONTEXT_AMOUNT = 10;
    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // With both flags false, no stack trace is recorded and suppressed exceptions are dropped;
        // Brigadier passes its ENABLE_COMMAND_STACK_TRACES flag, true by default, so its
        // exceptions keep their traces.
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        String ctx = getContext();
        return ctx == null ? text : text + " at position " + cursor + ": " + ctx;
    }

    public Message getRawMessage() {
        return message;
    }

    /** Up to {@link #CONTEXT_AMOUNT} characters before the fault, then a "<--[HERE]" mark; null without input. */
    public String getContext() {
        if (input == null || cursor < 0)
            return null;
        int at = Math.min(input.length(), cursor);
        StringBuilder b = new StringBuilder();
        if (at > CONTEXT_AMOUNT)
            b.append("...");
        b.append(input, Math.max(0, at - CONTEXT_AMOUNT), at);
        return b.append("<--[HERE]").toString();
    }

    public CommandExceptionType getType() {
        return type;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
