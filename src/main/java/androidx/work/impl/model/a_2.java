/*
 * Registers for change notices on the given tables through the base observer and forwards every
 * notice to the stored owner's invalidate().
 */
package androidx.work.impl.model;

import android.arch.persistence.room.InvalidationTracker;
import android.support.annotation.NonNull;

import java.util.Set;

// Invalidates the owning query result whenever the observed tables change.
class a_2 extends InvalidationTracker.Observer {
    final WorkSpecDao_Impl.a b;

    a_2(WorkSpecDao_Impl.a owner, String tableName, String... otherTableNames) {
        super(tableName, otherTableNames);
        this.b = owner;
    }

    @Override // android.arch.persistence.room.InvalidationTracker.Observer
    public void onInvalidated(@NonNull Set<String> set) {
        // The set of changed tables is ignored, so a change to any watched table triggers it.
        this.b.invalidate();
    }
}
