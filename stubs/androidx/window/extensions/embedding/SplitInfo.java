// Stand-in for the OEM window extensions' SplitInfo (androidx.window.extensions.*, not served):
// a device without activity embedding reports no splits.
package androidx.window.extensions.embedding;

public class SplitInfo {
}
