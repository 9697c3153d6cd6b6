package yo.lib.mp.model.landscape;

import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.json.JsonObject;
import particles.Vector2;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.pixi.Rect2;

/**
 * The water of a landscape view, read from the manifest's "water" object: its kind, the camera
 * that looks at it (altitude, field of view, horizon line) and the look of its waves.
 * computeProjection turns the camera into the values the water shader takes; the wave values
 * are the manifest's, and the water layer scales copies of them by the wind.
 */
public class WaterConfig implements Cloneable {
    public enum Type { LAKE, NEAR, OCEAN }

    /** The flow follows the wind, keeps the manifest direction, or follows the wind within the half-plane of that direction. */
    public enum FlowDirectionType { WIND, FIXED, SEMICIRCLE }

    private Type type = Type.LAKE;
    private float horizonLevel;
    private float cameraAltitudeMeters = 10f;
    private float fov = 60f;
    private float reflectionShift;
    private int color = 0x0d6ea6;
    private FlowDirectionType flowDirectionType = FlowDirectionType.WIND;
    private Vector2 flowDirection = new Vector2(1f, 0f);
    private Rect2 maskRect;
    private List<String> macros = new ArrayList<>();

    private float camY = 10f;
    private float angleX;
    private float biasY;
    private float dirZ = 1f;
    private float unitsToMeters = 1f;

    private float fresnelF0 = 0.02f;
    private float waveHeight = 1f;
    private float opacity = 0.9f;
    private float lengthyReflections = 1f;
    private float smoothReflections = 0.5f;
    private float smoothReflectionsMax = 1f;
    private float reflectionPercent = 1f;
    private float waveFrequency = 1f;
    private float windSpeed = 1f;
    private float waterSpeed = 0.1f;
    private float waterSpeedLf = 0.05f;
    private float lfWaveFrequency = 1f;
    private float lfWaveHeight = 0.5f;
    private float lfWaveChoppy = 0.5f;
    private float lfWindSpeed = 1f;
    private boolean allowFoam = true;
    private boolean allowInteractive = true;

    public static WaterConfig fromJson(JsonObject node) {
        WaterConfig c = new WaterConfig();
        String type = JsonUtils.getString(node, "type", null);
        if (type != null) c.type = Type.valueOf(type.toUpperCase());
        c.horizonLevel = JsonUtils.getFloat(node, "horizonLevel", 0f);
        c.cameraAltitudeMeters = JsonUtils.getFloat(node, "cameraAltitudeMeters", c.cameraAltitudeMeters);
        c.fov = JsonUtils.getFloat(node, "cameraFieldOfViewDegrees", c.fov);
        c.reflectionShift = JsonUtils.getFloat(node, "reflectionShift", 0f);
        String color = JsonUtils.getString(node, "color", null);
        if (color != null) c.color = Integer.parseInt(color.substring(1), 16);
        float fixed = JsonUtils.getFloat(node, "flowDirectionDegrees", Float.NaN);
        float ocean = JsonUtils.getFloat(node, "oceanFlowDirectionDegrees", Float.NaN);
        if (!Float.isNaN(fixed)) {
            c.flowDirectionType = FlowDirectionType.FIXED;
            c.flowDirection = new Vector2(0f, -1f).rotated(fixed);
        } else if (!Float.isNaN(ocean)) {
            c.flowDirectionType = FlowDirectionType.SEMICIRCLE;
            c.flowDirection = new Vector2(0f, -1f).rotated(ocean);
        }
        c.allowFoam = JsonUtils.getBoolean(node, "allowFoam", true);
        c.allowInteractive = JsonUtils.getBoolean(node, "allowInteractive", true);
        return c;
    }

    /**
     * A pinhole camera cameraAltitudeMeters above the water, whose vertical field of view spans
     * heightPx and whose horizon is the row horizonLevel: camY is its height (1 unit is 1 m), dirZ
     * its focal length in heights, angleX its downward tilt (the horizon above the middle row means
     * it looks down) and biasY the horizon's share of the height.
     */
    public void computeProjection(float heightPx) {
        double focalPx = heightPx / 2.0 / Math.tan(Math.toRadians(fov) / 2.0);
        unitsToMeters = 1f;
        camY = cameraAltitudeMeters / unitsToMeters;
        dirZ = (float) (focalPx / heightPx);
        angleX = (float) Math.atan((heightPx / 2.0 - horizonLevel) / focalPx);
        biasY = horizonLevel / heightPx;
    }

    /**
     * Ice: a still, opaque, matt surface with low waves.
     */
    public void setIceParameters() {
        waveHeight *= 0.1f;
        waveFrequency *= 2f;
        opacity = 1f;
        fresnelF0 = 0.05f;
        smoothReflections *= 2f;
        lengthyReflections *= 0.5f;
        allowFoam = false;
        allowInteractive = false;
    }

    @Override
    public WaterConfig clone() {
        try {
            WaterConfig c = (WaterConfig) super.clone();
            c.macros = new ArrayList<>(macros);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public Type getType() { return type; }
    public float getHorizonLevel() { return horizonLevel; }
    public float getFov() { return fov; }
    public float getReflectionShift() { return reflectionShift; }
    public int getColor() { return color; }
    public FlowDirectionType getFlowDirectionType() { return flowDirectionType; }
    public Vector2 getFlowDirection() { return flowDirection; }
    public Rect2 getMaskRect() { return maskRect; }
    public void setMaskRect(Rect2 value) { maskRect = value; }
    public List<String> getMacros() { return macros; }
    public void setMacros(List<String> value) { macros = value; }
    public float getCamY() { return camY; }
    public float getAngleX() { return angleX; }
    public float getBiasY() { return biasY; }
    public float getDirZ() { return dirZ; }
    public float getUnitsToMeters() { return unitsToMeters; }
    public float getFresnelF0() { return fresnelF0; }
    public float getWaveHeight() { return waveHeight; }
    public float getOpacity() { return opacity; }
    public float getLengthyReflections() { return lengthyReflections; }
    public float getSmoothReflections() { return smoothReflections; }
    public float getSmoothReflectionsMax() { return smoothReflectionsMax; }
    public float getReflectionPercent() { return reflectionPercent; }
    public float getWaveFrequency() { return waveFrequency; }
    public float getWindSpeed() { return windSpeed; }
    public void setWindSpeed(float value) { windSpeed = value; }
    public float getWaterSpeed() { return waterSpeed; }
    public void setWaterSpeed(float value) { waterSpeed = value; }
    public float getWaterSpeedLf() { return waterSpeedLf; }
    public float getLfWaveFrequency() { return lfWaveFrequency; }
    public float getLfWaveHeight() { return lfWaveHeight; }
    public float getLfWaveChoppy() { return lfWaveChoppy; }
    public float getLfWindSpeed() { return lfWindSpeed; }
    public void setLfWindSpeed(float value) { lfWindSpeed = value; }
    public boolean getAllowFoam() { return allowFoam; }
    public boolean getAllowInteractive() { return allowInteractive; }
}
