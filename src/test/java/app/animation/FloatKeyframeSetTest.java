package app.animation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Values between keyframes, with a keyframe's own interpolator. */
public class FloatKeyframeSetTest {

    @Test
    public void aKeyframesInterpolatorShapesItsOwnSegment() {
        Keyframe.FloatKeyframe start = (Keyframe.FloatKeyframe) Keyframe.ofFloat(0f, 0f);
        Keyframe.FloatKeyframe middle = (Keyframe.FloatKeyframe) Keyframe.ofFloat(0.5f, 10f);
        Keyframe.FloatKeyframe end = (Keyframe.FloatKeyframe) Keyframe.ofFloat(1f, 40f);
        end.setInterpolator(input -> input * input);
        FloatKeyframeSet set = new FloatKeyframeSet(start, middle, end);

        // Halfway through the second segment, eased to a quarter of it.
        assertEquals(17.5f, set.evaluate(0.75f), 0.001f);
        assertEquals(10f, set.evaluate(0.5f), 0.001f);
        assertEquals(5f, set.evaluate(0.25f), 0.001f);
    }
}
