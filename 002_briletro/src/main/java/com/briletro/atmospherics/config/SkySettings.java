package com.briletro.atmospherics.config;

/**
 * Sky tuning values. The range each field is clamped to is noted beside it.
 */
public final class SkySettings {
	public boolean enabled = true;
	public boolean renderNightSky = true;
	public float tintStrength = 0.45f;
	public float nightDarkening = 1.0f;

	// Fog-based sky blending strength (0 to 1000).
	public float fogBlendStrength = 180.0f;
	// Horizon band blending (0 to 4).
	public float fogBlendHorizon = 1.0f;
	// Secondary multiplier for adjusting where the blended horizon sits (0.25 to 4).
	public float fogBlendHorizonRadius = 1.0f;
	// Shapes how sharply the blended band fades into clear sky (0 to 2).
	public float fogBlendHorizonGradient = 1.0f;
	// Percentage shift applied to the horizon radius (-50 to +50).
	public float fogBlendHorizonShift = 0.0f;

	// Multiplier applied to the sky radius (see SkyRenderer.renderSkyDisc mixin).
	// 1.0 = unchanged, 5.0 = maximum (clamped).
	public float skyRadius = 1.0f;

	/**
	 * Clamps every field into its range. Repeating it changes nothing, which is why mixins can
	 * call it each frame before reading.
	 */
	public void sanitize() {
		// tintStrength and nightDarkening are both kept within 0 to 1.
		if (this.tintStrength < 0.0f)
			this.tintStrength = 0.0f;
		if (this.tintStrength > 1.0f)
			this.tintStrength = 1.0f;
		if (this.nightDarkening < 0.0f)
			this.nightDarkening = 0.0f;
		if (this.nightDarkening > 1.0f)
			this.nightDarkening = 1.0f;
		if (this.fogBlendStrength < 0.0f)
			this.fogBlendStrength = 0.0f;
		if (this.fogBlendStrength > 1000.0f)
			this.fogBlendStrength = 1000.0f;
		if (this.fogBlendHorizon < 0.0f)
			this.fogBlendHorizon = 0.0f;
		if (this.fogBlendHorizon > 4.0f)
			this.fogBlendHorizon = 4.0f;
		if (this.fogBlendHorizonRadius < 0.25f)
			this.fogBlendHorizonRadius = 0.25f;
		if (this.fogBlendHorizonRadius > 4.0f)
			this.fogBlendHorizonRadius = 4.0f;
		if (this.fogBlendHorizonGradient < 0.0f)
			this.fogBlendHorizonGradient = 0.0f;
		if (this.fogBlendHorizonGradient > 2.0f)
			this.fogBlendHorizonGradient = 2.0f;
		if (this.fogBlendHorizonShift < -50.0f)
			this.fogBlendHorizonShift = -50.0f;
		if (this.fogBlendHorizonShift > 50.0f)
			this.fogBlendHorizonShift = 50.0f;
		// The lower bound of 1 means the sky can only grow. The mixins treat 1 as no change.
		if (this.skyRadius < 1.0f)
			this.skyRadius = 1.0f;
		if (this.skyRadius > 5.0f)
			this.skyRadius = 5.0f;
	}
}
