/*
 * An immutable pair of first-install and last-update times, with equals, hashCode and toString
 * over both fields.
 */
package app.dalranex;

public final class ManagerInstallation {
    public final long firstInstallTime;
    public final long lastUpdateTime;

    public ManagerInstallation(long firstInstallTime, long lastUpdateTime) {
        super();
        this.firstInstallTime = firstInstallTime;
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override // java.lang.Object
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ManagerInstallation)) {
            return false;
        }
        ManagerInstallation other = (ManagerInstallation) object;
        if (this.firstInstallTime != other.firstInstallTime) {
            return false;
        }
        if (this.lastUpdateTime != other.lastUpdateTime) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Computes Long.hashCode(first) * 31 + Long.hashCode(last). For example, first=1 and
        // last=2 give 31 + 2 = 33.
        int firstInstallHash = Long.hashCode(this.firstInstallTime) * 31;
        return Long.hashCode(this.lastUpdateTime) + firstInstallHash;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "ManagerInstallation(firstInstallTime=" + this.firstInstallTime + ", lastUpdateTime=" + this.lastUpdateTime + ")";
    }
}
