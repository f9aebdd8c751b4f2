/*
 * Automates a server's recipe-browser inventory menu by sending slot clicks from the client,
 * driven by the /craft commands, a key binding and one static state machine. A command or key
 * press validates input, resolves a recipe id from the items.csv index, resets the shared static
 * fields and sets mode. onTick then advances one step per client tick, after counting down
 * cooldown. Each step either leaves a sub-view or category, flips a page, clicks the slot whose
 * RECIPE_ID_KEY value matches, presses the craft button, or records rows that saveCsv writes back
 * into the file loadIndex reads. A new task starts only from Mode.IDLE, and the chat listener
 * defers its reset through MC.execute.
 */
package com.example.craftsearch;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_465;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import org.lwjgl.glfw.GLFW;

/**
 * All state is static, so the commands, the tick handler and the public hooks share one mode and
 * one set of counters; onInitializeClient is the only instance method.
 */
public class CraftSearchClient implements ClientModInitializer {

    /**
     * Read once when the class loads; every method works through this one reference.
     */
    private static final class_310 MC = class_310.method_1551();

    /**
     * onTick returns early while cooldown is positive and removes one per tick, so 30 means about
     * 30 ticks, or 1.5 seconds at the usual 20 ticks per second, between one click and the next
     * action.
     */
    private static final int ACTION_COOLDOWN_TICKS = 30;
    /**
     * Hard cap for scanall: once 200 pages have been recorded, the scan saves what it has and
     * stops, even if more pages follow.
     */
    private static final int MAX_PAGES_SCANALL = 200;

	// Подстрой под твой сервер (если текст другой):
	private static final String NEXT_PAGE_TEXT = "Следущая страница";
	/**
	 * Used by findPrevPageSlot, which unlike the next-page search accepts any item type and also
	 * falls back to the display name.
	 */
	private static final String PREV_PAGE_TEXT = "Предыдущая страница";

	/**
	 * Both keys are looked up inside the PublicBukkitValues compound of a stack; the recipe id
	 * value is what identifies an entry in signatures, target matching and scan rows.
	 */
	private static final String RECIPE_ID_KEY = "bloomycore:recipe_id";
	private static final String RECIPE_SLOT_KEY = "bloomycore:recipe_slot";

	/**
	 * Resolves to craftsearch/items.csv under the Fabric config directory; saveCsv creates the
	 * craftsearch folder when it is missing.
	 */
	private static final Path ITEMS_CSV_PATH = FabricLoader.getInstance()
		.getConfigDir()
		.resolve("craftsearch")
		.resolve("items.csv");

	/**
	 * Keys are names lowercased with Locale.ROOT, values are recipe ids; when two rows share a
	 * name, the first row read wins.
	 */
	private static final LinkedHashMap<String, String> ruNameToRecipeId = new LinkedHashMap<>();
	/**
	 * Names in their original case, one per distinct lowercased key, sorted case-insensitively
	 * after each load; feeds TAB suggestions and partial matching.
	 */
	private static final ArrayList<String> ruNamesForSuggestions = new ArrayList<>();

	private static long itemsCsvLastModified = -1L;
	/**
	 * Time of the last loadIndex run in milliseconds; loadIndex skips reloads within 5 seconds of
	 * it, and the command handlers force a refresh when it is older than 15 seconds.
	 */
	private static long indexLastLoadedAtMs = 0L;
	/**
	 * Filled from the optional fifth CSV column; putIfAbsent keeps the first positive page read
	 * for each recipe id.
	 */
	private static final HashMap<String, Integer> recipeIdToPage = new HashMap<>();
	/**
	 * Largest page count seen, taken from the CSV page column, from a "p / total" screen title, or
	 * from pagesScanned after a full scan; 0 means unknown and turns off the wrap-around page
	 * arithmetic.
	 */
	private static int totalPagesKnown = 0;
	/**
	 * Assigned in onInitializeClient; both key paths return early while it is still null.
	 */
	private static class_304 OPEN_RECIPE_KEY;
	private static boolean openKeyWasDown = false;
	/**
	 * Never null: updateLastHovered and clearLastHovered store class_1799.field_8037 instead.
	 * volatile so a write on one thread is seen by the next read on another.
	 */
	private static volatile class_1799 LAST_HOVERED_STACK = class_1799.field_8037;

	public static void updateLastHovered(class_1799 stack) {
		// A null argument is stored as field_8037; any other stack is stored as the result of
		// method_7972 on it.
		LAST_HOVERED_STACK = stack == null ? class_1799.field_8037 : stack.method_7972();
	}

	public static void clearLastHovered() {
		LAST_HOVERED_STACK = class_1799.field_8037;
	}

    /**
     * Search, scanall and craft each have an opening state, a working state and a waiting-for-page
     * state; craft adds the detail-view and clicking states. IDLE is the only state in which a new
     * task may start.
     */
    private enum Mode {
        IDLE,
        OPENING_RECIPES_FOR_SEARCH,
        SEARCHING,
        WAITING_PAGE_CHANGE_SEARCH,
        OPENING_RECIPES_FOR_SCANALL,
        SCANNING_ALL,
        WAITING_PAGE_CHANGE_SCANALL,
        OPENING_RECIPES_FOR_CRAFT,
        CRAFT_SEARCHING,
        WAITING_PAGE_CHANGE_CRAFT,
        OPENING_RECIPE_DETAIL_CRAFT,
        CRAFTING
    }

    /**
     * Read by every entry point to refuse a second task; the chat path changes it only inside
     * MC.execute.
     */
    private static Mode mode = Mode.IDLE;

    // search target
    private static String searchRecipeId = "";
    /**
     * Shown only in the not-found message; falls back to the recipe id when the given name is
     * blank.
     */
    private static String searchDisplayName = "";

    // scan counters
    private static int cooldown = 0;
    /**
     * scanall's count of recorded pages; also the page number given to rows and the value checked
     * against MAX_PAGES_SCANALL.
     */
    private static int pagesScanned = 0;
    /**
     * Number of page-flip clicks in the current search or craft; the full-loop check needs it
     * above zero, so the first page is not taken as "back at the start".
     */
    private static int pagesSearched = 0;
    /**
     * 1-based estimate of the open page; replaced by the title's page number when one parses,
     * otherwise moved by the wrap arithmetic after each flip.
     */
    private static int currentPageInRecipes = 1;
    /**
     * Page hint from the index, or -1 when the CSV row had no usable page.
     */
    private static int targetPageForSearch = -1;

    /**
     * craftRemaining holds Integer.MAX_VALUE for "max" and is then never decremented;
     * craftOpenDetailWaitTicks is the polling budget for the detail view to show its craft button.
     */
    private static String craftRecipeId = "";
    private static String craftDisplayName = "";
    private static boolean craftMax = false;
    private static int craftRemaining = 0;
    private static int craftOpenDetailWaitTicks = 0;
    /**
     * volatile because the chat event may set it on a thread other than the one running onTick.
     */
    private static volatile boolean craftInsufficientFromChat = false;
    /**
     * Gap between consecutive craft clicks: 40 ticks, about 2 seconds at 20 ticks per second.
     */
    private static final int CRAFT_DELAY_TICKS = 40;

    /**
     * null until the first flip; after that the direction is fixed, so the walk circles the pages
     * one way and can meet searchStartSignature again to detect that every page was seen.
     */
    private static Boolean searchGoPrevLocked = null;
    /**
     * First non-empty signature of the search; seeing it again after at least one flip means a
     * full loop without a match.
     */
    private static String searchStartSignature = "";
    /**
     * The page signature before the last flip and the polls left for it to change, used by both
     * search and craft waiting states.
     */
    private static String searchWaitingPrevSignature = "";
    private static int searchWaitingTicksLeft = 0;

    // wait for pagination to change the content/signature
    private static String waitingPrevSignature = "";
    /**
     * The scanall counterparts of the two fields above.
     */
    private static int waitingTicksLeft = 0;
    /**
     * Each waiting poll sets cooldown to 1, so a poll runs every second tick: 80 polls last about
     * 160 ticks, after the 30-tick cooldown of the click itself.
     */
    private static final int MAX_WAIT_TICKS_FOR_PAGE_CHANGE = 80;

    // storage for scanall
    private static final Map<String, ItemRow> items = new HashMap<>();
    /**
     * Signatures of pages already recorded; scanall ends when the current page's signature is
     * already here.
     */
    private static final HashSet<String> seenPageSignatures = new HashSet<>();

    /**
     * One row of items.csv; its fields appear in the same order as the header saveCsv writes.
     */
    private static class ItemRow {
        final String nameRu;
        final String recipeId;
        final String itemId;
        final String recipeSlot;
        final int page;

        ItemRow(String nameRu, String recipeId, String itemId, String recipeSlot, int page) {
            this.nameRu = nameRu;
            this.recipeId = recipeId;
            this.itemId = itemId;
            this.recipeSlot = recipeSlot;
            this.page = page;
        }
    }

    @Override
    public void onInitializeClient() {
    	loadIndex(false);

		// Default key is R; the binding is only acted on while a class_465 screen is open.
		OPEN_RECIPE_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.craftsearch.open_recipe",
			class_3675.class_307.field_1668,
			GLFW.GLFW_KEY_R,
			class_304.class_11900.field_62556
		));

        // Builds /craft reload, /craft search <rest of line>, /craft do <string> <word> and /craft
        // scanall.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->

            dispatcher.register(
                ClientCommandManager.literal("craft")

                    .then(
                        ClientCommandManager.literal("reload")
                            .executes(ctx -> {
                                // force bypasses the 5-second throttle, so reload always rereads
                                // the file.
                                int count = loadIndex(true);
                                if (MC.field_1724 != null) {
                                    MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Перезагрузил items.csv: " + count + " предметов"), false);
                                }
                                return 1;
                            })
                    )

                    .then(
                        ClientCommandManager.literal("search")
                            .then(
                                ClientCommandManager.argument("item", StringArgumentType.greedyString())
                                    .suggests(CraftSearchClient::suggestRuNames)
                                    .executes(ctx -> {
                                        // greedyString takes the rest of the line, so names with
                                        // spaces need no quotes here, unlike "do", whose string()
                                        // argument needs quotes for them.
                                        String ruName = StringArgumentType.getString(ctx, "item").trim();
                                        handleRuSearchCommand(ruName);
                                        return 1;
                                    })
                            )
                    )

                    .then(
                        ClientCommandManager.literal("do")
                            .then(
                                ClientCommandManager.argument("item", StringArgumentType.string())
                                    .suggests(CraftSearchClient::suggestRuNamesQuoted)
                                    .then(
                                        ClientCommandManager.argument("amount", StringArgumentType.word())
                                            .executes(ctx -> {
                                                String item = StringArgumentType.getString(ctx, "item").trim();
                                                String amount = StringArgumentType.getString(ctx, "amount").trim();
                                                handleDoCommand(item, amount);
                                                return 1;
                                            })
                                    )
                            )
                    )

                    .then(
                        ClientCommandManager.literal("scanall")
                            .executes(ctx -> {
                                // Each branch returns 1 even when it refuses to start.
                                if (MC.field_1724 == null) return 1;
                                if (mode != Mode.IDLE) {
                                    MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Уже выполняется другая задача. Подожди завершения."), false);
                                    return 1;
                                }

                                // Clears the previous scan so the saved file holds only rows from
                                // this run.
                                items.clear();
                                seenPageSignatures.clear();
                                pagesScanned = 0;
                                cooldown = 0;
                                waitingPrevSignature = "";
                                waitingTicksLeft = 0;

                                MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Обновляю список предметов... Открываю /recipes"), false);
                                // Sends "recipes" through MC.field_1724.field_3944.method_45730;
                                // the opening state then waits until a class_465 screen is open.
                                MC.field_1724.field_3944.method_45730("recipes");
                                mode = Mode.OPENING_RECIPES_FOR_SCANALL;
                                return 1;
                            })
                    )
            )
        );

        ClientTickEvents.END_CLIENT_TICK.register(client -> onTick());

		// Chat listener; any Throwable is swallowed so a failure here never escapes into the
		// event.
		ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
			try {
				String s = message == null ? "" : message.getString();
				notifyCraftInsufficientFromChat(s);
			} catch (Throwable ignored) {
			}
		});

    }

    /**
     * Acts only while crafting with "max"; a fixed amount stops on its own count or on the in-menu
     * check instead.
     */
    public static void notifyCraftInsufficientFromChat(String messageText) {
		if (messageText == null || messageText.isEmpty()) return;
		if (!craftMax || mode != Mode.CRAFTING) return;

		String s = messageText.toLowerCase(Locale.ROOT);
		// Both spellings are accepted, "ингредиент" and "ингридиент", next to "недостаточно",
		// after lowercasing the whole message.
		boolean looksLikeInsufficient = s.contains("недостаточно") && (s.contains("ингредиент") || s.contains("ингридиент"));
		if (!looksLikeInsufficient) return;

		// reset state on the client thread
		craftInsufficientFromChat = true;

		if (MC != null) {
			// The reset runs on the client thread via MC.execute, the same thread as onTick, so
			// mode and the counters are not changed mid-tick.
			MC.execute(() -> {
				craftRemaining = 0;
				craftMax = false;
				mode = Mode.IDLE;
				if (MC.field_1724 != null) {
					MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Недостаточно ингредиентов — остановлено."), false);
				}
			});
		}
	}

    // ===================== Commands =====================

    private static void handleRuSearchCommand(String ruName) {
        // Resolution order: exact name, then a single substring match, then the raw text as a
        // recipe id; several substring matches abort with a list.
        if (MC.field_1724 == null) return;

    	// Refreshes the index when it is more than 15 seconds old, so edits to items.csv are
    	// picked up without /craft reload.
    	if ((System.currentTimeMillis() - indexLastLoadedAtMs) > 15_000L) {
    		loadIndex(false);
    	}

        if (ruName.isBlank()) {
            MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Используй: /craft search <название предмета на русском>"), false);
            return;
        }

		// Example: index names "Железный меч" and "Золотой меч", input "меч": no exact key, two
		// substring matches, so both are listed and nothing starts.
		String recipeId = findRecipeIdByRuExact(ruName);
        String displayName = ruName;
		if (recipeId == null) {
            // try partial match
			List<String> matches = findRuNamesContaining(ruName);
            if (matches.size() == 1) {
                displayName = matches.get(0);
                recipeId = findRecipeIdByRuExact(displayName);
            } else if (matches.size() > 1) {
                MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Найдено несколько вариантов (используй TAB):"), false);
                int shown = 0;
                for (String m : matches) {
                    MC.field_1724.method_7353(class_2561.method_43470("  - " + m), false);
                    // Caps the list at 10 names; the rest are not shown.
                    if (++shown >= 10) break;
                }
                return;
            }
        }

        if (recipeId == null) {
			// fallback: search by id
            recipeId = ruName;
			MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] В списке нет точного совпадения. Попробую найти по идентификатору: " + recipeId), false);
        }

        startSearchByRecipeId(recipeId, displayName);
    }

	/**
	 * Starts a search unless another task runs; resets the shared search fields, takes a page hint
	 * from the index and the current page from the screen title.
	 */
	private static void startSearchByRecipeId(String recipeId, String displayName) {
		if (MC.field_1724 == null) return;
		if (mode != Mode.IDLE) {
			MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Сейчас выполняется другая задача. Подожди."), false);
			return;
		}

		searchRecipeId = recipeId.trim();
		searchDisplayName = (displayName == null || displayName.isBlank()) ? searchRecipeId : displayName.trim();
		pagesSearched = 0;
		searchStartSignature = "";
		searchWaitingPrevSignature = "";
		searchWaitingTicksLeft = 0;
		searchGoPrevLocked = null;

		targetPageForSearch = recipeIdToPage.getOrDefault(searchRecipeId, -1);

		// Try to initialize current page from the currently open custom menu title
		int parsedStartPage = tryParsePageFromCurrentScreenTitle();
		// Always at least 1, since a failed title parse returns -1.
		currentPageInRecipes = Math.max(1, parsedStartPage > 0 ? parsedStartPage : 1);

		cooldown = 0;

		// If already in /recipes GUI, skip open step
		if (MC.field_1755 instanceof class_465<?> hs) {
			// An already open recipes menu skips sending the command and goes straight to
			// SEARCHING after one cooldown.
			if (looksLikeRecipesGui(hs.method_17577())) {
				mode = Mode.SEARCHING;
				cooldown = ACTION_COOLDOWN_TICKS;
				return;
			}
		}

		MC.field_1724.field_3944.method_45730("recipes");
		mode = Mode.OPENING_RECIPES_FOR_SEARCH;
	}

	/**
	 * Validates the amount before any lookup; Integer.parseInt rejects text and values beyond int
	 * range, and 0 or negatives are refused separately.
	 */
	private static void handleDoCommand(String ruNameOrId, String amountRaw) {
		if (MC.field_1724 == null) return;
		if (mode != Mode.IDLE) {
			MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Сейчас выполняется другая задача. Подожди."), false);
			return;
		}
		if (ruNameOrId == null || ruNameOrId.isBlank()) {
			MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Используй: /craft do \"название\" <кол-во|max>"), false);
			return;
		}

		// Compared ignoring case, so "MAX" and "Max" also mean craft until stopped.
		boolean isMax = "max".equalsIgnoreCase(amountRaw);
		int amount = 0;
		if (!isMax) {
			try {
				amount = Integer.parseInt(amountRaw);
			} catch (Exception e) {
				MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Количество должно быть числом или 'max'."), false);
				return;
			}
			if (amount <= 0) {
				MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Количество должно быть больше 0."), false);
				return;
			}
		}

		// auto-reload items index if needed
		if ((System.currentTimeMillis() - indexLastLoadedAtMs) > 15_000L) {
			loadIndex(false);
		}

		String recipeId = findRecipeIdByRuExact(ruNameOrId);
		String displayName = ruNameOrId;
		if (recipeId == null) {
			List<String> matches = findRuNamesContaining(ruNameOrId);
			if (matches.size() == 1) {
				displayName = matches.get(0);
				recipeId = findRecipeIdByRuExact(displayName);
			} else if (matches.size() > 1) {
				MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Найдено несколько вариантов (используй TAB):"), false);
				int shown = 0;
				for (String m : matches) {
					MC.field_1724.method_7353(class_2561.method_43470("  - " + m), false);
					if (++shown >= 10) break;
				}
				return;
			}
		}

		if (recipeId == null) {
			// Unlike search, the fallback also replaces displayName with the id and sends no
			// notice.
			recipeId = ruNameOrId.trim();
			displayName = recipeId;
		}

		startCraftByRecipeId(recipeId, displayName, isMax, amount);
	}

	/**
	 * Performs no mode check itself; handleDoCommand, its only caller here, has already required
	 * IDLE.
	 */
	private static void startCraftByRecipeId(String recipeId, String displayName, boolean isMax, int amount) {
		if (MC.field_1724 == null) return;

		craftRecipeId = recipeId.trim();
		craftDisplayName = (displayName == null || displayName.isBlank()) ? craftRecipeId : displayName.trim();
		craftMax = isMax;
		// Integer.MAX_VALUE serves as the endless count for "max"; the CRAFTING state never
		// decrements it then.
		craftRemaining = isMax ? Integer.MAX_VALUE : amount;
		craftInsufficientFromChat = false;

		// reuse search machinery
		pagesSearched = 0;
		searchStartSignature = "";
		searchWaitingPrevSignature = "";
		searchWaitingTicksLeft = 0;
		searchGoPrevLocked = null;

		targetPageForSearch = recipeIdToPage.getOrDefault(craftRecipeId, -1);

		int parsedStartPage = tryParsePageFromCurrentScreenTitle();
		currentPageInRecipes = Math.max(1, parsedStartPage > 0 ? parsedStartPage : 1);

		cooldown = 0;

		// As in startSearchByRecipeId, an open recipes menu skips the opening step.
		if (MC.field_1755 instanceof class_465<?> hs) {
			if (looksLikeRecipesGui(hs.method_17577())) {
				mode = Mode.CRAFT_SEARCHING;
				cooldown = ACTION_COOLDOWN_TICKS;
				MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Открываю рецепт: " + craftDisplayName), false);
				return;
			}
		}

		MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Открываю /recipes для крафта: " + craftDisplayName), false);
		MC.field_1724.field_3944.method_45730("recipes");
		mode = Mode.OPENING_RECIPES_FOR_CRAFT;
	}

	/**
	 * Returns the field_7874 id of the first field_8407 stack whose name contains "Создать
	 * предмет", or both "Нажмите" and "создать"; the test is case-sensitive.
	 */
	private static Integer findCraftActionSlot(class_1703 handler) {
		if (handler == null) return null;
		for (class_1735 slot : handler.field_7761) {
			class_1799 st = slot.method_7677();
			if (st == null || st.method_7960()) continue;
			if (!st.method_31574(class_1802.field_8407)) continue;
			String name = getCustomNameString(st);
			if (name == null) continue;

			// The create-paper button
			if (name.contains("Создать предмет")) {
				return slot.field_7874;
			}
			// Typical wording
			if (name.contains("Нажмите") && name.contains("создать")) {
				return slot.field_7874;
			}
		}
		return null;
	}

	/**
	 * A null handler counts as unavailable; otherwise true when any field_8407 stack's name
	 * contains "Недостаточно".
	 */
	private static boolean isCraftUnavailable(class_1703 handler) {
		if (handler == null) return true;
		for (class_1735 slot : handler.field_7761) {
			class_1799 st = slot.method_7677();
			if (st == null || st.method_7960()) continue;
			if (!st.method_31574(class_1802.field_8407)) continue;
			String name = getCustomNameString(st);
			if (name == null) continue;
			if (name.contains("Недостаточно")) {
				return true;
			}
		}
		return false;
	}

    // ===================== Tick =====================

    private static void onTick() {
        // Key presses are handled before the cooldown check, so the key works even while a task is
        // waiting.
        if (MC.field_1724 == null) return;

        handleKeybindTick();

        // The states below run only when cooldown has reached 0; each branch returns after at most
        // one action.
        if (cooldown > 0) {
            cooldown--;
            return;
        }

        // opening states
        if (mode == Mode.OPENING_RECIPES_FOR_SEARCH) {
            // Any class_465 screen ends the opening wait; whether it is the recipes menu is
            // settled by the back and category checks that follow.
            if (MC.field_1755 instanceof class_465<?>) {
                mode = Mode.SEARCHING;
                cooldown = ACTION_COOLDOWN_TICKS;
            }
            return;
        }

        if (mode == Mode.OPENING_RECIPES_FOR_SCANALL) {
            if (MC.field_1755 instanceof class_465<?>) {
                mode = Mode.SCANNING_ALL;
                cooldown = ACTION_COOLDOWN_TICKS;
            }
            return;
        }

        // opening recipes for craft
        if (mode == Mode.OPENING_RECIPES_FOR_CRAFT) {
            if (MC.field_1755 instanceof class_465<?>) {
                mode = Mode.CRAFT_SEARCHING;
                cooldown = ACTION_COOLDOWN_TICKS;
            }
            return;
        }

        // craft searching mode
        if (mode == Mode.CRAFT_SEARCHING) {
            // Closing the screen in any working or waiting state ends the task.
            if (!(MC.field_1755 instanceof class_465<?> hs)) {
                MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] GUI закрыт. Остановлено."), false);
                mode = Mode.IDLE;
                return;
            }

            class_1703 handler = hs.method_17577();

            // A back button means a sub-view is open; it is clicked and the whole check repeats
            // after the cooldown.
            Integer backSlot = findBackSlot(handler);
            if (backSlot != null) {
                clickSlot(handler, backSlot, 0);
                cooldown = ACTION_COOLDOWN_TICKS;
                return;
            }

            // When a category button exists but does not read "все предметы", it is clicked, once
            // per cooldown, until it does; with no category button this step is skipped.
            if (!isAllItemsCategory(handler)) {
                Integer catSlot = findCategorySlot(handler);
                if (catSlot != null) {
                    clickSlot(handler, catSlot, 0);
                    cooldown = ACTION_COOLDOWN_TICKS;
                    return;
                }
            }

            // The start signature is recorded on the first tick; reaching it again after a flip
            // ends the task as not found.
            String signature = pageSignature(handler);
            if (!signature.isEmpty()) {
                if (searchStartSignature.isEmpty()) {
                    searchStartSignature = signature;
                } else if (pagesSearched > 0 && signature.equals(searchStartSignature)) {
                    MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Рецепт \"" + craftDisplayName + "\" не найден."), false);
                    mode = Mode.IDLE;
                    return;
                }
            }

            // The target sits on this page: its click should open the detail view, polled for up
            // to 80 times, about 160 ticks.
            Integer targetSlot = findTargetSlot(handler, craftRecipeId);
            if (targetSlot != null) {
                clickSlot(handler, targetSlot, 0);
                mode = Mode.OPENING_RECIPE_DETAIL_CRAFT;
                // wait long enough for recipe detail GUI to open
                craftOpenDetailWaitTicks = 80;
                cooldown = ACTION_COOLDOWN_TICKS;
                return;
            }

            // A page number in the title overrides the running estimate.
            int parsedPage = tryParsePageFromCurrentScreenTitle();
            if (parsedPage > 0) {
                currentPageInRecipes = parsedPage;
            }

            // Example with totalPagesKnown 10, current page 2, target 9: distNext = floorMod(7,
            // 10) = 7, distPrev = floorMod(-7, 10) = 3, so it goes back. When target equals
            // current, distPrev is 0 and it goes forward.
            boolean goPrev;
            if (searchGoPrevLocked != null) {
                goPrev = searchGoPrevLocked;
            } else {
                goPrev = false;
                if (targetPageForSearch > 0 && totalPagesKnown > 0 && currentPageInRecipes > 0) {
                    int distNext = Math.floorMod(targetPageForSearch - currentPageInRecipes, totalPagesKnown);
                    int distPrev = Math.floorMod(currentPageInRecipes - targetPageForSearch, totalPagesKnown);
                    goPrev = distPrev > 0 && distPrev < distNext;
                }
            }

            // When the preferred button is missing the other is used, and goPrev is flipped so the
            // locked direction and page arithmetic match the click actually made.
            Integer navSlot = goPrev ? findPrevPageSlot(handler) : findNextPageSlot(handler);
            if (navSlot == null) {
                navSlot = goPrev ? findNextPageSlot(handler) : findPrevPageSlot(handler);
                goPrev = !goPrev;
            }

            if (navSlot == null) {
                MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Не вижу кнопки перелистывания страниц. Остановлено."), false);
                mode = Mode.IDLE;
                return;
            }

            clickSlot(handler, navSlot, 0);
            pagesSearched++;

            // Signature before the click, compared by the waiting state to see when the page has
            // changed.
            searchWaitingPrevSignature = signature;
            searchWaitingTicksLeft = MAX_WAIT_TICKS_FOR_PAGE_CHANGE;
            mode = Mode.WAITING_PAGE_CHANGE_CRAFT;

            // Locks the direction on the first flip only.
            if (searchGoPrevLocked == null) {
                searchGoPrevLocked = goPrev;
            }

            // Wraps around: going back from page 1 of 10 gives ((1 + 10 - 2) % 10) + 1 = 10, going
            // forward from 10 gives (10 % 10) + 1 = 1; with an unknown total, back stops at 1 and
            // forward just adds 1.
            if (goPrev) {
                currentPageInRecipes = (totalPagesKnown > 0)
                    ? ((currentPageInRecipes + totalPagesKnown - 2) % totalPagesKnown) + 1
                    : Math.max(1, currentPageInRecipes - 1);
            } else {
                currentPageInRecipes = (totalPagesKnown > 0)
                    ? ((currentPageInRecipes % totalPagesKnown) + 1)
                    : (currentPageInRecipes + 1);
            }

            cooldown = ACTION_COOLDOWN_TICKS;
            return;
        }

        if (mode == Mode.WAITING_PAGE_CHANGE_CRAFT) {
            if (!(MC.field_1755 instanceof class_465<?> hs)) {
                MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] GUI закрыт. Остановлено."), false);
                mode = Mode.IDLE;
                return;
            }

            class_1703 handler = hs.method_17577();
            String nowSig = pageSignature(handler);
            // An empty signature, such as a page still loading, does not count as a change.
            if (!nowSig.isEmpty() && !nowSig.equals(searchWaitingPrevSignature)) {
                mode = Mode.CRAFT_SEARCHING;
                cooldown = 0;
                return;
            }

            searchWaitingTicksLeft--;
            if (searchWaitingTicksLeft <= 0) {
                // On timeout the working state runs anyway; an unchanged page is then searched
                // again, and the loop check still works on signatures.
                mode = Mode.CRAFT_SEARCHING;
                cooldown = 0;
                return;
            }

            // cooldown 1 makes the next tick only count down, so the state polls every second
            // tick.
            cooldown = 1;
            return;
        }

        // Waits for the craft button; a screen without it uses up craftOpenDetailWaitTicks, one
        // per poll.
        if (mode == Mode.OPENING_RECIPE_DETAIL_CRAFT) {
            if (!(MC.field_1755 instanceof class_465<?> hs)) {
                MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] GUI закрыт. Остановлено."), false);
                mode = Mode.IDLE;
                return;
            }
            class_1703 handler = hs.method_17577();
            Integer craftSlot = findCraftActionSlot(handler);
            if (craftSlot != null) {
                mode = Mode.CRAFTING;
                cooldown = 0;
                return;
            }
            craftOpenDetailWaitTicks--;
            if (craftOpenDetailWaitTicks <= 0) {
                MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Не удалось открыть окно крафта для: " + craftDisplayName), false);
                mode = Mode.IDLE;
                return;
            }
            cooldown = 1;
            return;
        }

        // Checks run in order: chat flag, remaining count, craft button present, "insufficient"
        // button present; only when all pass is the button clicked.
        if (mode == Mode.CRAFTING) {
            if (!(MC.field_1755 instanceof class_465<?> hs)) {
                MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] GUI закрыт. Крафт остановлен."), false);
                mode = Mode.IDLE;
                return;
            }

            class_1703 handler = hs.method_17577();

			// If we were told insufficient resources while crafting max, stop hard.
			if (craftMax && craftInsufficientFromChat) {
				craftInsufficientFromChat = false;
				mode = Mode.IDLE;
				return;
			}

            // Example: amount 3 clicks while craftRemaining is 3, 2 and 1, each 40 ticks apart,
            // then reports completion on the next action tick.
            if (craftRemaining <= 0) {
                MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Крафт завершён: " + craftDisplayName), false);
                mode = Mode.IDLE;
                return;
            }

            Integer craftSlot = findCraftActionSlot(handler);
            // No craft button: the message tells an "insufficient" button apart from an
            // unrecognized screen; both end the task.
            if (craftSlot == null) {
                // Insufficient state: paper named "Недостаточно..." instead of "Создать предмет".
                if (isCraftUnavailable(handler)) {
                    MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Недостаточно ингредиентов для: " + craftDisplayName), false);
                } else {
                    MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Не вижу кнопку крафта (paper) в окне рецепта."), false);
                }
                mode = Mode.IDLE;
                return;
            }

			// Stops even when a craft button is present, if an "insufficient" button shows as
			// well.
			if (isCraftUnavailable(handler)) {
				MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Недостаточно ингредиентов для: " + craftDisplayName), false);
				mode = Mode.IDLE;
				return;
			}

            clickSlot(handler, craftSlot, 0);
            // With "max" nothing is counted, so only a closed screen, the chat flag or a missing
            // or unavailable button stops the loop.
            if (!craftMax) craftRemaining--;
            cooldown = CRAFT_DELAY_TICKS;
            return;
        }

        // Same navigation as CRAFT_SEARCHING, except that clicking the target ends the task.
        if (mode == Mode.SEARCHING) {
            if (!(MC.field_1755 instanceof class_465<?> hs)) {
                MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] GUI закрыт. Остановлено."), false);
                mode = Mode.IDLE;
                return;
            }

            class_1703 handler = hs.method_17577();

            Integer backSlot = findBackSlot(handler);
            if (backSlot != null) {
                clickSlot(handler, backSlot, 0);
                cooldown = ACTION_COOLDOWN_TICKS;
                return;
            }

            if (!isAllItemsCategory(handler)) {
                Integer catSlot = findCategorySlot(handler);
                if (catSlot != null) {
                    clickSlot(handler, catSlot, 0);
                    cooldown = ACTION_COOLDOWN_TICKS;
                    return;
                }
            }

            String signature = pageSignature(handler);
            if (!signature.isEmpty()) {
                if (searchStartSignature.isEmpty()) {
                    searchStartSignature = signature;
                } else if (pagesSearched > 0 && signature.equals(searchStartSignature)) {
                    MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Рецепт \"" + searchDisplayName + "\" не найден."), false);
                    mode = Mode.IDLE;
                    return;
                }
            }

            Integer targetSlot = findTargetSlot(handler, searchRecipeId);
            if (targetSlot != null) {
                clickSlot(handler, targetSlot, 0);
                // The task ends right after the click; what the click opens is left to the server.
                mode = Mode.IDLE;
                return;
            }

            int parsedPage = tryParsePageFromCurrentScreenTitle();
            if (parsedPage > 0) {
                currentPageInRecipes = parsedPage;
            }

            boolean goPrev;
            if (searchGoPrevLocked != null) {
                goPrev = searchGoPrevLocked;
            } else {
                goPrev = false;
                if (targetPageForSearch > 0 && totalPagesKnown > 0 && currentPageInRecipes > 0) {
                    int distNext = Math.floorMod(targetPageForSearch - currentPageInRecipes, totalPagesKnown);
                    int distPrev = Math.floorMod(currentPageInRecipes - targetPageForSearch, totalPagesKnown);
                    goPrev = distPrev > 0 && distPrev < distNext;
                }
            }

            Integer navSlot = goPrev ? findPrevPageSlot(handler) : findNextPageSlot(handler);
            if (navSlot == null) {
                navSlot = goPrev ? findNextPageSlot(handler) : findPrevPageSlot(handler);
                goPrev = !goPrev;
            }

            if (navSlot == null) {
                MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Не вижу кнопки перелистывания страниц. Остановлено."), false);
                mode = Mode.IDLE;
                return;
            }

            clickSlot(handler, navSlot, 0);
            pagesSearched++;

            searchWaitingPrevSignature = signature;
            searchWaitingTicksLeft = MAX_WAIT_TICKS_FOR_PAGE_CHANGE;
            mode = Mode.WAITING_PAGE_CHANGE_SEARCH;

            if (searchGoPrevLocked == null) {
                searchGoPrevLocked = goPrev;
            }

            if (goPrev) {
                currentPageInRecipes = (totalPagesKnown > 0)
                    ? ((currentPageInRecipes + totalPagesKnown - 2) % totalPagesKnown) + 1
                    : Math.max(1, currentPageInRecipes - 1);
            } else {
                currentPageInRecipes = (totalPagesKnown > 0)
                    ? ((currentPageInRecipes % totalPagesKnown) + 1)
                    : (currentPageInRecipes + 1);
            }

            cooldown = ACTION_COOLDOWN_TICKS;
            return;
        }

        // Same polling as WAITING_PAGE_CHANGE_CRAFT but returning to SEARCHING.
        if (mode == Mode.WAITING_PAGE_CHANGE_SEARCH) {
            if (!(MC.field_1755 instanceof class_465<?> hs)) {
                MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] GUI закрыт. Остановлено."), false);
                mode = Mode.IDLE;
                return;
            }

            class_1703 handler = hs.method_17577();
            String nowSig = pageSignature(handler);
            if (!nowSig.isEmpty() && !nowSig.equals(searchWaitingPrevSignature)) {
                mode = Mode.SEARCHING;
                cooldown = 0;
                return;
            }

            searchWaitingTicksLeft--;
            if (searchWaitingTicksLeft <= 0) {
                mode = Mode.SEARCHING;
                cooldown = 0;
                return;
            }

            cooldown = 1;
            return;
        }

        // waiting for pagination to change
        if (mode == Mode.WAITING_PAGE_CHANGE_SCANALL) {
            if (!(MC.field_1755 instanceof class_465<?> hs)) {
                MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Обновление списка остановлено: GUI закрыт."), false);
                mode = Mode.IDLE;
                return;
            }

            class_1703 handler = hs.method_17577();

            // ensure we're still inside recipes menu, not in category picker
            Integer backSlot = findBackSlot(handler);
            if (backSlot != null) {
                clickSlot(handler, backSlot, 0);
                cooldown = ACTION_COOLDOWN_TICKS;
                return;
            }
            if (!isAllItemsCategory(handler)) {
                Integer catSlot = findCategorySlot(handler);
                if (catSlot != null) {
                    clickSlot(handler, catSlot, 0);
                    cooldown = ACTION_COOLDOWN_TICKS;
                    return;
                }
            }

            String currentSig = pageSignature(handler);
            if (!currentSig.isEmpty() && !currentSig.equals(waitingPrevSignature)) {
                mode = Mode.SCANNING_ALL;
                cooldown = 0;
                return;
            }

            waitingTicksLeft--;
            // A timeout goes back to scanning; if the page never changed, its signature is already
            // in seenPageSignatures, so the scan ends as complete and saves.
            if (waitingTicksLeft <= 0) {
                // don't stop the whole command; just stop this scroll-wait and continue.
                mode = Mode.SCANNING_ALL;
                cooldown = 0;
                return;
            }

            cooldown = 1;
            return;
        }

        // IDLE, and any state handled above, stops here.
        if (mode != Mode.SCANNING_ALL) {
            return;
        }

        if (!(MC.field_1755 instanceof class_465<?> hs)) {
            MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Обновление списка остановлено: GUI закрыт."), false);
            mode = Mode.IDLE;
            return;
        }

        // At the cap the rows gathered so far are saved before stopping.
        if (pagesScanned >= MAX_PAGES_SCANALL) {
            MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Обновление списка: достигнут лимит страниц (" + MAX_PAGES_SCANALL + "). Завершаю."), false);
            saveCsv();
            mode = Mode.IDLE;
            return;
        }

        class_1703 handler = hs.method_17577();

        Integer backSlot = findBackSlot(handler);
        if (backSlot != null) {
            clickSlot(handler, backSlot, 0);
            cooldown = ACTION_COOLDOWN_TICKS;
            return;
        }

        if (!isAllItemsCategory(handler)) {
            Integer catSlot = findCategorySlot(handler);
            if (catSlot != null) {
                clickSlot(handler, catSlot, 0);
                cooldown = ACTION_COOLDOWN_TICKS;
                return;
            }
        }

        // detect end by page signature
        String signature = pageSignature(handler);
        if (!signature.isEmpty() && seenPageSignatures.contains(signature)) {
            MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Обновление списка завершено (дошёл до первой страницы снова)."), false);
            saveCsv();
            // Only this path, a full loop, updates totalPagesKnown from the scan.
            totalPagesKnown = Math.max(totalPagesKnown, pagesScanned);
            MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Сохранено предметов: " + items.size()), false);
            mode = Mode.IDLE;
            return;
        }
        if (!signature.isEmpty()) seenPageSignatures.add(signature);

        // collect items from current page
        int currentPage = pagesScanned + 1;
        int added = collectFromHandler(handler, currentPage);

        pagesScanned++;
        MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Страница " + pagesScanned + ": +" + added + " (всего " + items.size() + ")"), false);

        // Only forward is tried here; with no next-page button the scan saves and stops.
        Integer nextSlot = findNextPageSlot(handler);
        if (nextSlot == null) {
            MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Обновление списка: не вижу кнопку следующей страницы. Завершаю."), false);
            saveCsv();
            mode = Mode.IDLE;
            return;
        }

        clickSlot(handler, nextSlot, 0);
        waitingPrevSignature = signature;
        waitingTicksLeft = MAX_WAIT_TICKS_FOR_PAGE_CHANGE;
        mode = Mode.WAITING_PAGE_CHANGE_SCANALL;
        cooldown = ACTION_COOLDOWN_TICKS;
    }

    // ===================== Autocomplete =====================

    private static CompletableFuture<Suggestions> suggestRuNames(CommandContext<FabricClientCommandSource> ctx, SuggestionsBuilder builder) {
        // Loads the index on first use; the typed text is matched as a case-insensitive prefix,
        // and empty input suggests every name.
        if (ruNamesForSuggestions.isEmpty()) {
			loadIndex(false);
        }

        String remainingLower = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String name : ruNamesForSuggestions) {
            if (!remainingLower.isEmpty() && !name.toLowerCase(Locale.ROOT).startsWith(remainingLower)) continue;
            builder.suggest(name);
        }
        return builder.buildFuture();
    }

    /**
     * Same matching, after dropping a leading quote from the typed text.
     */
    private static CompletableFuture<Suggestions> suggestRuNamesQuoted(CommandContext<FabricClientCommandSource> ctx, SuggestionsBuilder builder) {
        if (ruNamesForSuggestions.isEmpty()) {
			loadIndex(false);
        }

        String remainingLower = builder.getRemaining().toLowerCase(Locale.ROOT);
        if (remainingLower.startsWith("\"")) remainingLower = remainingLower.substring(1);
        for (String name : ruNamesForSuggestions) {
            if (!remainingLower.isEmpty() && !name.toLowerCase(Locale.ROOT).startsWith(remainingLower)) continue;
            // Insert quoted string so names with spaces work.
            String escaped = name.replace("\"", "\\\"");
            builder.suggest("\"" + escaped + "\"");
        }
        return builder.buildFuture();
    }

	// ===================== CSV index (items.csv) =====================

	private static int loadIndex(boolean force) {
		long now = System.currentTimeMillis();
		if (!force && (now - indexLastLoadedAtMs) < 5_000L && !ruNameToRecipeId.isEmpty()) {
			return ruNameToRecipeId.size();
		}
		ruNameToRecipeId.clear();
		ruNamesForSuggestions.clear();
		recipeIdToPage.clear();
		totalPagesKnown = 0;
		if (!Files.exists(ITEMS_CSV_PATH)) {
			indexLastLoadedAtMs = now;
			return 0;
		}

		try {
			List<String> lines = Files.readAllLines(ITEMS_CSV_PATH, StandardCharsets.UTF_8);
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i).trim();
				if (line.isEmpty()) continue;
				// The header is skipped only on the first line and only if it starts with
				// "name_ru", the header saveCsv writes.
				if (i == 0 && line.toLowerCase(Locale.ROOT).startsWith("name_ru")) continue;

				// Limit -1 keeps trailing empty fields, so "Name,abc,x,,3" gives five parts with
				// an empty fourth.
				String[] parts = line.split(",", -1);
				if (parts.length < 2) continue;
				String nameRu = parts[0].trim();
				String recipeId = parts[1].trim();
				if (nameRu.isEmpty() || recipeId.isEmpty()) continue;

				String key = nameRu.toLowerCase(Locale.ROOT);
				if (!ruNameToRecipeId.containsKey(key)) {
					ruNameToRecipeId.put(key, recipeId);
					ruNamesForSuggestions.add(nameRu);
				}

				// optional page column
				if (parts.length >= 5) {
					try {
						int page = Integer.parseInt(parts[4].trim());
						if (page > 0) {
							recipeIdToPage.putIfAbsent(recipeId, page);
							totalPagesKnown = Math.max(totalPagesKnown, page);
						}
					} catch (NumberFormatException ignored) {
					}
				}
			}

			// Inside the try, so an IOException leaves the rows read so far unsorted; the
			// timestamp is still updated below.
			ruNamesForSuggestions.sort(String.CASE_INSENSITIVE_ORDER);

			} catch (IOException ignored) {
		}
		indexLastLoadedAtMs = now;

		return ruNameToRecipeId.size();
	}

	/**
	 * Trims and lowercases the input the same way keys were built in loadIndex.
	 */
	private static String findRecipeIdByRuExact(String ruName) {
		if (ruName == null) return null;
		return ruNameToRecipeId.get(ruName.trim().toLowerCase(Locale.ROOT));
	}

	/**
	 * Case-insensitive substring test, results in sorted name order; both callers pass trimmed,
	 * non-blank text.
	 */
	private static List<String> findRuNamesContaining(String fragment) {
		String f = fragment.toLowerCase(Locale.ROOT);
		ArrayList<String> out = new ArrayList<>();
		for (String name : ruNamesForSuggestions) {
			if (name.toLowerCase(Locale.ROOT).contains(f)) {
				out.add(name);
			}
		}
		return out;
	}

    // ===================== Collect / CSV =====================

    private static int collectFromHandler(class_1703 handler, int page) {
        int added = 0;
        for (class_1735 slot : handler.field_7761) {
            class_1799 stack = slot.method_7677();
            if (stack == null || stack.method_7960()) continue;

            String recipeId = extractPublicBukkitValue(stack, RECIPE_ID_KEY);
            if (recipeId == null || recipeId.isBlank()) continue;

            if (items.containsKey(recipeId)) continue;

            String nameRu = stack.method_7964().getString();
            String itemId = String.valueOf(stack.method_7909());
            // A missing slot value is stored as "" so the CSV column is never "null".
            String recipeSlot = extractPublicBukkitValue(stack, RECIPE_SLOT_KEY);

            items.put(recipeId, new ItemRow(nameRu, recipeId, itemId, recipeSlot == null ? "" : recipeSlot, page));
            added++;
        }
        return added;
    }

    /**
     * Sorting makes the signature independent of slot order: ids "b" and "a" give "a|b". A page
     * with no ids yields "", which every caller treats as "unknown".
     */
    private static String pageSignature(class_1703 handler) {
        List<String> ids = new ArrayList<>();
        for (class_1735 slot : handler.field_7761) {
            class_1799 stack = slot.method_7677();
            if (stack == null || stack.method_7960()) continue;
            String recipeId = extractPublicBukkitValue(stack, RECIPE_ID_KEY);
            if (recipeId == null || recipeId.isBlank()) continue;
            ids.add(recipeId);
        }
        if (ids.isEmpty()) return "";
        Collections.sort(ids);
        return String.join("|", ids);
    }

    /**
     * Rewrites the whole file from items; rows come out in HashMap order, which loadIndex does not
     * rely on except for first-wins duplicates.
     */
    private static void saveCsv() {
        try {
            Files.createDirectories(ITEMS_CSV_PATH.getParent());

            StringBuilder sb = new StringBuilder();
            sb.append("name_ru,recipe_id,item_id,recipe_slot,page\n");
            for (ItemRow r : items.values()) {
                sb.append(csvSafe(r.nameRu)).append(",")
                    .append(csvSafe(r.recipeId)).append(",")
                    .append(csvSafe(r.itemId)).append(",")
                    .append(csvSafe(r.recipeSlot)).append(",")
                    .append(r.page).append("\n");
            }

            Files.writeString(ITEMS_CSV_PATH, sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            if (MC.field_1724 != null) {
                MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Не смог сохранить CSV: " + e.getMessage()), false);
            }
        }
    }

    /**
     * loadIndex splits on commas with no quoting, so commas and line breaks become spaces: "A, B"
     * is saved as "A  B".
     */
    private static String csvSafe(String s) {
        if (s == null) return "";
        return s.replace("\n", " ").replace("\r", " ").replace(",", " ");
    }

	// ===================== Keybind / item lookup =====================

	public static boolean handleOpenRecipeKeyPressed(class_11908 key) {
		// Public hook using the stack stored by updateLastHovered.
		return handleOpenRecipeKeyPressed(key, LAST_HOVERED_STACK);
	}

	/**
	 * Returns true only when it handled the key: MC and MC.field_1724 present, binding registered,
	 * a class_465 screen open and method_1417 matching the key; false leaves the key to its
	 * caller.
	 */
	public static boolean handleOpenRecipeKeyPressed(class_11908 key, class_1799 stackOverride) {
		if (MC == null || MC.field_1724 == null) return false;
		if (OPEN_RECIPE_KEY == null) return false;
		if (!(MC.field_1755 instanceof class_465<?>)) return false;
		if (!OPEN_RECIPE_KEY.method_1417(key)) return false;

		onOpenRecipeKeyPressed(stackOverride);
		return true;
	}

	/**
	 * Loops while method_1436 returns true, handling one press per pass; it returns as soon as no
	 * class_465 screen is open.
	 */
	private static void handleKeybindTick() {
		if (MC.field_1724 == null || OPEN_RECIPE_KEY == null) return;

		while (OPEN_RECIPE_KEY.method_1436()) {
			if (!(MC.field_1755 instanceof class_465<?>)) return;

			onOpenRecipeKeyPressed(LAST_HOVERED_STACK);
		}
	}

	/**
	 * Uses stackOverride when it is non-empty, else the stored hovered stack; the stack's display
	 * name must be an exact index name, trimmed and case-insensitive, to start a search.
	 */
	private static void onOpenRecipeKeyPressed(class_1799 stackOverride) {
		if (MC.field_1724 == null) return;
		if (mode != Mode.IDLE) {
			MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Сейчас выполняется другая задача. Подожди."), false);
			return;
		}

		if (!(MC.field_1755 instanceof class_465<?>)) {
			return;
		}

		class_1799 stack = (stackOverride != null && !stackOverride.method_7960())
			? stackOverride
			: LAST_HOVERED_STACK;
		if (stack == null || stack.method_7960()) {
			MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Наведи курсор на предмет в слоте."), false);
			return;
		}

		String ruName = stack.method_7964().getString();
		if (ruName == null || ruName.isBlank()) {
			MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Не могу определить название предмета."), false);
			return;
		}

		String mappedRecipeId = ruNameToRecipeId.get(ruName.trim().toLowerCase(Locale.ROOT));
		if (mappedRecipeId == null || mappedRecipeId.isBlank()) {
			MC.field_1724.method_7353(class_2561.method_43470("[CraftSearch] Этого предмета нет в списке кастомных крафтов."), false);
			return;
		}

		startSearchByRecipeId(mappedRecipeId, ruName);
	}

	/**
	 * Three attempts in order, each inside its own catch: a reflective getSlotAt call, a hit test
	 * against the screen's position fields, then a focusedSlot field; returns null when all fail.
	 */
	private static class_1735 getSlotUnderMouseSafe(class_465<?> hs) {
		// Try method getSlotAt(double,double)
		try {
			double mx = getScaledMouseX();
			double my = getScaledMouseY();
			Method m = class_465.class.getDeclaredMethod("getSlotAt", double.class, double.class);
			m.setAccessible(true);
			Object v = m.invoke(hs, mx, my);
			if (v instanceof class_1735 slot) return slot;
		} catch (Throwable ignored) {
		}

		// Fallback: compute from GUI coordinates via fields
		try {
			double mx = getScaledMouseX();
			double my = getScaledMouseY();
			int left = getIntFieldAny(hs, "x", "leftPos", "left", "guiLeft");
			int top = getIntFieldAny(hs, "y", "topPos", "top", "guiTop");
			class_1703 handler = hs.method_17577();
			for (class_1735 s : handler.field_7761) {
				int sx = left + s.field_7873;
				int sy = top + s.field_7872;
				// Each slot is a 16 by 16 area; with left 100 and field_7873 of 8, the slot spans
				// x from 108 up to but not including 124.
				if (mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16) {
					return s;
				}
			}
		} catch (Throwable ignored) {
		}

		// Last resort: focused slot
		try {
			Field f = class_465.class.getDeclaredField("focusedSlot");
			f.setAccessible(true);
			Object v = f.get(hs);
			return (v instanceof class_1735 slot) ? slot : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * For each name, walks the class and its superclasses for a declared field, then tries a
	 * public field; the first Integer value wins. Returns 0 when none matches, which makes the hit
	 * test use 0 as the offset.
	 */
	private static int getIntFieldAny(Object obj, String... names) {
		for (String n : names) {
			for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(n);
					f.setAccessible(true);
					Object v = f.get(obj);
					if (v instanceof Integer i) return i;
				} catch (Throwable ignored) {
				}
			}
			try {
				Field f = obj.getClass().getField(n);
				f.setAccessible(true);
				Object v = f.get(obj);
				if (v instanceof Integer i) return i;
			} catch (Throwable ignored) {
			}
		}
		return 0;
	}

	private static double getScaledMouseX() {
		// Multiplies by method_4486 over method_4480: a raw 960 with 480 and 1920 gives 240.
		double x = MC.field_1729.method_1603();
		return x * MC.method_22683().method_4486() / MC.method_22683().method_4480();
	}

	private static double getScaledMouseY() {
		// Same conversion for y, using method_4502 over method_4507.
		double y = MC.field_1729.method_1604();
		return y * MC.method_22683().method_4502() / MC.method_22683().method_4507();
	}

    // ===================== GUI helpers =====================

    private static Integer findTargetSlot(class_1703 handler, String recipeIdQuery) {
        String q = recipeIdQuery.toLowerCase(Locale.ROOT);

        for (class_1735 slot : handler.field_7761) {
            class_1799 stack = slot.method_7677();
            if (stack == null || stack.method_7960()) continue;

            String recipeId = extractPublicBukkitValue(stack, RECIPE_ID_KEY);
            if (recipeId != null && recipeId.equalsIgnoreCase(q)) {
                return slot.field_7874;
            }
        }
        return null;
    }

    /**
     * Only field_8615 stacks whose custom-name component contains NEXT_PAGE_TEXT qualify; the
     * display name is not consulted.
     */
    private static Integer findNextPageSlot(class_1703 handler) {
        for (class_1735 slot : handler.field_7761) {
            class_1799 stack = slot.method_7677();
            if (stack == null || stack.method_7960()) continue;

            if (!stack.method_31574(class_1802.field_8615)) continue;

            class_2561 customName = stack.method_58694(class_9334.field_49631);
            if (customName != null && customName.getString().contains(NEXT_PAGE_TEXT)) {
                return slot.field_7874;
            }
        }
        return null;
    }

    /**
     * Returns the position in handler.field_7761, read through method_7611, rather than field_7874
     * as the other finders do.
     */
    private static Integer findPrevPageSlot(class_1703 handler) {
        if (handler == null) return null;

        for (int i = 0; i < handler.field_7761.size(); i++) {
            class_1799 st = handler.method_7611(i).method_7677();
            if (st.method_7960()) continue;

            String name = getCustomNameString(st);
            if (name == null) continue;

            if (name.contains(PREV_PAGE_TEXT)) return i;
        }
        return null;
    }

    /**
     * Prefers the custom-name component and falls back to the display name; any Throwable on the
     * fallback gives null.
     */
    private static String getCustomNameString(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;

        // 1) Custom name component
        try {
            class_2561 t = stack.method_58694(class_9334.field_49631);
            if (t != null) return t.getString();
        } catch (Throwable ignored) {
        }

        // 2) Fallback: use display name
        try {
            return stack.method_7964().getString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Takes the first "digits / digits" in the title: "Рецепты 3 / 12" returns 3 and raises
     * totalPagesKnown to at least 12. Page 0, no match, no screen or a number too big for int all
     * give -1.
     */
    private static int tryParsePageFromCurrentScreenTitle() {
        if (!(MC.field_1755 instanceof class_465<?> hs)) return -1;

        try {
            String t = hs.method_25440().getString();
            Matcher m = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)").matcher(t);
            if (m.find()) {
                int p = Integer.parseInt(m.group(1));
                int total = Integer.parseInt(m.group(2));
                if (total > 0) totalPagesKnown = Math.max(totalPagesKnown, total);
                return p > 0 ? p : -1;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * A next-page or a category button is enough to treat the open menu as the recipes browser.
     */
    private static boolean looksLikeRecipesGui(class_1703 handler) {
        return findNextPageSlot(handler) != null || findCategorySlot(handler) != null;
    }

    /**
     * A field_8615 stack whose custom name contains "Назад" marks a sub-view that must be left
     * first.
     */
    private static Integer findBackSlot(class_1703 handler) {
        for (class_1735 slot : handler.field_7761) {
            class_1799 stack = slot.method_7677();
            if (stack == null || stack.method_7960()) continue;
            if (!stack.method_31574(class_1802.field_8615)) continue;

            class_2561 cn = stack.method_58694(class_9334.field_49631);
            if (cn == null) continue;

            String t = cn.getString();
            if (t != null && t.contains("Назад")) {
                return slot.field_7874;
            }
        }
        return null;
    }

    /**
     * Matched with startsWith, so the custom name must begin exactly with "Категория:".
     */
    private static Integer findCategorySlot(class_1703 handler) {
        for (class_1735 slot : handler.field_7761) {
            class_1799 stack = slot.method_7677();
            if (stack == null || stack.method_7960()) continue;
            if (!stack.method_31574(class_1802.field_8615)) continue;

            class_2561 cn = stack.method_58694(class_9334.field_49631);
            if (cn == null) continue;

            String t = cn.getString();
            if (t != null && t.startsWith("Категория:")) {
                return slot.field_7874;
            }
        }
        return null;
    }

    /**
     * False when there is no category button; otherwise looks up that stack through method_7611
     * and checks for the lowercase text "все предметы".
     */
    private static boolean isAllItemsCategory(class_1703 handler) {
        Integer cat = findCategorySlot(handler);
        if (cat == null) return false;

        class_1799 stack = handler.method_7611(cat).method_7677();
        class_2561 cn = stack.method_58694(class_9334.field_49631);
        if (cn == null) return false;

        String t = cn.getString();
        return t != null && t.contains("все предметы");
    }

    /**
     * Walks data component field_49628, its method_57461 compound, the PublicBukkitValues compound
     * and then the key; any missing level, or an empty PublicBukkitValues compound, gives null.
     */
    private static String extractPublicBukkitValue(class_1799 stack, String key) {
        class_9279 data = stack.method_58694(class_9334.field_49628);
        if (data == null) return null;

        class_2487 root = data.method_57461();
        if (root == null) return null;

        class_2487 pbv = root.method_10562("PublicBukkitValues").orElse(null);
        if (pbv == null || pbv.method_33133()) return null;

        if (!pbv.method_10545(key)) return null;

        // A class_2519 element and any other element are both read through method_68658, which
        // returns an Optional here.
        if (pbv.method_10580(key) instanceof class_2519 s) {
            return s.method_68658().orElse(null);
        }
        return pbv.method_10580(key).method_68658().orElse(null);
    }

    // ===================== Click =====================

    private static void clickSlot(class_1703 handler, int slotId, int button) {
        // Does nothing when MC.field_1761 or MC.field_1724 is null; every caller passes button 0,
        // and the click type is always class_1713.field_7790.
        if (MC.field_1761 == null || MC.field_1724 == null) return;
        MC.field_1761.method_2906(handler.field_7763, slotId, button, class_1713.field_7790, MC.field_1724);
    }
}
