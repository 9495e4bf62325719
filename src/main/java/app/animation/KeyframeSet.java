/*
 * Holds an ordered list of keyframes, an optional evaluator and the last keyframe's interpolator.
 * ofFloat builds float sets with evenly spaced keyframes, and FloatKeyframeSet overrides getValue
 * and clone.
 */
package app.animation;

import android.animation.TypeEvaluator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Arrays;

class KeyframeSet {

    int keyframeCount;
    ArrayList<Keyframe> keyframes;
    TypeEvaluator evaluator;
    Keyframe lastKeyframe;
    Interpolator interpolator;

    /**
     * Needs at least one keyframe; an empty array throws on get(-1). The count is fixed here, and
     * the set-wide interpolator comes from the last keyframe.
     */
    public KeyframeSet(Keyframe... keyframes) {
        keyframeCount = keyframes.length;
        this.keyframes = new ArrayList<Keyframe>();
        this.keyframes.addAll(Arrays.asList(keyframes));
        lastKeyframe = this.keyframes.get(keyframeCount - 1);
        interpolator = lastKeyframe.getInterpolator();
    }

    /**
     * Spreads the values evenly over 0 to 1; for example, three values land at fractions 0, 0.5
     * and 1. At least one value is needed, since an empty array fails on values[0].
     */
    public static KeyframeSet ofFloat(float... values) {
        int numKeyframes = values.length;
        Keyframe.FloatKeyframe keyframes[] = new Keyframe.FloatKeyframe[Math.max(numKeyframes,2)];
        // A single value becomes the end keyframe at 1, preceded by a start keyframe at 0 that has
        // no value set.
        if(numKeyframes == 1) {
            keyframes[0] = (Keyframe.FloatKeyframe) Keyframe.ofFloat(0f);
            keyframes[1] = (Keyframe.FloatKeyframe) Keyframe.ofFloat(1f, values[0]);
        } else {
            keyframes[0] = (Keyframe.FloatKeyframe) Keyframe.ofFloat(0f, values[0]);
            for(int i = 1; i < numKeyframes; ++i) {
                keyframes[i] = (Keyframe.FloatKeyframe) Keyframe.ofFloat((float)i/(numKeyframes- 1), values[i]);
            }
        }
        return new FloatKeyframeSet(keyframes);
    }

    public KeyframeSet clone() {
        throw null;
    }

    public void setEvaluator(TypeEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    public Object getValue(float fraction) {
        throw null;
    }

    @Override
    public String toString() {
        // Lists each keyframe's value after a leading space, each value followed by two spaces.
        String returnVal = " ";
        for(int i = 0; i < keyframeCount; ++i) {
            returnVal += keyframes.get(i).getValue() + "  ";
        }
        return returnVal;
    }
}
