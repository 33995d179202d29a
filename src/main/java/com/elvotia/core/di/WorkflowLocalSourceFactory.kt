/*
 * Assembles a WorkflowLocalSource from the four workflow DAOs of the SessionRoomDatabase
 * registered in Koin.
 */
package com.elvotia.core.di

import com.elvotia.core.data.dao.WorkflowLocalSource
import com.elvotia.core.data.dao.database.SessionRoomDatabase
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

internal class WorkflowLocalSourceFactory(private val moduleDefinition: ModuleDefinition) :
	Function1<ParameterList, WorkflowLocalSource> {
	/**
	 * The database is looked up once per DAO, so each call makes four lookups, and the arguments
	 * go in the order workflow, properties, state and transition DAO.
	 */
	override fun invoke(it: ParameterList): WorkflowLocalSource = WorkflowLocalSource(moduleDefinition.get<SessionRoomDatabase>().workflowDao, moduleDefinition.get<SessionRoomDatabase>().workflowPropertiesDao, moduleDefinition.get<SessionRoomDatabase>().workflowStateDao, moduleDefinition.get<SessionRoomDatabase>().workflowTransitionDao)
}
