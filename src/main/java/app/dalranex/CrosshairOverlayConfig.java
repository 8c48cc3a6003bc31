/*
 * An immutable value that describes a crosshair overlay's style, opacity, size, thickness, color
 * and horizontal and vertical offsets. Its equals, hashCode and toString cover all seven fields in
 * constructor order.
 */
package app.dalranex;

public final class CrosshairOverlayConfig {
    public final float size;
    public final int style;
    public final float thickness;
    public final int color;
    public final float horizontal;
    public final float vertical;
    public final float opacity;

    /**
     * Values are stored as given, with no range checks on opacity, size, thickness or color.
     */
    public CrosshairOverlayConfig(int style, float opacity, float size, float thickness, int color, float horizontal, float vertical) {
        super();
        this.style = style;
        this.opacity = opacity;
        this.size = size;
        this.thickness = thickness;
        this.color = color;
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    @Override // java.lang.Object
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof CrosshairOverlayConfig)) {
            return false;
        }
        CrosshairOverlayConfig other = (CrosshairOverlayConfig) object;
        if (this.style != other.style) {
            return false;
        }
        // Float.compare is used instead of != so that NaN equals NaN and 0.0f differs from -0.0f,
        // which keeps equals consistent with Float.hashCode.
        if (Float.compare(this.opacity, other.opacity) != 0) {
            return false;
        }
        if (Float.compare(this.size, other.size) != 0) {
            return false;
        }
        if (Float.compare(this.thickness, other.thickness) != 0) {
            return false;
        }
        if (this.color != other.color) {
            return false;
        }
        if (Float.compare(this.horizontal, other.horizontal) != 0) {
            return false;
        }
        if (Float.compare(this.vertical, other.vertical) != 0) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Builds the hash with the usual multiplier 31, overflowing silently. For example, with
        // style=1 and every other field 0, the 1 is multiplied by 31 six times, giving 887503681.
        int hash = Integer.hashCode(this.style) * 31;
        hash = (Float.hashCode(this.opacity) + hash) * 31;
        hash = (Float.hashCode(this.size) + hash) * 31;
        hash = (Float.hashCode(this.thickness) + hash) * 31;
        hash = (Integer.hashCode(this.color) + hash) * 31;
        hash = (Float.hashCode(this.horizontal) + hash) * 31;
        return Float.hashCode(this.vertical) + hash;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "CrosshairOverlayConfig(style=" + this.style + ", opacity=" + this.opacity + ", size=" + this.size + ", thickness=" + this.thickness + ", color=" + this.color + ", horizontal=" + this.horizontal + ", vertical=" + this.vertical + ")";
    }
}
