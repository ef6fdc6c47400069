// Stand-in for Brigadier's CommandExceptionType (not the real class): marks the kind of a command syntax error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
