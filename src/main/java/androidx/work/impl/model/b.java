/*
 * Hands the watched table names to the base observer and relays each change notice to the stored
 * owner by calling its invalidate().
 */
package androidx.work.impl.model;

import android.arch.persistence.room.InvalidationTracker;
import android.support.annotation.NonNull;

import java.util.Set;

// Invalidates the owning query result whenever the observed tables change.
class b extends InvalidationTracker.Observer {
    final WorkSpecDao_Impl.b b;

    b(WorkSpecDao_Impl.b owner, String tableName, String... otherTableNames) {
        super(tableName, otherTableNames);
        this.b = owner;
    }

    @Override // android.arch.persistence.room.InvalidationTracker.Observer
    public void onInvalidated(@NonNull Set<String> set) {
        // No filtering by table name happens here; any notice for a watched table invalidates the
        // owner.
        this.b.invalidate();
    }
}
