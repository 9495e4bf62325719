/*
 * Base for animations that hold an optional list of Listener callbacks. The list is created on the
 * first addListener, so it stays null while no listener is registered, and clone gives each copy
 * its own list.
 */
package app.animation;

import java.util.ArrayList;

public abstract class Animator implements Cloneable {
    ArrayList<Listener> listeners = null;

    public void addListener(Listener listener) {
        if(listeners == null) {
            listeners = new ArrayList<Listener>();
        }
        listeners.add(listener);
    }

    @Override
    public Animator clone() {
        try {
            final Animator anim = (Animator) super.clone();
            // The copy gets a new list holding the same listener objects, so a listener added to
            // the clone later is not added to the original.
            if(listeners != null) {
                final ArrayList<Listener> oldListeners = listeners;
                anim.listeners = new ArrayList<Listener>();
                int numListeners = oldListeners.size();
                for(int i=0; i<numListeners; ++i) {
                    anim.listeners.add(oldListeners.get(i));
                }
            }
            return anim;
        } catch(CloneNotSupportedException ex) {
            // Animator implements Cloneable, so super.clone() is not expected to throw here.
            throw new AssertionError();
        }
    }

    public void onStart() {
    }

    public interface Listener {
        void onAnimationStart(Animator animator);
        void onAnimationEnd(Animator animator);
        void onAnimationCancel(Animator animator);
        void onAnimationRepeat(Animator animator);
    }
}
