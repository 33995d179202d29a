/*
 * Wraps the four workflow DAOs: reads go through the workflow DAO, and writes split each workflow
 * into properties, states and transitions.
 */
package com.elvotia.core.data.dao

import com.elvotia.core.data.model.Workflow

class WorkflowLocalSource(
    private val workflowDao: WorkflowDao,
    private val workflowPropertiesDao: WorkflowPropertiesDao,
    private val workflowStateDao: WorkflowStateDao,
    private val workflowTransitionDao: WorkflowTransitionDao
) {


    fun getWorkflow(id: String) = workflowDao.loadWorkflow(id)

    /**
     * Writes each workflow's properties first, then its states, then its transitions; the REPLACE
     * inserts overwrite rows by primary key, and an empty list writes nothing.
     */
    fun insertAll(listWorkflow: List<Workflow>) {
        for (workflow in listWorkflow) {
            workflowPropertiesDao.insertOrUpdate(workflow.workflowProperties)
            for (state in workflow.states) {
                workflowStateDao.insertOrUpdate(state)
            }
            for (transition in workflow.transitions) {
                workflowTransitionDao.insertOrUpdate(transition)
            }
        }
    }
}
