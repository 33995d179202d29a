/*
 * Lists the documents linked to one master document through one structure field, grouped under
 * support headers, and lets the user create, search for, copy, open and detach them. refresh reads
 * the document relations from the DAOs and sorts them by support level. It then builds a
 * DocumentItemAdapter and a PositioningSupportAdapter over it, and replaces the RecyclerView's
 * adapter on every call. Creation and search start activities with request code 4729, copies with
 * 6741. onActivityResult records returned ids in createdItemIds, then tells the host through
 * OnRelationListener or refreshes. The host activity must implement OnRelationListener, and
 * methods that read relations need onCreateView to have run first.
 */
package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.dao.SupportDAO;
import com.elvotia.core.data.model.AbstractModel;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureFieldRelations;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.data.model.Support;
import com.elvotia.core.edition.SubmissionSelectionActivity;
import com.elvotia.core.edition.document.DocumentActivity;
import com.elvotia.core.edition.document.DocumentItemAdapter;
import com.elvotia.core.edition.structure.SelectSubStructureActivity;
import com.elvotia.core.submissions.SubmissionItemViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PositioningSupportListFragment extends Fragment implements DocumentItemAdapter.OnDocumentActionListener {

    private RecyclerView recyclerView;
    private PositioningSupportAdapter supportAdapter;
    private LinearLayoutManager layoutManager;
    private DocumentItemAdapter documentAdapter;

    /**
     * The master document whose linked documents are listed, read from the "doc_id" argument.
     */
    private Long documentId;

    private Long structureFieldId;

    private boolean readOnly;

    private OnRelationListener listener;

    /**
     * Ids of documents created or copied from this screen, handed out by getCreatedItems. They
     * survive view recreation because the instance is retained.
     */
    private ArrayList<Long> createdItemIds;

    /**
     * Structure relations attached to the field. create, search and the copy action take the multi
     * and create rights from the first entry only, so the list must not be empty.
     */
    private ArrayList<StructureRelation> relations;

    /**
     * The arguments go into a Bundle under the keys that onCreateView reads back.
     */
    public static PositioningSupportListFragment newInstance(long documentId, long structureFieldId, boolean readOnly) {
        PositioningSupportListFragment fragment = new PositioningSupportListFragment();

        Bundle args = new Bundle();
        args.putLong("doc_id", documentId);
        args.putLong("sf_id", structureFieldId);
        args.putBoolean("read_only", readOnly);
        fragment.setArguments(args);

        // A retained instance keeps this object alive across configuration changes, which is why
        // onCreateView allocates createdItemIds only when it is still null.
        fragment.setRetainInstance(true);

        return fragment;
    }

    /**
     * Refuses with an alert when the first relation is single and a document is already linked.
     * With exactly one candidate structure, it creates a document at that structure's highest
     * version, links it to the master, records its id and opens it for editing. With several, it
     * opens SelectSubStructureActivity to pick one. Any exception from the DAO calls becomes an
     * alert with its text.
     */
    public void create() {
        List<Structure> structures = StructureDAO.getInstance().findRelatedStructures("", structureFieldId);
        if (!relations.get(0).isMulti() && documentAdapter.getItemCount() != 0) {
            ((BaseActivity) getActivity()).alert(getString(R.string.relation_nb_limited));
        } else {
            if (structures.size() == 1) {
                StructureRelation detailRelation = null;
                try {
                    // Scans all relations, so the last one that targets this structure wins; if
                    // none does, nothing is created.
                    for (StructureRelation relation : relations) {
                        if (relation.getDetailStructureId() == structures.get(0).getId()) {
                            detailRelation = relation;
                        }
                    }
                    if (detailRelation != null) {
                        int version = StructureDAO.getInstance().getMaxVersion(detailRelation.getDetailStructureId());
                        //create
                        AbstractModel master = DocumentDAO.getInstance().createDocument(structures.get(0).getId(), version);
                        DocumentRelationDAO.getInstance().create(new DocumentRelation(documentId, master.getId(), detailRelation.getId()));
                        // The relation is read back after create to get its id, which
                        // DocumentActivity receives.
                        AbstractModel docRelation = DocumentRelationDAO.getInstance().findByMasterDetailAndStructureRelation(documentId, master.getId(), detailRelation.getId());

                        createdItemIds.add(master.getId());

                        Intent documentIntent = new Intent(getActivity(), DocumentActivity.class);
                        documentIntent.putExtra("doc_id", master.getId());
                        documentIntent.putExtra("IS_CREATE", true);
                        documentIntent.putExtra("DOCUMENT_RELATION_ID", docRelation.getId());

                        startActivityForResult(documentIntent, 4729);
                    }
                } catch (Exception e) {
                    ((BaseActivity) getActivity()).alert(e.toString());
                }
            } else {
                Intent localIntent = new Intent(getActivity(), SelectSubStructureActivity.class);
                localIntent.putExtra("structure_field_id", this.structureFieldId);
                localIntent.putExtra("master_id", this.documentId);
                localIntent.putExtra("GridMode", false);
                localIntent.putExtra("IS_CREATE", true);
                startActivityForResult(localIntent, 4729);
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so later additions appear in a list already handed
     * out.
     */
    public List<Long> getCreatedItems() {
        return createdItemIds;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4729:
                // Without an Intent nothing is recorded or refreshed for this request.
                if (data != null) {
                    // Ids come back as strings and are parsed to Long; a non-numeric entry throws
                    // NumberFormatException.
                    ArrayList<String> createdIds = data.getStringArrayListExtra("created_items");
                    if (createdIds != null) {
                        for (String id : createdIds) {
                            createdItemIds.add(Long.parseLong(id));
                        }
                    }
                    // The list is rebuilt before the host hears of the new relation.
                    refresh();
                    if (listener != null) {
                        listener.onNewRelation();
                    } else {
                        refresh();
                    }
                }
                break;
            // 6741 is the copy flow from onContextItemSelected, handled whatever the result data.
            case 6741:
                if (listener != null) {
                    listener.onNewRelation();
                } else {
                    refresh();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The host activity itself is the listener; a host that does not implement
            // OnRelationListener fails here on attach.
            listener = (OnRelationListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The document comes from the document adapter's current position, an index into the
        // documents without headers.
        Document document = documentAdapter.getItem(documentAdapter.getCurrentPosition());

        int itemId = item.getItemId();
        if (itemId == R.id.menu_delete_item) {
            listener.onDeleteDetachItem(document);
        } else if (itemId == R.id.menu_copy_item) {
            // Copying needs both the create right and multi on the first relation.
            if (relations.get(0).isCreate() && relations.get(0).isMulti()) {
                // The copy is created and recorded before a relation is looked up, so it stays in
                // createdItemIds even when no relation matches its structure.
                Document newDoc = DocumentDAO.getInstance().createFromDocument(document);
                createdItemIds.add(newDoc.getId());
                Long relationId = -1L;
                // The last matching relation wins, and -1 marks no match.
                for (StructureRelation relation : relations) {
                    if (relation.getDetailStructureId() == newDoc.getStructureId()) {
                        relationId = relation.getId();
                    }
                }
                if (relationId != -1) {
                    DocumentRelationDAO.getInstance().create(new DocumentRelation(documentId, newDoc.getId(), relationId));
                    AbstractModel rel = DocumentRelationDAO.getInstance().findByMasterDetailAndStructureRelation(documentId, newDoc.getId(), relationId);

                    Intent it = new Intent(getActivity(), DocumentActivity.class);
                    it.putExtra("doc_id", newDoc.getId());
                    it.putExtra("DOCUMENT_RELATION_ID", rel.getId());
                    it.putExtra("IS_CREATE", false);
                    // IS_CREATE is false for a copy, unlike in the create flow.
                    startActivityForResult(it, 6741);
                }

            } else {
                if (!relations.get(0).isMulti()) {
                    ((BaseActivity) getActivity()).alert(getString(R.string.relation_nb_limited));
                } else {
                    ((BaseActivity) getActivity()).alert(getString(R.string.need_create_right));
                }
            }
        }

        // Every menu item is reported as handled, including ones this method does not recognise.
        return true;

    }

    /**
     * Reached only when the fragment is editable, since onCreateView registers the context menu
     * only then.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.detail_documents_context_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments and relations are reloaded on every view creation, while createdItemIds
        // survives.
        this.structureFieldId = getArguments().getLong("sf_id");
        this.documentId = getArguments().getLong("doc_id");
        this.readOnly = getArguments().getBoolean("read_only");

        if (this.createdItemIds == null) {
            this.createdItemIds = new ArrayList<>();
        }

        this.relations = new ArrayList<StructureRelation>();

        // Each StructureFieldRelations row for this field points at one StructureRelation, loaded
        // by primary key.
        List<StructureFieldRelations> sr = StructureFieldRelationsDAO.getInstance().findAllByField(
                "structure_field_id", String.valueOf(structureFieldId), null);

        for (StructureFieldRelations s : sr) {
            this.relations.add(StructureRelationDAO.getInstance().findByPrimaryKey(s.getRelationId()));
        }

        View view = inflater.inflate(R.layout.fragment_detail_list, container, false);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.fragment_detail_list_recycler_view);
        this.recyclerView.setHasFixedSize(false);

        this.layoutManager = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(layoutManager);

        // A swipe left or right detaches a document; moves and long-press drags are disabled.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Header rows report no swipe directions, so only document rows can be swiped.
                return viewHolder instanceof PositioningSupportAdapter.SectionViewHolder? 0 :
                        super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                // Checked by the helper, so a read-only fragment never swipes.
                return !readOnly;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Only document holders carry a document; the host decides what detaching means.
                if (viewHolder instanceof SubmissionItemViewHolder) {
                    SubmissionItemViewHolder holder = (SubmissionItemViewHolder) viewHolder;
                    listener.onDeleteDetachItem(holder.getDoc());
                }
            }

        };
        new ItemTouchHelper(callback).attachToRecyclerView(this.recyclerView);

        if (!readOnly) {
            registerForContextMenu(recyclerView);
        }

        // Builds the adapters now that the RecyclerView exists, since refresh does nothing before
        // that.
        refresh();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, onActivityResult falls back to refresh instead of calling the host.
        listener = null;
    }

    @Override
    public void onDocumentClick(@NotNull Document document) {
        // Editing is handed to CustomActions with the document's id.
        CustomActions.EDIT_ITEM.perform(getActivity(), 10, document.getId());
    }

    public void onRemoveItem(Document doc) {
        supportAdapter.removeItem(doc);
    }

    /**
     * Rebuilds everything from the database on each call and replaces both adapters.
     */
    public void refresh() {
        if (recyclerView != null) {
            ArrayList<Document> documents = new ArrayList<>();
            ArrayList<PositioningSupportAdapter.Section> sections = new ArrayList<>();
            List<DocumentRelation> docRelations = DocumentRelationDAO.getInstance()
                    .findByMasterAndStructureField(documentId, structureFieldId);
            // The adapter orders the headers by support level, so the documents follow the same
            // order (unplaced first), or a header lands among another support's documents.
            Collections.sort(docRelations, (left, right) -> Integer.compare(levelOf(left), levelOf(right)));
            ArrayList<Long> supportIds = new ArrayList<>();
            // i counts only relations whose document exists, so section indexes are indexes into
            // the listed documents.
            int i = 0;
            for (DocumentRelation rel : docRelations) {
                Document document = DocumentDAO.getInstance().findByPrimaryKey(rel.getDetailDocumentId());
                if (document == null) {
                    continue;
                }
                if (document != null) {
                    document.setSupportId(rel.getSupportId());
                    document.setSupportIndex(rel.getSupportIndex());
                    documents.add(document);
                }
                // Creates one header for each distinct support id, at the index of the first
                // document that carries it, and one shared header with a null support for all
                // unplaced documents. Example: supports null, A, A, B on documents 0 to 3 give
                // headers at indexes 0, 1 and 3.
                if (rel.getSupportId() != null && !supportIds.contains(rel.getSupportId())) {
                    sections.add(new PositioningSupportAdapter.Section(i, SupportDAO.getInstance().findByPrimaryKey(rel.getSupportId())));
                    supportIds.add(rel.getSupportId());
                } else if (!supportIds.contains(null) && rel.getSupportId() == null) {
                    sections.add(new PositioningSupportAdapter.Section(i, null));
                    supportIds.add(null);
                }
                i++;
            }

            Pair<ArrayList<Document>, ArrayList<PositioningSupportAdapter.Section>> adapterData = Pair.create(documents, sections);

            // The new document adapter gets this fragment as its action listener. The wrapping
            // adapter registers its observer on it before setSections lays out the headers.
            documentAdapter = new DocumentItemAdapter(adapterData.first, R.layout.submission_item_list_view, this);

            this.supportAdapter = new PositioningSupportAdapter(getActivity(), documentAdapter);
            this.supportAdapter.setSections(adapterData.second);
            this.recyclerView.setAdapter(supportAdapter);
        }
    }

    /**
     * Unplaced relations and supports not found get Integer.MIN_VALUE, so they sort before any
     * level. Integer.compare avoids the overflow a subtraction from MIN_VALUE would cause. Each
     * comparison looks up both supports.
     */
    private static int levelOf(DocumentRelation relation) {
        Support support = relation.getSupportId() == null ? null : SupportDAO.getInstance().findByPrimaryKey(relation.getSupportId());
        return support == null ? Integer.MIN_VALUE : support.getLevel();
    }

    /**
     * Search results come back under request 4729 and go through the same created_items handling
     * as creation.
     */
    public void search() {
        Intent intent = new Intent(this.getActivity(), SubmissionSelectionActivity.class);
        intent.putExtra("sf_id", this.structureFieldId);
        intent.putExtra("doc_id", this.documentId);
        intent.putExtra("is_multiple", this.relations.get(0).isMulti());
        startActivityForResult(intent, 4729);
    }

    public void selectSubmission() {
        int curr = documentAdapter.getCurrentPosition();
        layoutManager.scrollToPosition(curr);
    }

    /**
     * Selects the matching document and scrolls to its adapter row; selectItem gives -1 when
     * nothing matches.
     */
    public void selectSubmission(Long detailDocumentId, int supportIndex, long supportId) {
        int selected = supportAdapter.selectItem(detailDocumentId, supportIndex, supportId);
        layoutManager.scrollToPosition(selected);
    }

    /**
     * Implemented by the host activity. onNewRelation follows a create, copy or search result, and
     * onDeleteDetachItem comes from the context menu and from swipes.
     */
    public interface OnRelationListener {
        void onNewRelation();
        void onDeleteDetachItem(Document doc);
    }

}
