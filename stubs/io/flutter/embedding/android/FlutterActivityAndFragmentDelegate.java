// Stand-in for Flutter's activity delegate (io.flutter.*, not served): only the two fields that
// hold back the first frame until the Flutter UI is displayed.
package io.flutter.embedding.android;

import android.view.ViewTreeObserver;

public class FlutterActivityAndFragmentDelegate {
    public boolean isFlutterUiDisplayed;
    public ViewTreeObserver.OnPreDrawListener activePreDrawListener;
}
