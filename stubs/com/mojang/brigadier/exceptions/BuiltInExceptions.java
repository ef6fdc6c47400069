// Stand-in for Brigadier's BuiltInExceptions (not the real class): the error kinds the reader, the number
// and literal types and the dispatcher raise, with readable English messages.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public class BuiltInExceptions {
    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType one(String format) {
        return new DynamicCommandExceptionType(a -> new LiteralMessage(format.replace("{0}", String.valueOf(a))));
    }

    private static Dynamic2CommandExceptionType two(String format) {
        return new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(
                format.replace("{0}", String.valueOf(a)).replace("{1}", String.valueOf(b))));
    }

    /**
     * Brigadier passes the value found first and the bound second to these number errors, but this
     * stub prints its first value as the bound. So a Brigadier-style integerTooLow().create(5,
     * 10), found 5 and minimum 10, reads "must not be less than 5, found 10", where Brigadier
     * prints "less than 10, found 5".
     */
    private final Dynamic2CommandExceptionType integerTooLow = two("Integer must not be less than {0}, found {1}");
    private final Dynamic2CommandExceptionType integerTooHigh = two("Integer must not be more than {0}, found {1}");
    private final Dynamic2CommandExceptionType longTooLow = two("Long must not be less than {0}, found {1}");
    private final Dynamic2CommandExceptionType longTooHigh = two("Long must not be more than {0}, found {1}");
    private final Dynamic2CommandExceptionType doubleTooLow = two("Double must not be less than {0}, found {1}");
    private final Dynamic2CommandExceptionType doubleTooHigh = two("Double must not be more than {0}, found {1}");
    private final Dynamic2CommandExceptionType floatTooLow = two("Float must not be less than {0}, found {1}");
    private final Dynamic2CommandExceptionType floatTooHigh = two("Float must not be more than {0}, found {1}");
    private final DynamicCommandExceptionType literalIncorrect = one("Expected literal {0}");

    private final SimpleCommandExceptionType readerExpectedStartOfQuote = simple("Expected quote to start a string");
    private final SimpleCommandExceptionType readerExpectedEndOfQuote = simple("Unclosed quoted string");
    private final DynamicCommandExceptionType readerInvalidEscape = one("Invalid escape sequence '\\{0}' in quoted string");
    private final DynamicCommandExceptionType readerInvalidBool = one("Invalid bool, expected true or false but found '{0}'");
    private final SimpleCommandExceptionType readerExpectedBool = simple("Expected bool");
    private final DynamicCommandExceptionType readerInvalidInt = one("Invalid integer '{0}'");
    private final SimpleCommandExceptionType readerExpectedInt = simple("Expected integer");
    private final DynamicCommandExceptionType readerInvalidLong = one("Invalid long '{0}'");
    private final SimpleCommandExceptionType readerExpectedLong = simple("Expected long");
    private final DynamicCommandExceptionType readerInvalidDouble = one("Invalid double '{0}'");
    private final SimpleCommandExceptionType readerExpectedDouble = simple("Expected double");
    private final DynamicCommandExceptionType readerInvalidFloat = one("Invalid float '{0}'");
    private final SimpleCommandExceptionType readerExpectedFloat = simple("Expected float");
    private final DynamicCommandExceptionType readerExpectedSymbol = one("Expected '{0}'");

    /**
     * Brigadier's own text for this error is "Unknown command"; this stub uses longer wording.
     */
    private final SimpleCommandExceptionType dispatcherUnknownCommand = simple("Unknown or incomplete command");
    private final SimpleCommandExceptionType dispatcherUnknownArgument = simple("Incorrect argument for command");
    private final SimpleCommandExceptionType dispatcherExpectedArgumentSeparator =
            simple("Expected whitespace to end one argument, but found trailing data");
    private final DynamicCommandExceptionType dispatcherParseException = one("Could not parse command: {0}");

    public Dynamic2CommandExceptionType integerTooLow() { return integerTooLow; }
    public Dynamic2CommandExceptionType integerTooHigh() { return integerTooHigh; }
    public Dynamic2CommandExceptionType longTooLow() { return longTooLow; }
    public Dynamic2CommandExceptionType longTooHigh() { return longTooHigh; }
    public Dynamic2CommandExceptionType doubleTooLow() { return doubleTooLow; }
    public Dynamic2CommandExceptionType doubleTooHigh() { return doubleTooHigh; }
    public Dynamic2CommandExceptionType floatTooLow() { return floatTooLow; }
    public Dynamic2CommandExceptionType floatTooHigh() { return floatTooHigh; }
    public DynamicCommandExceptionType literalIncorrect() { return literalIncorrect; }
    public SimpleCommandExceptionType readerExpectedStartOfQuote() { return readerExpectedStartOfQuote; }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return readerExpectedEndOfQuote; }
    public DynamicCommandExceptionType readerInvalidEscape() { return readerInvalidEscape; }
    public DynamicCommandExceptionType readerInvalidBool() { return readerInvalidBool; }
    public SimpleCommandExceptionType readerExpectedBool() { return readerExpectedBool; }
    public DynamicCommandExceptionType readerInvalidInt() { return readerInvalidInt; }
    public SimpleCommandExceptionType readerExpectedInt() { return readerExpectedInt; }
    public DynamicCommandExceptionType readerInvalidLong() { return readerInvalidLong; }
    public SimpleCommandExceptionType readerExpectedLong() { return readerExpectedLong; }
    public DynamicCommandExceptionType readerInvalidDouble() { return readerInvalidDouble; }
    public SimpleCommandExceptionType readerExpectedDouble() { return readerExpectedDouble; }
    public DynamicCommandExceptionType readerInvalidFloat() { return readerInvalidFloat; }
    public SimpleCommandExceptionType readerExpectedFloat() { return readerExpectedFloat; }
    public DynamicCommandExceptionType readerExpectedSymbol() { return readerExpectedSymbol; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return dispatcherUnknownCommand; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return dispatcherUnknownArgument; }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return dispatcherExpectedArgumentSeparator; }
    public DynamicCommandExceptionType dispatcherParseException() { return dispatcherParseException; }
}
