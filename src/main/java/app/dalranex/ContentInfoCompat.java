/*
 * Static one-line wrappers around ContentInfo.Builder, AttachedSurfaceControl and OutcomeReceiver,
 * each forwarding its arguments straight to the platform call. None of them checks the API level,
 * so callers may invoke them only on releases where these classes exist.
 */
package app.dalranex;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.os.OutcomeReceiver;
import android.view.AttachedSurfaceControl;
import android.view.ContentInfo;
import android.view.SurfaceControl;

public abstract class ContentInfoCompat {
    public static final void noop() {
    }

    /**
     * This is an unchecked cast: an argument that is not an OutcomeReceiver throws
     * ClassCastException, and null passes through.
     */
    public static final OutcomeReceiver asOutcomeReceiver(Object obj) {
        return (OutcomeReceiver) obj;
    }

    /**
     * Starts a builder from a clip and a source; the copy variant below starts from an existing
     * ContentInfo. The setters after it can then change individual fields before build.
     */
    public static final ContentInfo.Builder newContentInfoBuilder(ClipData clipData, int source) {
        return new ContentInfo.Builder(clipData, source);
    }

    public static final ContentInfo.Builder newContentInfoBuilderFrom(ContentInfo contentInfo) {
        return new ContentInfo.Builder(contentInfo);
    }

    public static final void applyTransactionOnDraw(AttachedSurfaceControl attachedSurfaceControl, SurfaceControl.Transaction transaction) {
        // The transaction is applied along with the next frame that is drawn, not immediately.
        attachedSurfaceControl.applyTransactionOnDraw(transaction);
    }

    public static final void setContentClip(ContentInfo.Builder builder, ClipData clipData) {
        builder.setClip(clipData);
    }

    public static final void setContentExtras(ContentInfo.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }

    public static final void setContentFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static final void setContentLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static final void setContentSource(ContentInfo.Builder builder, int source) {
        builder.setSource(source);
    }
}
