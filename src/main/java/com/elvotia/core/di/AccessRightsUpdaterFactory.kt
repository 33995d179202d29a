/*
 * Builds an AccessRightsUpdater for Koin from the UserRepository and LocalUserRepository already
 * registered in the same module definition.
 */
package com.elvotia.core.di

import com.elvotia.core.data.localuser.LocalUserRepository
import com.elvotia.core.data.repositories.UserRepository
import com.elvotia.core.edition.conditions.AccessRightsUpdater
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

internal class AccessRightsUpdaterFactory(private val moduleDefinition: ModuleDefinition) :
  Function1<ParameterList, AccessRightsUpdater> {
  /**
   * Both dependencies are looked up on every call rather than at construction, and the parameter
   * list is never read.
   */
  override fun invoke(it: ParameterList): AccessRightsUpdater = AccessRightsUpdater(moduleDefinition.get<UserRepository>(), moduleDefinition.get<LocalUserRepository>())
}
