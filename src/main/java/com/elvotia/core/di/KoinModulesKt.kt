/*
 * Declares the Koin modules for a session-scoped Android app and a call that ends the session.
 * Modules are grouped by dotted path, so "session.user", "session.mapLayer" and
 * "session.user.submissions" sit beneath "session". Singles live until their path is released,
 * factories give a new instance on each request, and viewModel definitions follow the Android
 * ViewModel lifecycle. Several definitions are given a holder or factory object built with the
 * module context instead of being built by reflection.
 */
@file:JvmName("KoinModulesKt")

package com.elvotia.core.di

import kotlin.jvm.JvmField

import com.elvotia.core.api.exception.ErrorDispatcher
import com.elvotia.core.data.dao.MapLayerItemDao
import com.elvotia.core.data.dao.UserDao
import com.elvotia.core.data.dao.WorkflowLocalSource
import com.elvotia.core.data.dao.database.SessionRoomDatabase
import com.elvotia.core.data.file.FileStorage
import com.elvotia.core.data.localuser.LocalUserRepository
import com.elvotia.core.data.model.MapLayerItem
import com.elvotia.core.data.preferences.EventStorage
import com.elvotia.core.data.repositories.DocumentRepository
import com.elvotia.core.data.repositories.MapLayerRepository
import com.elvotia.core.data.repositories.SettingsRepository
import com.elvotia.core.data.repositories.StructureRepository
import com.elvotia.core.data.repositories.UserRepository
import com.elvotia.core.data.services.MapLayerServicesProxy
import com.elvotia.core.edition.conditions.AccessRightsUpdater
import com.elvotia.core.edition.conditions.TriggerConditionsUpdater
import com.elvotia.core.edition.document.DocumentWorkflowViewModel
import com.elvotia.core.edition.fields.complex.user.UserViewModel
import com.elvotia.core.submissions.MyDocumentsViewModel
import com.elvotia.core.submissions.maplayer.MapLayerViewModel

import org.koin.android.viewmodel.experimental.builder.viewModel
import org.koin.android.viewmodel.ext.koin.viewModel
import org.koin.dsl.module.module
import org.koin.experimental.builder.factory
import org.koin.experimental.builder.single
import org.koin.java.standalone.KoinJavaComponent

// Definitions are built by reflection on the first public constructor of each type, or by the holder/factory
// classes of this package where a constructor argument is not itself a definition
@JvmField
val basicModule = module {
    // API
    single<ErrorDispatcher>()
}

// Session scope
@JvmField
val sessionModule = module("session") {
    // Data
    single<SettingsRepository>()
    single(definition = SessionRoomDatabaseHolder(this))
    single(definition = EventStorageHolder(this))
}

/**
 * The path nests under "session", so these singles are dropped together with the session ones.
 */
@JvmField
val userModule = module("session.user") {
    // Data
    single(definition = UserRepositoryFactory(this))
    // User
    single(definition = LocalUserRepositoryFactory)
    // The factory result is nullable, and the !! turns a null into a NullPointerException when
    // UserDao is resolved instead of registering a null instance.
    single<UserDao> { UserDaoFactory(this@module)(this)!! }
    // ViewModel
    viewModel<UserViewModel>()
}

@JvmField
val mapLayerModule = module("session.mapLayer") {
    // ViewModel
    viewModel<MapLayerViewModel>()
    // Data
    single(definition = MapLayerRepositoryHolder(this))
    single(definition = MapLayerItemDaoHolder(this))
    single<FileStorage<MapLayerItem>>(definition = FileStorageHolder(this))
    // Services Proxy
    single<MapLayerServicesProxy>(definition = MapLayerServicesProxyHolder)
}

@JvmField
val submissionsModule = module("session.user.submissions") {
    // ViewModel
    viewModel(definition = MyDocumentsViewModelHolder(this))
    viewModel<DocumentWorkflowViewModel>()
    // Data
    single(definition = DocumentRepositoryHolder)
    single(definition = StructureRepositoryHolder)
    // Declared as factories, so each injection gets a fresh updater rather than one shared
    // instance.
    factory<AccessRightsUpdater>()
    factory<TriggerConditionsUpdater>()
    single(definition = WorkflowLocalSourceFactory(this))
}

// Shortcut
fun releaseSessionDependencies() {
    // Releasing "session" also clears the instances of every module whose path starts with
    // "session.", so the next lookup builds them again.
    KoinJavaComponent.release("session")
}
