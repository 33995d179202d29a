/*
 * Room DAO for users: inherits the shared writes and adds reads that skip inactive rows and sort
 * by last name.
 */
package com.elvotia.core.data.dao

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Query
import com.elvotia.core.data.dao.database.RoomBaseDao
import com.elvotia.core.data.model.User

@Dao
interface UserDao : RoomBaseDao<User> {

    @Query("SELECT * FROM users ORDER BY email")
    fun loadAll(): List<User>

    /**
     * Matches ids in a comma list; for "3, 14" the spaces go, giving ",3,14,", which a row with id
     * 14 matches through '%,14,%'.
     */
    @Query("SELECT * FROM users WHERE ',' || REPLACE(:ids, ' ', '') || ',' LIKE '%,' || id || ',%' AND active = 1 ORDER BY lastName COLLATE NOCASE")
    fun getFromIds(ids: String): List<User>

    /**
     * Returns null when no active user has this id.
     */
    @Query("SELECT * FROM users WHERE id = :id AND active = 1 ORDER BY lastName COLLATE NOCASE")
    fun getFromId(id: Long): User?

    @Query("SELECT * FROM users WHERE active = 1 ORDER BY lastName COLLATE NOCASE")
    fun getAllOrderedByLastName(): LiveData<List<User>>
}
