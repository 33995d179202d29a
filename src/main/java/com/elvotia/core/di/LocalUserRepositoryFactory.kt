/*
 * Supplies a LocalUserRepository backed by the Settings instance, ignoring any Koin parameters.
 */
package com.elvotia.core.di

import com.elvotia.core.data.localuser.LocalUserRepository
import com.elvotia.core.settings.Settings
import org.koin.core.parameter.ParameterList

internal object LocalUserRepositoryFactory : (ParameterList) -> LocalUserRepository {
  /**
   * A new repository is built on every invocation.
   */
  override fun invoke(it: ParameterList): LocalUserRepository = LocalUserRepository(Settings.getInstance())
}
