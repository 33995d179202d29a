package com.elvotia.core.sync;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.TaskDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

/** Job 10: the initial full sync fills the database. */
@RunWith(RobolectricTestRunner.class)
public class SyncViewModelTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void initialSyncFillsDatabase() {
        assertFalse(StructureDAO.getInstance().findAllStructures().isEmpty());
        assertFalse(ListItemDAO.getInstance().findAllRoot().isEmpty());
        assertFalse(TaskDAO.getInstance().getAllTasks().isEmpty());
        assertFalse(DocumentDAO.getInstance().findAll().isEmpty());
    }
}
