/*
 * Holds one Context in a final field set at construction.
 */
package app.dalranex;

import android.content.Context;

public final class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
