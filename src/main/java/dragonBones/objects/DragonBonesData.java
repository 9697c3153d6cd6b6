package dragonBones.objects;

import java.util.LinkedHashMap;

/**
 * A skeleton file's data: its armatures by name, and the scale that positions are multiplied by
 * when armatures are built from it.
 */
public class DragonBonesData {
    public final String name;
    private final LinkedHashMap<String, ArmatureData> armatures = new LinkedHashMap<>();
    private float scale = 1f;
    private boolean disposed;

    public DragonBonesData(String name) {
        this.name = name;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void addArmatureData(ArmatureData data) {
        armatures.put(data.name, data);
    }

    public ArmatureData getArmatureData(String name) {
        return armatures.get(name);
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
        armatures.clear();
    }
}
