// Stand-in of Minecraft's Options (not the real game): the options the mod reads or sets.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    private final OptionInstance<Double> chunkSectionFadeInTime = new OptionInstance<>(0.75);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(3);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, KeyMapping.Category.GAMEPLAY);
    public boolean hideGui;
    public String languageCode = "en_us";
    public List<String> resourcePacks = new ArrayList<>();
    public List<String> incompatibleResourcePacks = new ArrayList<>();

    public OptionInstance<Double> chunkSectionFadeInTime() {
        return chunkSectionFadeInTime;
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    /**
     * This does nothing in this stub, while Minecraft's save writes the options to options.txt.
     */
    public void save() {
    }
}
