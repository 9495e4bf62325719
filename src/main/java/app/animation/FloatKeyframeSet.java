/*
 * Computes a float for an animation fraction from float keyframes, using linear interpolation or
 * the set's evaluator between the two keyframes that bracket the fraction. Exactly two keyframes
 * take a fast path that caches the endpoint values. With more keyframes, fractions at or past
 * either end extrapolate from the first or last pair. clone makes a deep copy.
 */
package app.animation;

import android.view.animation.Interpolator;

import java.util.ArrayList;

class FloatKeyframeSet extends KeyframeSet {

    private float startValue;
    private float endValue;
    private float deltaValue;
    private boolean firstRun = true;

    public FloatKeyframeSet(Keyframe.FloatKeyframe... keyframes) {
        super(keyframes);
    }

    @Override
    public Object getValue(float fraction) {
        return evaluate(fraction);
    }

    /**
     * With more than two keyframes, each segment uses the interpolator of its end keyframe. With
     * exactly two, the set-wide interpolator taken at construction is used instead.
     */
    public float evaluate(float fraction) {
        int numKeyframes = keyframeCount;
        if(numKeyframes == 2) {
            // The endpoints are read only on the first call, so later setValue calls on these two
            // keyframes are not seen by this set.
            if(firstRun) {
                firstRun = false;
                startValue = ((Keyframe.FloatKeyframe)keyframes.get(0)).getFloatValue();
                endValue = ((Keyframe.FloatKeyframe)keyframes.get(1)).getFloatValue();
                deltaValue = endValue - startValue;
            }
            if(interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            if(evaluator == null) {
                // For example, values 10 and 30 with fraction 0.25 give 10 + 0.25 * 20 = 15.
                return startValue + fraction * deltaValue;
            } else {
                return ((Number)evaluator.evaluate(fraction, startValue, endValue)).floatValue();
            }
        }

        // A fraction below the range extrapolates along the first segment. For example, keyframes
        // at 0 and 0.5 with values 10 and 20 and fraction -0.5 give intervalFraction -1 and value
        // 0.
        if(fraction <= 0f) {
            final Keyframe.FloatKeyframe prevKeyframe = (Keyframe.FloatKeyframe) keyframes.get(0);
            final Keyframe.FloatKeyframe nextKeyframe = (Keyframe.FloatKeyframe) keyframes.get(1);
            float prevValue = prevKeyframe.getFloatValue();
            float nextValue = nextKeyframe.getFloatValue();
            float prevFraction = prevKeyframe.getFraction();
            float nextFraction = nextKeyframe.getFraction();
            // Unlike in the middle segments, here the interpolator reshapes the raw fraction
            // before it is mapped into the interval.
            final Interpolator interpolator = nextKeyframe.getInterpolator();
            if(interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            float intervalFraction = (fraction - prevFraction) / (nextFraction- prevFraction);
            if(evaluator == null) {
                return prevValue + intervalFraction * (nextValue - prevValue);
            } else {
                return ((Number)evaluator.evaluate(intervalFraction, prevValue, nextValue)).floatValue();
            }
        } else if(fraction >= 1f) {
            final Keyframe.FloatKeyframe prevKeyframe = (Keyframe.FloatKeyframe) keyframes.get(numKeyframes- 2);
            final Keyframe.FloatKeyframe nextKeyframe = (Keyframe.FloatKeyframe) keyframes.get(keyframeCount- 1);
            float prevValue = prevKeyframe.getFloatValue();
            float nextValue = nextKeyframe.getFloatValue();
            float prevFraction = prevKeyframe.getFraction();
            float nextFraction = nextKeyframe.getFraction();
            final Interpolator interpolator = nextKeyframe.getInterpolator();
            if(interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            float intervalFraction = (fraction - prevFraction) / (nextFraction- prevFraction);
            if(evaluator == null) {
                return prevValue + intervalFraction * (nextValue - prevValue);
            } else {
                return ((Number)evaluator.evaluate(intervalFraction, prevValue, nextValue)).floatValue();
            }
        }

        Keyframe.FloatKeyframe prevKeyframe = (Keyframe.FloatKeyframe) keyframes.get(0);
        // Finds the first keyframe whose fraction exceeds the input. For example, keyframes at 0,
        // 0.5 and 1 with values 0, 10 and 30 and fraction 0.75 stop at i = 2, giving
        // intervalFraction 0.5 and value 10 + 0.5 * 20 = 20.
        for(int i = 1; i < numKeyframes; ++i) {
            Keyframe.FloatKeyframe nextKeyframe = (Keyframe.FloatKeyframe) keyframes.get(i);
            if(fraction < nextKeyframe.getFraction()) {
                final Interpolator interpolator = nextKeyframe.getInterpolator();

                final float prevFraction = prevKeyframe.getFraction();
                float intervalFraction = (fraction - prevFraction) / (nextKeyframe.getFraction()- prevFraction);
                if(interpolator != null) {
                    // The end keyframe's interpolator reshapes the fraction within the interval.
                    intervalFraction = interpolator.getInterpolation(intervalFraction);
                }

                float prevValue = prevKeyframe.getFloatValue();
                float nextValue = nextKeyframe.getFloatValue();
                if(evaluator == null) {
                    return prevValue + intervalFraction * (nextValue - prevValue);
                } else {
                    return ((Number)evaluator.evaluate(intervalFraction, prevValue, nextValue)).floatValue();
                }
            }
            prevKeyframe = nextKeyframe;
        }

        // Reached when the fraction is not below any keyframe's fraction, so the last keyframe's
        // value is returned unchanged.
        return ((Number)keyframes.get(keyframeCount- 1).getValue()).floatValue();
    }

    @Override
    public FloatKeyframeSet clone() {
        final ArrayList<Keyframe> keyframes = this.keyframes;
        int numKeyframes = keyframes.size();
        Keyframe.FloatKeyframe[] newKeyframes = new Keyframe.FloatKeyframe[numKeyframes];
        for(int i = 0; i < numKeyframes; ++i) {
            newKeyframes[i] = (Keyframe.FloatKeyframe) keyframes.get(i).clone();
        }
        return new FloatKeyframeSet(newKeyframes);
    }
}
