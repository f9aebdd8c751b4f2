// Stand-in for Brigadier's CommandDispatcher (bundled with Minecraft): runs and completes command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
	private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

	public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
		root.then(command);
		return command;
	}

	/** Runs a command line; false when its first word names no command here. */
	public boolean execute(String input) {
		CommandContext<S> context = new CommandContext<>();
		ArgumentBuilder<S, ?> node = root;
		for (int pos = 0; pos < input.length(); ) {
			ArgumentBuilder<S, ?> next = null;
			for (ArgumentBuilder<S, ?> child : node.getArguments()) {
				// The first child that parses up to a space or the end of the line wins; Brigadier
				// tries every child and keeps the best parse.
				int end = child.parse(input, pos, context);
				if (end == input.length() || end >= 0 && input.charAt(end) == ' ') {
					next = child;
					pos = end + 1;
					break;
				}
			}
			// Returns false for an unknown first word; Brigadier throws CommandSyntaxException
			// here and for the two errors below.
			if (next == null && node == root) return false;
			if (next == null) throw new IllegalArgumentException("Incorrect argument for command: " + input.substring(pos) + "<--[HERE]");
			node = next;
		}
		if (node.getCommand() == null) throw new IllegalArgumentException("Unknown or incomplete command: " + input + "<--[HERE]");
		node.getCommand().run(context);
		return true;
	}

	/** What the nodes offer for the word being typed at the end of a partial command line. */
	public List<String> complete(String input) {
		CommandContext<S> context = new CommandContext<>();
		ArgumentBuilder<S, ?> node = root;
		int pos = 0;
		descend:
		while (true) {
			for (ArgumentBuilder<S, ?> child : node.getArguments()) {
				int end = child.parse(input, pos, context);
				if (end >= 0 && end < input.length() && input.charAt(end) == ' ') {
					node = child;
					pos = end + 1;
					continue descend;
				}
			}
			break;
		}
		List<String> suggestions = new ArrayList<>();
		for (ArgumentBuilder<S, ?> child : node.getArguments()) {
			suggestions.addAll(child.listSuggestions(context, new SuggestionsBuilder(input, pos)).join().list());
		}
		return suggestions;
	}
}
