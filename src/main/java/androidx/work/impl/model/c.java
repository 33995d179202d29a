/*
 * Passes the table names to the base observer and, on every change notice, calls invalidate() on
 * the owner it was built with.
 */
package androidx.work.impl.model;

import android.arch.persistence.room.InvalidationTracker;
import android.support.annotation.NonNull;

import java.util.Set;

// Invalidates the owning query result whenever the observed tables change.
class c extends InvalidationTracker.Observer {
    final WorkSpecDao_Impl.c b;

    c(WorkSpecDao_Impl.c owner, String tableName, String... otherTableNames) {
        super(tableName, otherTableNames);
        this.b = owner;
    }

    @Override // android.arch.persistence.room.InvalidationTracker.Observer
    public void onInvalidated(@NonNull Set<String> set) {
        // The changed-table set goes unused, so one write to any watched table is enough to
        // invalidate.
        this.b.invalidate();
    }
}
