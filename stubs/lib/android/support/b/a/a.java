/* Stand-in for the shortened support-library call WDMM makes; hands on to support-compat's ActivityCompat. */
package android.support.b.a;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class a {
    /** Asks for the permissions; the answer comes to the activity's onRequestPermissionsResult. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
