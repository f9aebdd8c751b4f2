// Stand-in for Brigadier's StringArgumentType (bundled with Minecraft): a word, a quoted string or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType {
	private enum Kind { WORD, STRING, GREEDY }

	private final Kind kind;

	private StringArgumentType(Kind kind) {
		this.kind = kind;
	}

	public static StringArgumentType word() {
		return new StringArgumentType(Kind.WORD);
	}

	public static StringArgumentType string() {
		return new StringArgumentType(Kind.STRING);
	}

	public static StringArgumentType greedyString() {
		return new StringArgumentType(Kind.GREEDY);
	}

	public static String getString(CommandContext<?> context, String name) {
		return context.getArgument(name, String.class);
	}

	/** Reads the argument at start into value; returns where it ends, or -1 when nothing fits. */
	public int parse(String input, int start, StringBuilder value) {
		if (kind == Kind.STRING && input.startsWith("\"", start)) {
			for (int i = start + 1; i < input.length(); i++) {
				char c = input.charAt(i);
				if (c == '"') return i + 1;
				if (c == '\\' && i + 1 < input.length()) c = input.charAt(++i);
				value.append(c);
			}
			return -1;
		}
		// Any non-space characters fit here; Brigadier allows only ASCII letters, digits and _-.+
		// unquoted.
		int space = input.indexOf(' ', start);
		int end = kind == Kind.GREEDY || space < 0 ? input.length() : space;
		value.append(input, start, end);
		return end > start ? end : -1;
	}
}
