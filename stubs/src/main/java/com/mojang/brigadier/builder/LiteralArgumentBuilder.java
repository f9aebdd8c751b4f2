// Stand-in for Brigadier's LiteralArgumentBuilder (bundled with Minecraft): a fixed word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
	private final String literal;

	private LiteralArgumentBuilder(String literal) {
		this.literal = literal;
	}

	public static <S> LiteralArgumentBuilder<S> literal(String name) {
		return new LiteralArgumentBuilder<>(name);
	}

	@Override
	public int parse(String input, int start, CommandContext<S> context) {
		return input.startsWith(literal, start) ? start + literal.length() : -1;
	}

	@Override
	public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		// This prefix check is case-sensitive; Brigadier lowercases both sides when it suggests
		// literals.
		if (literal.startsWith(builder.getRemaining())) builder.suggest(literal);
		return builder.buildFuture();
	}
}
