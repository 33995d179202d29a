/*
 * Wraps the user DAO. Reads run on the caller's thread, and getUsers returns LiveData ordered by
 * last name. save converts remote users and writes them on a single-thread executor by default.
 */
package com.elvotia.core.data.repositories

import android.arch.lifecycle.LiveData
import com.elvotia.air.api.models.DAAUser
import com.elvotia.core.data.dao.UserDao
import com.elvotia.core.data.model.User
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class UserRepository(private val userDao: UserDao,
                     private val executor : Executor = Executors.newFixedThreadPool(1)) {
    fun getUsers(): LiveData<List<User>> = userDao.getAllOrderedByLastName()

    fun getFromIds(ids: String): List<User> {
        return userDao.getFromIds(ids)
    }

    fun getFromId(id: Long): User? {
        return userDao.getFromId(id)
    }

    fun save(users: List<DAAUser>) {
        // Writes are queued and run after save returns, so a read made right after may not see
        // them yet. Each user is inserted or updated on its own.
        executor.execute {
            users.forEach { userDao.insertOrUpdate(User(it)) }
        }
    }

}
