/*
 * Builds a TriggerConditionsUpdater for Koin from the UserRepository and LocalUserRepository
 * registered in the same module, so both must be resolvable there.
 */
package com.elvotia.core.di

import com.elvotia.core.data.localuser.LocalUserRepository
import com.elvotia.core.data.repositories.UserRepository
import com.elvotia.core.edition.conditions.TriggerConditionsUpdater
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

internal class TriggerConditionsUpdaterFactory(private val moduleDefinition: ModuleDefinition) :
  Function1<ParameterList, TriggerConditionsUpdater> {
  /**
   * The parameter list is unused, and the user repository is passed first, then the local user
   * repository.
   */
  override fun invoke(it: ParameterList): TriggerConditionsUpdater = TriggerConditionsUpdater(moduleDefinition.get<UserRepository>(), moduleDefinition.get<LocalUserRepository>())
}
