/*
 * Holds a name for display: the one-argument constructor sets kind 0, so a name "main" prints as
 * "<main>", while the no-argument constructor sets kind 1 and toString falls back to Object's
 * default.
 */
package app.coroutine;

public final class BracketedName {
    public final int kind;
    public String name;

    public BracketedName() {
        this.kind = 1;
    }

    @Override // java.lang.Object
    public final String toString() {
        switch (kind) {
            case 0: {
                return "<" + this.name + ">";
            }
            default: {
                return super.toString();
            }
        }
    }

    public BracketedName(String name) {
        this.kind = 0;
        this.name = name;
    }
}
