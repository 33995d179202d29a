/*
 * Creates a UserViewModel with no dependencies and ignores Koin parameters.
 */
package com.elvotia.core.di

import com.elvotia.core.edition.fields.complex.user.UserViewModel
import org.koin.core.parameter.ParameterList

internal object UserViewModelFactory : (ParameterList) -> UserViewModel {
  /**
   * A new instance comes back on every invocation.
   */
  override fun invoke(it: ParameterList): UserViewModel = UserViewModel()
}
