/*
 * Holds one detection: a box in original image pixels and its cat score, as built by
 * CatDetector.postProcess and ordered by nms.
 */
package help.miaomiao.catdetect;

import android.graphics.RectF;

public class DetectionResult {
    private final RectF boundingBox;
    private final float confidence;

    public DetectionResult(RectF boundingBox, float confidence) {
        this.boundingBox = boundingBox;
        this.confidence = confidence;
    }

    /**
     * Returns the stored RectF itself, so a caller that changes it changes this result.
     */
    public RectF getBoundingBox() { return boundingBox; }
    public float getConfidence() { return confidence; }

    @Override
    public String toString() {
        return "DetectionResult{confidence=" + confidence + ", bbox=" + boundingBox + "}";
    }
}
