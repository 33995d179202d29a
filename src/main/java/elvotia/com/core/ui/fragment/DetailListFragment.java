/*
 * Lists the detail documents linked to one master document through one structure field, in a
 * RecyclerView. onCreate reads the arguments and loads the structure relations allowed for that
 * field. onCreateView builds the list, swipe handling and context menu, then calls refreshList,
 * which shows a plain DocumentAdapter or, for support lists, wraps it in a SupportSectionAdapter
 * with sections. create, search and copyDocument start other activities for a result, and
 * onActivityResult records created ids and asks the host to reload or refreshes the list itself.
 * The host activity must implement OnRelationListener, which receives delete or detach requests
 * and new-relation notices.
 */
package elvotia.com.core.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldRelationsDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.dao.SupportDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureFieldRelations;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.ui.BaseActivity;
import elvotia.com.core.ui.DocumentActivity;
import elvotia.com.core.ui.SelectSubStructureActivity;
import elvotia.com.core.ui.SubmissionSelectionActivity;
import elvotia.com.core.ui.adapters.DocumentAdapter;
import elvotia.com.core.ui.adapters.SpacesItemDecoration;
import elvotia.com.core.ui.adapters.SupportSectionAdapter;
import elvotia.com.core.ui.wrapper.DocumentItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link DetailListFragment.OnRelationListener}
 * interface.
 */
public class DetailListFragment extends Fragment {

    public final static String TAG = "DetailListFragment";
    /**
     * Request codes for startActivityForResult. SEARCH_REQUEST is used for search and for both
     * creation paths, so onActivityResult handles all of them the same way by reading
     * "created_items".
     */
    private final static int SEARCH_REQUEST = 4729;
    private final static int EDIT_REQUEST = 6741;

    // Id du champ structure correspondant à la relation
    private Long structureFieldId;
    /**
     * Id of the master document whose details are listed, read from the "doc_id" argument.
     */
    private Long masterId;
    // Est ce que la liste n'est pas modifiable
    private boolean readOnly;
    // isSupport
    private boolean isSupport;
    /**
     * Adapter over the detail documents. In support mode it is wrapped by supportAdapter but is
     * still used for getItem and selectItem.
     */
    private DocumentAdapter documentAdapter;
    // support adapter
    private SupportSectionAdapter supportAdapter;
    /**
     * When true, onCreateView does not start a creation on an empty list.
     */
    private boolean fromSelectOrigin;

    // Liste des relations possible de la sous-fiche vers la fiche master
    private ArrayList<StructureRelation> relations;

    /**
     * Host activity, cast in onAttach and set to null in onDetach, which is why onActivityResult
     * checks it before use.
     */
    private OnRelationListener listener;

    /**
     * Ids of detail documents created from this fragment, whether by create, by copyDocument or as
     * reported back in "created_items". Ids are only ever added, and getCreatedItems exposes the
     * list.
     */
    private ArrayList<Long> createdItemIds;

    private RecyclerView recyclerView;
    /**
     * Kept as a field so that selectSubmission can scroll to the selected position.
     */
    private LinearLayoutManager layoutManager;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DetailListFragment() {
    }

    /**
     * The values go into the argument Bundle rather than fields, so they survive when the
     * framework recreates the fragment through the empty constructor; onCreate reads them back.
     */
    public static DetailListFragment newInstance(long masterId, long sfId, boolean readOnly, boolean isSupport,
            boolean fromSelectOrigin) {
        DetailListFragment fragment = new DetailListFragment();
        Bundle args = new Bundle();
        args.putLong("sf_id", sfId);
        args.putLong("doc_id", masterId);
        args.putBoolean("read_only", readOnly);
        args.putBoolean("isSupport", isSupport);
        args.putBoolean("FROM_SELECT_ORIGIN", fromSelectOrigin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // relations and createdItemIds are only allocated here, so the fragment depends on
        // arguments set by newInstance.
        if (getArguments() != null) {
            structureFieldId = getArguments().getLong("sf_id");
            masterId = getArguments().getLong("doc_id");
            readOnly = getArguments().getBoolean("read_only");
            isSupport = getArguments().getBoolean("isSupport");
            fromSelectOrigin = getArguments().getBoolean("FROM_SELECT_ORIGIN");
            createdItemIds = new ArrayList<>();
            relations = new ArrayList<>();
            // find relation
            List<StructureFieldRelations> _list = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", String.valueOf(structureFieldId), null);
            // Each StructureFieldRelations row for the field maps to one StructureRelation looked
            // up by its key. Elsewhere relations.get(0) alone decides the isMulti and isCreate
            // checks.
            for (StructureFieldRelations r : _list)
                relations.add(StructureRelationDAO.getInstance().findByPrimaryKey(r.getRelationId()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Swiping left or right is allowed and dragging is not, since onMove returns false and
        // long-press drag is off.
        ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (viewHolder instanceof DocumentItemViewHolder) {
                    // The swiped document is handed to the host; the fragment does not remove the
                    // row itself, and the host can call onRemoveItem to do so.
                    listener.onDeleteDetachItem((((DocumentItemViewHolder) viewHolder).getDoc()));
                }

            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                // A read-only list turns swiping off for every row.
                return !readOnly;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Section header rows of a support list report no swipe directions, so only
                // document rows can be swiped.
                if (viewHolder instanceof SupportSectionAdapter.SectionViewHolder) {
                    return 0;
                } else {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }
            }
        };

        ItemTouchHelper helper = new ItemTouchHelper(touchCallback);
        helper.attachToRecyclerView(recyclerView);

        final SpacesItemDecoration decoration = new SpacesItemDecoration(getActivity());
        recyclerView.addItemDecoration(decoration);

        // The delete and copy context menu is offered only when the list is editable.
        if (!readOnly)
            registerForContextMenu(recyclerView);

        // This call comes after recyclerView is assigned, because refreshList does nothing while
        // recyclerView is null.
        refreshList();

        // An editable, non-support list that is empty and was not opened from select-origin starts
        // create() at once, so the user lands straight in a new detail.
        if ((documentAdapter != null) && (isSupport == false) && documentAdapter.getItemCount() == 0 &&
                (readOnly == false) && (fromSelectOrigin == false)) {
            create();
        }

        return view;
    }

    /**
     * Opens SubmissionSelectionActivity to pick existing documents; whether several may be picked
     * comes from the first relation.
     */
    public void search() {
        Intent _intent = new Intent(getActivity(), SubmissionSelectionActivity.class);
        _intent.putExtra("sf_id", structureFieldId);
        _intent.putExtra("master_id", masterId);
        _intent.putExtra("is_multiple", relations.get(0).isMulti());

        startActivityForResult(_intent, SEARCH_REQUEST);
    }

    /**
     * There are three cases. A single-valued relation that already has an item only shows an
     * alert. Exactly one candidate structure creates, links and opens a new document directly. Any
     * other count lets SelectSubStructureActivity choose the sub-structure.
     */
    public void create() {
        StructureRelation currentRelation = null;
        List<Structure> structures = StructureDAO.getInstance().findRelatedStructures("", structureFieldId);

        if (!relations.get(0).isMulti() && documentAdapter.getItemCount() != 0) {
            ((BaseActivity) getActivity()).alert(getString(R.string.relation_nb_limited));
        } else if (structures.size() == 1) {
            Intent _intent;

            try {
                // Keeps the relation whose detail structure is the single candidate; if several
                // match, the last one wins, and if none match nothing is created.
                for (StructureRelation tmp : relations)
                    if (tmp.getDetailStructureId().equals(structures.get(0).getId()))
                        currentRelation = tmp;
                // utilise la dernière version dans tous les cas
                if (currentRelation != null) {
                    // The new document always uses the highest version of the detail structure.
                    int maxversion = StructureDAO.getInstance().getMaxVersion(currentRelation.getDetailStructureId());
                    Document newD = DocumentDAO.getInstance().createDocument(structures.get(0).getId(),
                                maxversion, null);
                    DocumentRelationDAO.getInstance().create(new DocumentRelation(masterId, newD.getId(), currentRelation.getId()));
                    // The relation is read back after creation to get the id that is passed as
                    // REL_ID.
                    DocumentRelation dr = DocumentRelationDAO.getInstance().findByDetailIdRelId(masterId, newD.getId(), currentRelation.getId());
                    // The id is recorded before the editor opens, so it stays in createdItemIds
                    // whatever the editor returns.
                    createdItemIds.add(newD.getId());
                    _intent = new Intent(getActivity(), DocumentActivity.class);
                    _intent.putExtra("doc_id", newD.getId());
                    _intent.putExtra("IS_CREATE", true);
                    _intent.putExtra("REL_ID", dr.getId());
                    // The result returns under SEARCH_REQUEST and is handled like a search result.
                    startActivityForResult(_intent, SEARCH_REQUEST);
                }
            } catch (Exception ex) {
                ((BaseActivity) getActivity()).alert(ex.toString());
            }
        } else {
            Intent _intent = new Intent(getActivity(), SelectSubStructureActivity.class);
            _intent.putExtra("structure_field_id", structureFieldId);
            _intent.putExtra("master_id", masterId);
            _intent.putExtra("GridMode", false);
            _intent.putExtra("IS_CREATE", true);
            startActivityForResult(_intent, SEARCH_REQUEST);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement OnRelationListener, attaching fails at once with a
            // ClassCastException instead of failing later on a callback.
            listener = (OnRelationListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Each call builds a new adapter from the DAO instead of updating the current one. In support
     * mode, the documents and the sections come from the same ordered relation query.
     */
    public void refreshList() {
        Log.d(TAG, "refresh list");

        if (recyclerView != null) {
            if (isSupport) {
                documentAdapter = new DocumentAdapter(loadSupportDocuments(), getActivity(), false);
                supportAdapter = new SupportSectionAdapter(getActivity(), R.layout.support_spinner_item, documentAdapter);
                supportAdapter.setSections(buildSections());
                recyclerView.setAdapter(supportAdapter);
            } else {
                // adapter
                documentAdapter = new DocumentAdapter(loadDetails(), getActivity(), false);
                recyclerView.setAdapter(documentAdapter);
            }
        }
    }

    private List<Document> loadDetails() {
        return DocumentDAO.getInstance().findDetails(masterId, structureFieldId);
    }

    private List<Document> loadSupportDocuments() {

        // The relations are ordered by support, so documents of the same support are contiguous,
        // which buildSections relies on to place headers.
        List<DocumentRelation> docRels = DocumentRelationDAO.getInstance().findDocumentMasterRelationsAndSfOrderedBySupport(masterId,
                structureFieldId);

        List<Document> documents = new ArrayList<>();
        for (DocumentRelation r : docRels) {
            // A relation whose detail document is not found is skipped, and no document is added
            // for it.
            Document d = DocumentDAO.getInstance().findByPrimaryKey(r.getDetailDocumentId());

            if (d != null) {
                // The support id and index are copied from the relation onto the document for use
                // by the section adapter.
                d.setSupportId(r.getSupportId());
                d.setSupportIndex(r.getSupportIndex());

                documents.add(d);
            }
        }

        return documents;
    }

    private List<SupportSectionAdapter.Section> buildSections() {

        List<SupportSectionAdapter.Section> sections = new ArrayList<>();
        List<DocumentRelation> docRels = DocumentRelationDAO.getInstance().findDocumentMasterRelationsAndSfOrderedBySupport(masterId,
                structureFieldId);

        // index counts relations, so each section starts at the first relation of its support. For
        // example, support ids null, 5, 5, 7 give sections at 0 (general), 1 (support 5) and 3
        // (support 7).
        int index = 0;

        List<Long> concernedList = new ArrayList<>();

        for (DocumentRelation r : docRels) {

            // null for supports --> general
            if (r.getSupportId() != null && !concernedList.contains(r.getSupportId())) {
                // The section carries the support object that is looked up by its id.
                sections.add(new SupportSectionAdapter.Section(index, SupportDAO.getInstance().findByPrimaryKey(r.getSupportId())));

                concernedList.add(r.getSupportId());
            }
            // add (null) : only one
            else if (!concernedList.contains(null) && r.getSupportId() == null){
                // All documents without a support share a single general section with a null
                // support; concernedList holding null prevents a second one.
                sections.add(new SupportSectionAdapter.Section(index, null));

                concernedList.add(null);
            }

            index ++;
        }

        return sections;
    }

    /**
     * Ajout d'une liste d'items nouvellement créés
     *
     * @param docIds Liste des ids de documents créés
     */
    private void addCreatedItems(ArrayList<String> docIds) {
        if (docIds != null) {
            for (String id : docIds) {
                // Ids arrive as strings, and a non-numeric entry makes Long.parseLong throw
                // NumberFormatException.
                createdItemIds.add(Long.parseLong(id));
            }
        }

        // The list is refreshed even when no ids were returned.
        refreshList();
    }

    public ArrayList<Long> getCreatedItems() {
        return createdItemIds;
    }

    public void onRemoveItem(Document doc) {
        // Removes the document from whichever adapter is attached to the list at the moment.
        if (isSupport) {
            supportAdapter.removeItem(doc);
        } else {
            documentAdapter.remove(doc);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.detail_documents_context_menu, menu);
        for (int i = 0; i < menu.size(); i++) {
            // Each item forwards its click to this fragment's onContextItemSelected, so the
            // fragment handles its own items directly instead of relying on the activity's
            // dispatch.
            menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    return onContextItemSelected(menuItem);
                }
            });
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The document is read through documentAdapter even in support mode. Items of this
        // fragment's menu are delivered through their click listener and reported as handled.
        int id = item.getItemId();
        if (id != R.id.menu_delete_item && id != R.id.menu_copy_item) {
            // Any other menu id is left unhandled so that other handlers can process it.
            return false;
        }
        // The target is the adapter's currently selected item.
        Document doc = documentAdapter.getItem(documentAdapter.selectItem());

        if (id == R.id.menu_delete_item) {
            listener.onDeleteDetachItem(doc);
        } else if (id == R.id.menu_copy_item) {
            copyDocument(doc, false);
        }
        return true;
    }

    private void copyDocument(Document doc, boolean copyDocument) {
        // Copying needs the first relation to allow both creation and multiple items; otherwise an
        // alert names the missing condition.
        if (relations.get(0).isCreate() && relations.get(0).isMulti()) {
            Document newDoc = DocumentDAO.getInstance().createFromDocument(doc, copyDocument);
            createdItemIds.add(newDoc.getId());
            Long relationId = -1L;
            // relationId ends as the id of the last relation whose detail structure matches the
            // copy's structure. If it stays -1, nothing is linked and no editor opens, but the
            // copy's id is still recorded.
            for (StructureRelation r : relations)
                relationId = (r.getDetailStructureId().equals(newDoc.getStructureId())) ? r.getId() : relationId;
            if (relationId != -1) {
                DocumentRelationDAO.getInstance().create(new DocumentRelation(masterId, newDoc.getId(), relationId));
                DocumentRelation dr = DocumentRelationDAO.getInstance().findByDetailIdRelId(masterId, newDoc.getId(), relationId);
                Intent _intent = new Intent(getActivity(), DocumentActivity.class);
                _intent.putExtra("doc_id", newDoc.getId());
                _intent.putExtra("REL_ID", dr.getId());
                _intent.putExtra("IS_CREATE", false);
                // The copy opens under EDIT_REQUEST with IS_CREATE false, so its result only
                // triggers a reload.
                startActivityForResult(_intent, EDIT_REQUEST);
            }
        } else {
            if (!relations.get(0).isMulti())
                ((BaseActivity) getActivity()).alert(getString(R.string.relation_nb_limited));
            else
                ((BaseActivity) getActivity()).alert(getString(R.string.need_create_right));
        }
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case DetailListFragment.SEARCH_REQUEST :
				// A result that carries no Intent is ignored entirely.
				if (data != null) {
					addCreatedItems(data.getStringArrayListExtra("created_items"));

                    // When attached, the host reloads. Otherwise the list is rebuilt, a second
                    // time since addCreatedItems already refreshed it.
                    if (listener != null) {
                        listener.onNewRelation();
                    } else {
                        refreshList();
                    }
				}

                break;

            case DetailListFragment.EDIT_REQUEST :
                // An edit result triggers a reload whatever its result code or data.
                if (listener != null) {
                    listener.onNewRelation();
                } else {
                    refreshList();
                }

				break;
		}
	}
    
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnRelationListener {
        /**
         * Called on a swipe and on the delete context action with the document concerned.
         */
        void onDeleteDetachItem(Document doc);
        void onDisplaySubmission(long docId);
        /**
         * Called after a search, create or edit activity returns, so the host can reload.
         */
        void onNewRelation();
    }

    public void selectSubmission(Long docId) {
        // Selects the document in the plain adapter and scrolls to the position that selectItem
        // returns.
        int position = documentAdapter.selectItem(docId);
        layoutManager.scrollToPosition(position);
    }

    public void selectSubmission(Long docId, int index, long supportId) {
        // Support-list variant, where index and supportId locate the entry among the sections
        // before scrolling to it.
        int position = supportAdapter.selectItem(docId, index, supportId);
        layoutManager.scrollToPosition(position);
    }
}
