// Stand-in for Flutter's FlutterView (io.flutter.*, not served): an empty surface, no renderer.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
    }
}
