// Stand-in for Brigadier's RequiredArgumentBuilder (bundled with Minecraft): a named string argument.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

public class RequiredArgumentBuilder<S> extends ArgumentBuilder<S, RequiredArgumentBuilder<S>> {
	private final String name;
	private final StringArgumentType type;
	private SuggestionProvider<S> suggestionsProvider;

	private RequiredArgumentBuilder(String name, StringArgumentType type) {
		this.name = name;
		this.type = type;
	}

	public static <S> RequiredArgumentBuilder<S> argument(String name, StringArgumentType type) {
		return new RequiredArgumentBuilder<>(name, type);
	}

	public RequiredArgumentBuilder<S> suggests(SuggestionProvider<S> provider) {
		this.suggestionsProvider = provider;
		return this;
	}

	@Override
	public int parse(String input, int start, CommandContext<S> context) {
		StringBuilder value = new StringBuilder();
		int end = type.parse(input, start, value);
		// A value that does not parse gives -1 here; Brigadier's argument types throw
		// CommandSyntaxException instead.
		if (end >= 0) context.putArgument(name, value.toString());
		return end;
	}

	@Override
	public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		return suggestionsProvider == null ? builder.buildFuture() : suggestionsProvider.getSuggestions(context, builder);
	}
}
