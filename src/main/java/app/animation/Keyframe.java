/*
 * A keyframe is a point on an animation timeline: a fraction, an optional value and an optional
 * interpolator for the segment that ends at it. FloatKeyframe is the float-valued form used by the
 * keyframe sets.
 */
package app.animation;

import android.view.animation.Interpolator;

public abstract class Keyframe implements Cloneable {

    float fraction;
    private Interpolator interpolator = null;
    /**
     * Stays false for a keyframe built with only a fraction, until setValue accepts a value.
     */
    boolean valueSet = false;

    public static Keyframe ofFloat(float fraction, float value) {
        return new Keyframe.FloatKeyframe(fraction, value);
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    public boolean isValueSet() {
        return valueSet;
    }

    public static Keyframe ofFloat(float fraction) {
        return new Keyframe.FloatKeyframe(fraction);
    }

    public float getFraction() {
        return fraction;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public abstract void setValue(Object value);

    public abstract Object getValue();

    @Override
    public abstract Keyframe clone();

    static class FloatKeyframe extends Keyframe {

        float value;

        FloatKeyframe(float fraction) {
            this.fraction = fraction;
        }

        FloatKeyframe(float fraction, float value) {
            this.fraction = fraction;
            this.value = value;
            this.valueSet = true;
        }

        @Override
        public void setValue(Object value) {
            // Only a Float is stored; null or any other type, such as a Double, is ignored and
            // leaves valueSet unchanged.
            if(value != null && value.getClass() == Float.class) {
                this.value = ((Float)value).floatValue();
                valueSet = true;
            }
        }

        @Override
        public Object getValue() {
            return value;
        }

        public float getFloatValue() {
            return value;
        }

        @Override
        public Keyframe.FloatKeyframe clone() {
            // The copy is built with the two-argument constructor, so it reports valueSet as true
            // even when the source had no value; it then carries the default value 0.
            Keyframe.FloatKeyframe kfClone = new Keyframe.FloatKeyframe(getFraction(), value);
            kfClone.setInterpolator(getInterpolator());
            return kfClone;
        }
    }
}
