package net.rendavo.yawmalqiyamah.mohamadalarefe;

/**
 * The styleables that the app's own views read.
 */
final class AppStyleables {

    static final class ScrimStyleables {
        /** Index 0 is the scrim drawable. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
