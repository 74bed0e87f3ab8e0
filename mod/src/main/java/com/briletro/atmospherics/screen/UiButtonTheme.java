/*
 * Holds the dark-button preference shared by every button as one static flag. It is read once from
 * a properties file under the game directory when the class initialises, and written back on each
 * toggle. A missing or unreadable file means the light theme.
 */
package com.briletro.atmospherics.screen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;

/** GUI 전반에서 공유하는 버튼 테마 저장소. 현재는 다크 테마만 둔다. */
final class UiButtonTheme {
	/**
	 * Loaded on first use of the class, so the Minecraft instance must already exist by then.
	 */
	private static boolean dark = load();

	private UiButtonTheme() {}

	static boolean isDark() { return dark; }

	static void toggle() { dark = !dark; save(); }

	private static Path path() {
		return Minecraft.getInstance().gameDirectory.toPath().resolve("config/atmospherics-ui.properties");
	}

	private static boolean load() {
		Properties properties = new Properties();
		try (InputStream input = Files.newInputStream(path())) {
			properties.load(input);
			return Boolean.parseBoolean(properties.getProperty("darkButtons", "false"));
		} catch (IOException ignored) {
			return false;
		}
	}

	private static void save() {
		Properties properties = new Properties();
		properties.setProperty("darkButtons", Boolean.toString(dark));
		try {
			Path file = path();
			// Creates the config directory first. Write failures are ignored, so the toggle still
			// applies in memory for the session.
			Files.createDirectories(file.getParent());
			try (OutputStream output = Files.newOutputStream(file)) {
				properties.store(output, "Atmospherics UI preferences");
			}
		} catch (IOException ignored) {}
	}
}
