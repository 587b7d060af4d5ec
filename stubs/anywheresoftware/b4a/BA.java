// Stand-in for B4A's runtime class anywheresoftware.b4a.BA, which the host app supplies and no
// registry serves. It holds only the members CheckSignature uses, and stays out of the jar.
package anywheresoftware.b4a;

import android.app.Application;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BA {
    /** The running app, set by the host before any library call. */
    public static Application applicationContext;

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Version {
        float value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface ShortName {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Author {
        String value();
    }
}
