/*
 * Implements ModMenuApi with no overrides, so only its default methods apply.
 */
package com.example.craftsearch;

import com.terraformersmc.modmenu.api.ModMenuApi;

public class CraftSearchModMenu implements ModMenuApi {
}
