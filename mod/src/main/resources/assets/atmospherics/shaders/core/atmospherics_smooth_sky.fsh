#version 330

#moj_import <minecraft:dynamictransforms.glsl>

out vec4 fragColor;

// ColorModulator holds the sky colour in rgb and night * nightDarkening in a (SkyDomeRendererMixin).
void main() {
    fragColor = vec4(ColorModulator.rgb * (1.0 - ColorModulator.a), 1.0);
}
