/*
 * Creates a UserRepository around the UserDao resolved from Koin.
 */
package com.elvotia.core.di

import com.elvotia.core.data.dao.UserDao
import com.elvotia.core.data.repositories.UserRepository
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

internal class UserRepositoryFactory(private val moduleDefinition: ModuleDefinition) :
  Function1<ParameterList, UserRepository> {
  /**
   * Each call resolves the UserDao again and wraps it in a fresh repository, while the parameters
   * go unused.
   */
  override fun invoke(it: ParameterList): UserRepository = UserRepository(moduleDefinition.get<UserDao>())
}
