/*
 * Holds the picker's selection as positions in the group-filtered user list and exposes the
 * repository's user LiveData.
 */
package com.elvotia.core.edition.fields.complex.user

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import com.elvotia.core.data.model.User
import com.elvotia.core.data.repositories.UserRepository
import org.koin.java.standalone.KoinJavaComponent

class UserViewModel : ViewModel() {

    private val userRepository: Lazy<UserRepository> = KoinJavaComponent.inject(UserRepository::class.java)
    var selectedUsersPositions = mutableSetOf<Int>()

    fun getUsers(): LiveData<List<User>> = userRepository.value.getUsers()

    fun selectAt(position: Int, isMultiple: Boolean) {
        if (isMultiple) {
            if (selectedUsersPositions.contains(position))
                selectedUsersPositions.remove(position)
            else
                selectedUsersPositions.add(position)
        } else {
            // Single mode replaces the whole set, so picking 5 after 3 leaves only 5.
            selectedUsersPositions = mutableSetOf(position)
        }
    }
}
