/*
 * Holds one GameGraphicsBridge reference in a final field set at construction.
 */
package app.dalranex;

public final class ModelHolder {
    public final GameGraphicsBridge model;

    public ModelHolder(GameGraphicsBridge model) {
        this.model = model;
    }
}
