package com.elvotia.core.api.servicetask;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elvotia.core.common.BackgroundUploaderServiceTest.onServer;
import static com.elvotia.core.common.BackgroundUploaderServiceTest.runStartedUploader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 33's conflict path: the upload task does not send a master whose linked document is to check. */
@RunWith(RobolectricTestRunner.class)
public class UploadDocumentTaskTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** A master whose linked document must be checked is not sent: it lands in the documents to check. */
    @Test
    public void linkedDocumentToCheckStopsUploadAndFlagsMaster() throws Exception {
        Document master = DocumentDAO.getInstance().createDocument(10L, 3);
        Document detail = DocumentDAO.getInstance().createDocument(11L, 1);
        detail.setStatus(Document.DocumentStatusEnum.MIGRATED);
        DocumentDAO.getInstance().update(detail);
        Long fieldId = StructureFieldDAO.getInstance().findByStructureIdVersionAndName(10L, 3, "equipment").getId();
        Long relationId = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", String.valueOf(fieldId), null).get(0).getRelationId();
        DocumentRelationDAO.getInstance().create(new DocumentRelation(master.getId(), detail.getId(), relationId));
        master.setStatus(Document.DocumentStatusEnum.UPLOADING);
        DocumentDAO.getInstance().update(master);

        BaseApplication.getInstance().uploadDocuments();
        runStartedUploader();

        assertEquals(Document.DocumentStatusEnum.MIGRATED, DocumentDAO.getInstance().findByPrimaryKey(master.getId()).getStatus());
        assertNull(onServer(app, master.getUuid()));
    }
}
