package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * Holds the step that makes a label blink; each run shows or hides it once.
 */
public class Blinker {

    private final Runnable step;

    public Blinker(Runnable step) {
        this.step = step;
    }
}
