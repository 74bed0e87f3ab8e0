// Stand-in of Minecraft's Screen (not the real game). Holds both GUI generations that the mod's
// screens use: the newest (extractRenderState, extractBackground, MouseButtonEvent/KeyEvent/
// CharacterEvent input) and the older one (render/renderBackground with GuiGraphics, input as
// doubles and ints). The host calls the newest forms; their defaults fall back to the older forms,
// whose defaults do the work (draw the widgets, hand input to the children), so each screen draws
// once and gets each event once, whichever generation it overrides.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    protected final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft == null ? null : minecraft.font;
    }

    public Component getTitle() {
        return title;
    }

    /** Opening: the first time builds the widgets, later times rebuild them for the new size. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) {
            init();
        } else {
            repositionElements();
        }
        initialized = true;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        repositionElements();
    }

    protected void init() {
    }

    protected void repositionElements() {
        rebuildWidgets();
    }

    protected void rebuildWidgets() {
        clearWidgets();
        clearFocus();
        init();
    }

    public void removed() {
    }

    public void tick() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) {
            renderables.remove(renderable);
        }
        children.remove(listener);
        if (focused == listener) {
            focused = null;
        }
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    protected void clearFocus() {
        setFocused(null);
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused == listener) {
            return;
        }
        if (focused != null) {
            focused.setFocused(false);
        }
        if (listener != null) {
            listener.setFocused(true);
        }
        focused = listener;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public Optional<GuiEventListener> getChildAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children) {
            if (child.isMouseOver(mouseX, mouseY)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    // ---- drawing ----

    /** Host: the frame's entry point (the game calls it each frame): background, screen, then tooltip. */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.renderDeferredElements();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        render(GuiGraphics.of(graphics), mouseX, mouseY, partialTick);
    }

    /** Older generation: draws the widgets (the background is drawn before, by the frame). */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(GuiGraphics.of(graphics), mouseX, mouseY, partialTick);
    }

    /** Older generation: over a world, the game dims it with a translucent fill. */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xC0101010);
    }

    // ---- input: the newest forms fall back to the older ones, whose defaults hand the event to
    // the children. An event that comes in by an older form (the older mouse handler calls those)
    // first goes up to the newest form when the screen overrides that one, so it is seen once.

    private boolean inNewestForm;

    private boolean overridesNewest(String name, Class<?>... parameterTypes) {
        try {
            Class<?> declaring = getClass().getMethod(name, parameterTypes).getDeclaringClass();
            return declaring != Screen.class && Screen.class.isAssignableFrom(declaring);
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private <T> T newest(java.util.function.Supplier<T> olderForm) {
        boolean outer = inNewestForm;
        inNewestForm = true;
        try {
            return olderForm.get();
        } finally {
            inNewestForm = outer;
        }
    }

    private static MouseButtonEvent event(double mouseX, double mouseY, int button) {
        return new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return newest(() -> mouseClicked(event.x(), event.y(), event.button()));
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return newest(() -> mouseReleased(event.x(), event.y(), event.button()));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return newest(() -> mouseDragged(event.x(), event.y(), event.button(), dragX, dragY));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return newest(() -> keyPressed(event.key(), event.scancode(), event.modifiers()));
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        return newest(() -> keyReleased(event.key(), event.scancode(), event.modifiers()));
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return newest(() -> charTyped((char) event.codepoint(), event.modifiers()));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!inNewestForm && overridesNewest("mouseClicked", MouseButtonEvent.class, boolean.class)) {
            return mouseClicked(event(mouseX, mouseY, button), false);
        }
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event(mouseX, mouseY, button), false)) {
                setFocused(child);
                if (button == 0) {
                    setDragging(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!inNewestForm && overridesNewest("mouseReleased", MouseButtonEvent.class)) {
            return mouseReleased(event(mouseX, mouseY, button));
        }
        if (button == 0 && isDragging()) {
            setDragging(false);
            if (getFocused() != null) {
                return getFocused().mouseReleased(event(mouseX, mouseY, button));
            }
        }
        return getChildAt(mouseX, mouseY).filter(child -> child.mouseReleased(event(mouseX, mouseY, button))).isPresent();
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!inNewestForm && overridesNewest("mouseDragged", MouseButtonEvent.class, double.class, double.class)) {
            return mouseDragged(event(mouseX, mouseY, button), dragX, dragY);
        }
        return getFocused() != null && isDragging() && button == 0
                && getFocused().mouseDragged(event(mouseX, mouseY, button), dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return getChildAt(mouseX, mouseY).filter(child -> child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)).isPresent();
    }

    private double pointerX = Double.NaN;
    private double pointerY = Double.NaN;

    /** The pointer moved over the screen: the screen keeps where it is (in the screen's units). */
    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        pointerX = mouseX;
        pointerY = mouseY;
    }

    /** Host: where the screen last saw the pointer (NaN before it moved). */
    public double pointerX() {
        return pointerX;
    }

    public double pointerY() {
        return pointerY;
    }

    /** The older generation's scroll (one amount, vertical), which the mouse handler of that generation calls. */
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        return mouseScrolled(mouseX, mouseY, 0.0, amount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!inNewestForm && overridesNewest("keyPressed", KeyEvent.class)) {
            return keyPressed(new KeyEvent(keyCode, scanCode, modifiers));
        }
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return getFocused() != null && getFocused().keyPressed(new KeyEvent(keyCode, scanCode, modifiers));
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (!inNewestForm && overridesNewest("keyReleased", KeyEvent.class)) {
            return keyReleased(new KeyEvent(keyCode, scanCode, modifiers));
        }
        return getFocused() != null && getFocused().keyReleased(new KeyEvent(keyCode, scanCode, modifiers));
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!inNewestForm && overridesNewest("charTyped", CharacterEvent.class)) {
            return charTyped(new CharacterEvent(codePoint, modifiers));
        }
        return getFocused() != null && getFocused().charTyped(new CharacterEvent(codePoint, modifiers));
    }
}
