/*
 * Working replacement for support-v13's ActivityCompat (support-v13 is not served by any registry
 * here). The callers use only the static permission helpers, which the support-v4 class already
 * has, so this class inherits them unchanged.
 */
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {

    protected ActivityCompat() {
    }
}
