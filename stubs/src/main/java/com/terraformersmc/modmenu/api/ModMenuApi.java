// Stand-in for Mod Menu's API; the mod calls none of its members.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
}
