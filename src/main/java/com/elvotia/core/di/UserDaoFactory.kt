/*
 * Exposes the UserDao held by the SessionRoomDatabase registered in Koin, so consumers get it
 * without touching the database.
 */
package com.elvotia.core.di

import com.elvotia.core.data.dao.UserDao
import com.elvotia.core.data.dao.database.SessionRoomDatabase
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

internal class UserDaoFactory(private val moduleDefinition: ModuleDefinition) :
  Function1<ParameterList, UserDao?> {
  /**
   * The result is nullable and passes through whatever userDao yields.
   */
  override fun invoke(it: ParameterList): UserDao? = moduleDefinition.get<SessionRoomDatabase>().userDao
}
