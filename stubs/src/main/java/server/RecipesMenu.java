// Stand-in for the game server's /recipes plugin: a paged chest menu over a recipes file, with categories, recipe details and crafting.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public class RecipesMenu {
	private static final int PER_PAGE = 45;
	private static final int PREVIOUS = 45;
	private static final int CATEGORY = 49;
	private static final int NEXT = 53;
	private static final int RECIPE = 13;
	private static final int CRAFT = 31;
	private static final int BACK = 49;

	/** One recipe; stock is how many crafts the player's ingredients allow. */
	public static class Recipe {
		final String name;
		final String id;
		final String item;
		final String category;
		int stock;

		public Recipe(String name, String id, String item, String category, int stock) {
			this.name = name;
			this.id = id;
			this.item = item;
			this.category = category;
			this.stock = stock;
		}
	}

	private final List<Recipe> recipes;
	private final List<String> categories = new ArrayList<>(List.of("все предметы"));
	private int category = 1;
	private int page;
	private Recipe detail;
	private int syncId;
	private class_310 client;

	public RecipesMenu(List<Recipe> recipes) {
		this.recipes = recipes;
		for (Recipe recipe : recipes) {
			if (!categories.contains(recipe.category)) categories.add(recipe.category);
		}
	}

	/** Reads a recipes file: name,recipe_id,item_id,category,stock after a header line. */
	public static RecipesMenu load(Path file) throws IOException {
		List<Recipe> recipes = new ArrayList<>();
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			String[] f = line.split(",");
			if (f.length == 5) recipes.add(new Recipe(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), Integer.parseInt(f[4].trim())));
		}
		return new RecipesMenu(recipes);
	}

	public void connect(class_310 client) {
		this.client = client;
	}

	public void message(String text) {
		client.receiveGameMessage(text);
	}

	/** A command from the player, without its slash. */
	public void command(String command) {
		if (!command.equals("recipes")) {
			message("Неизвестная команда: /" + command);
			return;
		}
		page = 0;
		show();
	}

	/** A click on a slot of the menu the player has open; one on an empty slot does nothing. */
	public void click(int syncId, int slot) {
		if (syncId != this.syncId) return;
		if (detail != null) {
			if (slot == BACK) {
				detail = null;
				show();
			} else if (slot == CRAFT) {
				craft();
			}
			return;
		}
		List<Recipe> shown = shown();
		int pages = pages(shown);
		if (slot == PREVIOUS) {
			page = (page + pages - 1) % pages;
		} else if (slot == NEXT) {
			page = (page + 1) % pages;
		} else if (slot == CATEGORY) {
			category = (category + 1) % categories.size();
			page = 0;
		} else if (slot < PER_PAGE && page * PER_PAGE + slot < shown.size()) {
			detail = shown.get(page * PER_PAGE + slot);
		} else {
			return;
		}
		show();
	}

	private void craft() {
		if (detail.stock <= 0) {
			message("Недостаточно ингредиентов");
			return;
		}
		detail.stock--;
		message("Создано: " + detail.name);
		show();
	}

	private List<Recipe> shown() {
		if (category == 0) return recipes;
		return recipes.stream().filter(recipe -> recipe.category.equals(categories.get(category))).toList();
	}

	private static int pages(List<Recipe> shown) {
		return Math.max(1, (shown.size() + PER_PAGE - 1) / PER_PAGE);
	}

	private void show() {
		List<class_1799> stacks = new ArrayList<>(Collections.nCopies(54, class_1799.field_8037));
		// Counts up without wrapping, unlike a Minecraft server, which cycles sync ids from 1 to
		// 100.
		syncId++;
		if (detail != null) {
			stacks.set(RECIPE, recipeStack(detail, RECIPE));
			stacks.set(CRAFT, named(class_1802.field_8407, detail.stock > 0 ? "Создать предмет" : "Недостаточно ингредиентов"));
			stacks.set(BACK, named(class_1802.field_8615, "Назад"));
			client.openScreen(syncId, "Рецепт: " + detail.name, stacks);
			return;
		}
		List<Recipe> shown = shown();
		for (int slot = 0; slot < PER_PAGE && page * PER_PAGE + slot < shown.size(); slot++) {
			stacks.set(slot, recipeStack(shown.get(page * PER_PAGE + slot), slot));
		}
		stacks.set(PREVIOUS, named(class_1802.field_8615, "Предыдущая страница"));
		stacks.set(CATEGORY, named(class_1802.field_8615, "Категория: " + categories.get(category)));
		stacks.set(NEXT, named(class_1802.field_8615, "Следущая страница"));
		client.openScreen(syncId, "Рецепты " + (page + 1) + "/" + pages(shown), stacks);
	}

	private static class_1799 recipeStack(Recipe recipe, int slot) {
		class_2487 values = new class_2487()
			.put("bloomycore:recipe_id", new class_2519(recipe.id))
			.put("bloomycore:recipe_slot", new class_2519(String.valueOf(slot)));
		return named(new class_1792(recipe.item), recipe.name)
			.set(class_9334.field_49628, new class_9279(new class_2487().put("PublicBukkitValues", values)));
	}

	private static class_1799 named(class_1792 item, String name) {
		return new class_1799(item).set(class_9334.field_49631, class_2561.method_43470(name));
	}
}
