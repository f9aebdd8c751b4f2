/*
 * Exercises the mod end to end through one shared client object, CLIENT, and a RecipesMenu server,
 * checking only what gets printed to standard output. A static block tees System.out into OUTPUT
 * before CLIENT is built, so everything the client and the mod print is captured. Each test joins
 * a server built from a recipe list and usually writes items.csv and reloads it. It then sends
 * commands, ticks, hovers and presses keys, and asserts on the captured text. OUTPUT is cleared
 * before each test and any open screen is closed after it, so tests share the client but never
 * each other's output. Since the mod's work advances over ticks, tests either tick a fixed number
 * of times or wait with tickUntil.
 */
package com.example.craftsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_465;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import server.RecipesMenu;
import server.RecipesMenu.Recipe;

/**
 * Drives the mod through the stand-in client and the /recipes server, as a player would: typed
 * commands, ticks, keys, the mouse and game messages. Runs under the Mixin agent (see pom.xml).
 */
class CraftSearchClientTest {
	/**
	 * GLFW's key code for R, sent straight through CLIENT.pressKey by the Key R tests.
	 */
	private static final int KEY_R = 82;
	/**
	 * Resolved through FabricLoader's config folder, so the tests overwrite the same items.csv
	 * that /craft reload then reads.
	 */
	private static final Path ITEMS_CSV = FabricLoader.getInstance().getConfigDir().resolve("craftsearch").resolve("items.csv");
	/**
	 * Static because System.out is swapped once per JVM in the static block below; every test
	 * reads and resets this one buffer.
	 */
	private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
	/**
	 * One client for the whole class; it is built only after System.out is replaced, so whatever
	 * it prints while being built also lands in OUTPUT.
	 */
	private static final class_310 CLIENT;

	static {
		PrintStream console = System.out;
		// Tee: each byte still reaches the real console and is also kept in OUTPUT; autoflush is
		// on and UTF-8 is fixed, matching the decoding in output(), so the Cyrillic messages
		// compare correctly.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				console.write(b);
				OUTPUT.write(b);
			}
		}, true, StandardCharsets.UTF_8));
		CLIENT = new class_310();
	}

	/**
	 * Replaced on every join, so server.message always reaches the menu the client is currently
	 * in.
	 */
	private RecipesMenu server;

	@BeforeEach
	void clearOutput() {
		// From here on, assertions see only what this test prints, not the cleanup output of the
		// previous test.
		OUTPUT.reset();
	}

	/** Leaves the mod idle with no screen open. */
	@AfterEach
	void closeScreen() {
		tick(1);
		// Escape is sent only when field_1755 is set; the following 100 ticks give the mod time to
		// react before the next test reuses CLIENT, and closingTheScreenStopsTheSearch expects a
		// closed screen to stop a running search.
		if (CLIENT.field_1755 != null) CLIENT.pressKey(class_465.GLFW_KEY_ESCAPE);
		tick(100);
	}

	// ===================== Helpers =====================

	/** Recipes "Предмет i" with id item_i, all in one category. */
	private static List<Recipe> items(int count) {
		List<Recipe> recipes = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			recipes.add(new Recipe("Предмет " + i, "item_" + i, "minecraft:stone", "Блоки", 0));
		}
		return recipes;
	}

	private void join(List<Recipe> recipes) {
		server = new RecipesMenu(recipes);
		CLIENT.join(server);
	}

	/** Writes items.csv as scanall would for items(count), then reloads it. */
	private static void writeIndex(int count) throws IOException {
		StringBuilder csv = new StringBuilder("name_ru,recipe_id,item_id,recipe_slot,page\n");
		for (int i = 0; i < count; i++) {
			// Row for item i gets slot i % 45 and page i / 45 + 1, so 45 items fill a page: i = 95
			// gives slot 5 on page 3, and 100 items span pages 1 to 3. Names hold no commas, so a
			// plain join is enough.
			csv.append("Предмет ").append(i).append(",item_").append(i).append(",minecraft:stone,").append(i % 45).append(',').append(i / 45 + 1).append('\n');
		}
		writeCsv(csv.toString());
	}

	private static void writeCsv(String csv) throws IOException {
		Files.createDirectories(ITEMS_CSV.getParent());
		Files.writeString(ITEMS_CSV, csv);
		// Reloads right after writing, so the next command sees the new index; the reload message
		// also lands in OUTPUT.
		CLIENT.sendCommand("craft reload");
	}

	private static void tick(int ticks) {
		for (int i = 0; i < ticks; i++) CLIENT.tick();
	}

	private static String output() {
		return OUTPUT.toString(StandardCharsets.UTF_8);
	}

	/** Ticks until the output holds the text; fails after 2000 ticks. */
	private static void tickUntil(String text) {
		// Checks the output before each tick, so text that is already printed returns without
		// ticking; the 2000-tick bound stops a stuck task from hanging the suite, and the assert
		// then shows the whole output.
		for (int i = 0; i < 2000 && !output().contains(text); i++) CLIENT.tick();
		assertTrue(output().contains(text), "never printed: " + text + "\n" + output());
	}

	private static long count(String text) {
		// Counts matching lines, not occurrences, which is how the craft tests count the 'Создано'
		// reports.
		return output().lines().filter(line -> line.contains(text)).count();
	}

	// ===================== /craft reload =====================

	@Test
	void reloadCountsRowsOnceEachAndSkipsShortRows() throws IOException {
		join(items(1));
		// Expects 2 items: Кирка has only one column and is skipped, меч differs from Меч only in
		// case and is counted once with Меч kept, and Лопата with just two columns still counts.
		writeCsv("name_ru,recipe_id,item_id,recipe_slot,page\nМеч,sword,minecraft:iron_sword,0,1\nмеч,sword_2\nКирка\nЛопата,shovel\n");

		assertTrue(output().contains("Перезагрузил items.csv: 2 предметов"), output());
		assertEquals(List.of("Лопата", "Меч"), CLIENT.complete("craft search "));
	}

	// ===================== /craft scanall =====================

	@Test
	void scanallWritesEveryRecipeWithItsPage() throws IOException {
		List<Recipe> recipes = items(100);
		// The expected row below turns the comma and the newline into spaces, giving 'Щит  дубовый
		// круглый' with two spaces, so the file stays at five columns per line.
		recipes.set(1, new Recipe("Щит, дубовый\nкруглый", "item_1", "minecraft:shield", "Еда", 0));
		join(recipes);

		CLIENT.sendCommand("craft scanall");
		tickUntil("Сохранено предметов: 100");

		List<String> lines = Files.readAllLines(ITEMS_CSV);
		assertEquals("name_ru,recipe_id,item_id,recipe_slot,page", lines.get(0));
		Map<String, String> pageById = new HashMap<>();
		for (String line : lines.subList(1, lines.size())) {
			// A limit of -1 keeps trailing empty fields, so a row with an empty last column still
			// splits into five.
			String[] columns = line.split(",", -1);
			assertEquals(5, columns.length, line);
			pageById.put(columns[1], columns[4]);
		}
		assertEquals(100, pageById.size());
		// Page is i / 45 + 1: item_44 is on page 1, item_45 on page 2 and item_99 on page 3.
		for (int i = 0; i < 100; i++) assertEquals(String.valueOf(i / 45 + 1), pageById.get("item_" + i), "item_" + i);
		assertTrue(lines.contains("Щит  дубовый круглый,item_1,minecraft:shield,1,1"), lines.toString());
	}

	@Test
	void secondCommandWhileOneRunsIsRefused() {
		join(items(3));
		CLIENT.sendCommand("craft scanall");
		// Sent before any tick, while the first scanall is still running.
		CLIENT.sendCommand("craft scanall");

		assertTrue(output().contains("Уже выполняется другая задача"), output());
	}

	// ===================== /craft search =====================

	@Test
	void searchGoesBackwardToTheIndexedLastPage() throws IOException {
		join(items(100));
		writeIndex(100);

		CLIENT.sendCommand("craft search Предмет 95");
		tickUntil("[screen] Рецепт: Предмет 95");

		// The index puts Предмет 95 on page 3; the test expects page 3/3 to be shown and page 2/3
		// never to be shown.
		assertTrue(output().contains("[screen] Рецепты 3/3"), output());
		assertFalse(output().contains("[screen] Рецепты 2/3"), output());
	}

	@Test
	void searchListsSeveralPartialMatchesAndOpensNothing() throws IOException {
		join(items(100));
		writeIndex(100);

		CLIENT.sendCommand("craft search мет 9");
		tick(100);

		// A query that fits several names must print the list and must not open any screen, so no
		// line may start with [screen].
		assertTrue(output().contains("Найдено несколько вариантов"), output());
		assertEquals(10, count("  - Предмет 9"));
		assertFalse(output().contains("[screen]"), output());
	}

	@Test
	void searchForANameOnNoPageEndsNotFound() throws IOException {
		join(items(100));
		writeIndex(100);

		CLIENT.sendCommand("craft search Нет такого");
		tickUntil("Рецепт \"Нет такого\" не найден.");
	}

	@Test
	void searchWithoutIndexEntryTakesTheTextAsRecipeId() throws IOException {
		join(items(5));
		// Writes only the header, so no name matches and the mod is expected to fall back to
		// treating the typed text as a recipe id.
		writeIndex(0);

		CLIENT.sendCommand("craft search item_3");
		tickUntil("[screen] Рецепт: Предмет 3");
		assertTrue(output().contains("Попробую найти по идентификатору: item_3"), output());
	}

	@Test
	void searchFromADetailViewPressesBack() throws IOException {
		join(items(5));
		writeIndex(5);
		CLIENT.sendCommand("craft search Предмет 3");
		tickUntil("[screen] Рецепт: Предмет 3");

		// Sent while the detail screen for Предмет 3 is still open.
		CLIENT.sendCommand("craft search Предмет 4");
		tickUntil("[screen] Рецепт: Предмет 4");
	}

	@Test
	void closingTheScreenStopsTheSearch() throws IOException {
		join(items(100));
		writeIndex(100);
		CLIENT.sendCommand("craft search Нет такого");
		// After 40 ticks the search for a missing name is interrupted by Escape, and the mod is
		// expected to report that it stopped.
		tick(40);

		CLIENT.pressKey(class_465.GLFW_KEY_ESCAPE);
		tickUntil("GUI закрыт. Остановлено.");
	}

	// ===================== TAB completion =====================

	@Test
	void tabOffersNamesForSearchAndQuotedNamesForDo() throws IOException {
		join(items(1));
		writeCsv("Алмазный меч,diamond_sword\nАлмазная кирка,diamond_pickaxe\nЖелезный меч,iron_sword\n");

		// The lowercase prefix 'алм' must still match the capitalised names, so the match ignores
		// case; 'craft do' suggestions come wrapped in quotes.
		assertEquals(List.of("Алмазная кирка", "Алмазный меч"), CLIENT.complete("craft search алм"));
		assertEquals(List.of("\"Алмазная кирка\"", "\"Алмазный меч\"", "\"Железный меч\""), CLIENT.complete("craft do "));
	}

	// ===================== /craft do =====================

	@Test
	void doCraftsTheAmountAndFinishes() throws IOException {
		join(List.of(new Recipe("Факел", "torch", "minecraft:torch", "Свет", 5)));
		writeCsv("Факел,torch,minecraft:torch,0,1\n");

		// Quoted name followed by an amount of 2; exactly two 'Создано' lines are expected before
		// the finish message.
		CLIENT.sendCommand("craft do \"Факел\" 2");
		tickUntil("Крафт завершён: Факел");
		assertEquals(2, count("Создано: Факел"));
	}

	@Test
	void doRejectsAnAmountThatIsNoPositiveNumber() {
		join(items(1));
		// 'abc' is not a number and 0 is not positive; each command must print its own error, with
		// no tick needed.
		CLIENT.sendCommand("craft do \"Предмет 0\" abc");
		CLIENT.sendCommand("craft do \"Предмет 0\" 0");

		assertTrue(output().contains("Количество должно быть числом или 'max'."), output());
		assertTrue(output().contains("Количество должно быть больше 0."), output());
	}

	@Test
	void maxCraftStopsWhenThePaperSaysInsufficient() throws IOException {
		join(List.of(new Recipe("Факел", "torch", "minecraft:torch", "Свет", 2)));
		writeCsv("Факел,torch,minecraft:torch,0,1\n");

		// With max, the craft is expected to stop by itself after two crafts and print the
		// insufficient message.
		CLIENT.sendCommand("craft do \"Факел\" max");
		tickUntil("Недостаточно ингредиентов для: Факел");
		assertEquals(2, count("Создано: Факел"));
	}

	@Test
	void gameMessageStopsAMaxCraftAndTheNextMaxCraftStillClicks() throws IOException {
		join(List.of(new Recipe("Факел", "torch", "minecraft:torch", "Свет", 10), new Recipe("Свеча", "candle", "minecraft:candle", "Свет", 3)));
		writeCsv("Факел,torch,minecraft:torch,0,1\nСвеча,candle,minecraft:candle,1,1\n");
		CLIENT.sendCommand("craft do \"Факел\" max");
		tickUntil("Создано: Факел");

		// A game message from the server must stop the running max craft after its single craft. A
		// later max craft of another recipe must still produce a craft, so the stop leaves the mod
		// able to run again.
		server.message("Недостаточно ингредиентов");
		tickUntil("Недостаточно ингредиентов — остановлено.");
		tick(100);
		assertEquals(1, count("Создано: Факел"));

		CLIENT.sendCommand("craft do \"Свеча\" max");
		tickUntil("Создано: Свеча");
	}

	// ===================== Key R =====================

	@Test
	void keyROverItemsInTheOpenMenu() throws IOException {
		join(items(5));
		writeIndex(5);
		CLIENT.sendCommand("recipes");

		// The three hovers are each checked by their message: 49 gets the not-in-list reply, 20
		// the hover-over-an-item reply, and 4 opens Предмет 4, which writeIndex puts in slot 4.
		CLIENT.hover(49);
		tick(1);
		CLIENT.pressKey(KEY_R);
		assertTrue(output().contains("Этого предмета нет в списке кастомных крафтов."), output());

		CLIENT.hover(20);
		tick(1);
		CLIENT.pressKey(KEY_R);
		assertTrue(output().contains("Наведи курсор на предмет в слоте."), output());

		CLIENT.hover(4);
		CLIENT.pressKey(KEY_R);
		tickUntil("[screen] Рецепт: Предмет 4");
	}

	@Test
	void keyRPressedBeforeTheMenuOpensActsOnTheNextTick() throws IOException {
		join(items(5));
		writeIndex(5);
		// R is pressed before any menu is open; the test expects it to take effect on a later
		// tick, once /recipes is open and slot 2 is hovered.
		CLIENT.pressKey(KEY_R);

		CLIENT.sendCommand("recipes");
		CLIENT.hover(2);
		tickUntil("[screen] Рецепт: Предмет 2");
	}

	// ===================== Mod Menu =====================

	@Test
	void modMenuEntrypointIsTheModsClass() {
		// Collects the modmenu entrypoints from every fabric.mod.json on the class path; exactly
		// one is expected, and it must be CraftSearchModMenu.
		List<ModMenuApi> entrypoints = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class);
		assertEquals(1, entrypoints.size());
		assertInstanceOf(CraftSearchModMenu.class, entrypoints.get(0));
	}
}
