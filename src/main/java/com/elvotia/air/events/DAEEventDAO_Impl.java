/*
 * Inserts DAEEvent rows into `events`: the adapter binds an event's four getters to the INSERT
 * placeholders, and insert runs that statement inside a transaction.
 */
package com.elvotia.air.events;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;

public class DAEEventDAO_Impl implements DAEEventDAO {
    private final RoomDatabase database;
    private final EntityInsertionAdapter insertionAdapter;

    public DAEEventDAO_Impl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        this.insertionAdapter = new EntityInsertionAdapter<DAEEvent>(roomDatabase) {
            @Override // android.arch.persistence.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, DAEEvent dAEEvent) {
                // nullif(?, 0) in the query turns id 0 into NULL, so SQLite assigns the next
                // AUTOINCREMENT id; a nonzero id such as 7 is stored as given.
                supportSQLiteStatement.bindLong(1, dAEEvent.getId());
                // A null type or value is bound as NULL, which the NOT NULL columns reject, so the
                // insert throws.
                if (dAEEvent.getType() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, dAEEvent.getType());
                }
                if (dAEEvent.getValue() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, dAEEvent.getValue());
                }
                supportSQLiteStatement.bindLong(4, dAEEvent.getCreatedAt());
            }

            @Override // android.arch.persistence.room.SharedSQLiteStatement
            public String createQuery() {
                // OR ABORT: a conflict such as a duplicate id aborts the statement and throws.
                return "INSERT OR ABORT INTO `events`(`id`,`type`,`value`,`createdAt`) VALUES (nullif(?, 0),?,?,?)";
            }
        };
    }

    @Override // com.elvotia.air.events.DAEEventDAO
    public void insert(DAEEvent dAEEvent) {
        // setTransactionSuccessful is reached only when insert returns, so on an exception
        // endTransaction rolls back.
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(dAEEvent);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
