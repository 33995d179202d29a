/*
 * Lets the user walk down a tree of list items from the detail structure of a structure relation,
 * then starts creating a detail submission for the chosen item, passing along the text typed in an
 * optional auto-fill field. onCreate first loads the relation and finds the main list field, then
 * binds the views, then picks a default root item and navigates to it. The counters map stores,
 * for each list item id, how many existing detail documents sit under that item for each auto-fill
 * value. The auto-fill suggestions read these counts through getCounter for the selected item.
 * refreshList rebuilds the counters and the suggestions on resume, on each navigation and on each
 * text edit. The back action climbs to the parent item until it reaches the top, and only then
 * leaves the activity.
 */
package elvotia.com.core.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.R;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.LineDAO;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.ui.adapters.ListItemAdapter;
import elvotia.com.core.ui.adapters.ListItemRowAdapter;
import elvotia.com.core.ui.nfc.NFCAwareActivity;
import elvotia.com.core.ui.view.CustomAutoCompleteTextView;
import elvotia.com.core.util.GridModeHelper;
import elvotia.com.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ListItemActivity extends NFCAwareActivity implements LocationListener, ActivityResultHandler {
    private ViewGroup autoFillLayout = null;
    private TextView autoFillTitle = null;
    private CustomAutoCompleteTextView autoFillTextView = null;
    private ListView listView = null;
    private ListItemAdapter itemAdapter = null;
    private ListItem currentListItem = null;
    private final List<ListItem> items = new ArrayList<>();
    /**
     * Holds the id whose children are shown, set only by navigateToListItem, and is the item a
     * submission is made for by the next button.
     */
    private Long selectedListItemId = -1L;
    private Long defaultListItemId = -1L;
    private long documentId;
    private long masterStructureId;
    private Long relationId;
    private Button previousButton = null;
    private Button nextButton = null;
    private StructureRelation relation;
    /**
     * Stays -1 when there is no relation, and computeCounters then skips all counting.
     */
    private long mainListFieldId = -1;
    /**
     * Set by bindViews when the detail structure has an auto-fill field, and -1 otherwise. While
     * it is -1 no suggestions are built and every count is stored under the empty string.
     */
    private long autoFillFieldId = -1;
    /**
     * Maps list item id, then auto-fill value, to the number of detail documents. It is cleared
     * and rebuilt by each computeCounters call.
     */
    private Map<Long, Map<String, AtomicInteger>> counters = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_grid_listitem);
        // Missing extras fall back to -1.
        documentId = getIntent().getLongExtra("doc_id", -1L);
        masterStructureId = getIntent().getLongExtra("master_structure_id", -1L);
        relationId = getIntent().getLongExtra("relation_id", -1L);

        try {
            // With no relation for this id, relation stays null and mainListFieldId keeps -1.
            relation = StructureRelationDAO.getInstance().findByPrimaryKey(relationId);
            if (null != relation) {
                // Fields are taken from the highest version of the detail structure only.
                int maxVersion = StructureDAO.getInstance().getMaxVersion(relation.getDetailStructureId());
                mainListFieldId = GridModeHelper.getMainListItem(StructureFieldDAO.getInstance()
                                .findAllByStructureId(relation.getDetailStructureId(), maxVersion))
                        .getId();
            }

            // Runs before bindViews sets autoFillFieldId, so this first pass counts under the
            // empty value. The refreshList inside navigateToListItem counts again with the
            // auto-fill field known.
            computeCounters();

            bindViews();

            initDefaultSelection();
            navigateToListItem(defaultListItemId);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds counts and suggestions, so detail documents created while this screen was
        // hidden are counted.
        refreshList();
    }

    @Override
    public void handleNFCData(NFCModel nfcModel) {
    }

    /**
     * Builds the auto-fill suggestion list, and does nothing when no auto-fill field exists. It
     * starts from the captions of the field's list children. Then each non-empty value already
     * entered in a detail document and not yet present is put at the front. For example, captions
     * [A, B] plus a stored "C" give [C, A, B]. Each value is paired with its count for the
     * selected item.
     */
    private void ensureDatabaseOpen() {
        if (autoFillFieldId != -1L) {
            final StructureField structureField = GridModeHelper.getAutoFillTextView(relation.getDetailStructureId(), -1);
            List<ListItem> directChildren = ListItemDAO.getInstance().getDirectChildren(structureField.getListId());

            List<String> values = new ArrayList<>(directChildren.size());
            for (ListItem listItem : directChildren) {
                values.add(listItem.getCaption());
            }

            final List<Document> detailsDocuments = DocumentDAO.getInstance().findDetails(documentId);

            for (Document detailsDocument : detailsDocuments) {
                // find the value
                Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(detailsDocument.getId(), autoFillFieldId);
                if (line != null) {
                    String lineValue = StringUtils.safe(line.getValue());
                    if (!values.contains(lineValue) && !TextUtils.isEmpty(lineValue)) {
                        values.add(0, lineValue);
                    }
                }
            }

            // implement autocomplete
            final ArrayList<Pair<String, Integer>> pairValues = new ArrayList<>(values.size());
            for (String value : values) {
                pairValues.add(new Pair<>(value, getCounter(selectedListItemId, value)));
            }

            // A new adapter and new listeners are attached on every refresh, replacing the old
            // ones.
            final ListItemRowAdapter adapter = new ListItemRowAdapter(ListItemActivity.this, pairValues);
            autoFillTextView.setAdapter(adapter);
            autoFillTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the suggestions on a tap, even before anything is typed.
                    autoFillTextView.showDropDown();
                }
            });
            autoFillTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // setText fires the TextWatcher added in bindViews, so picking a suggestion
                    // also triggers refreshList.
                    autoFillTextView.setText(adapter.getItem(i).first);
                }
            });
        }
    }

    private void bindViews() {
        autoFillLayout = (ViewGroup) findViewById(R.id.autoFillLayout);
        autoFillTitle = (TextView) findViewById(R.id.autoFillTitle);
        autoFillTextView = (CustomAutoCompleteTextView) findViewById(R.id.autoFillTextView);

        // With no relation the auto-fill layout keeps its visibility from the layout file.
        if (null != relation) {
            final StructureField structureField = GridModeHelper.getAutoFillTextView(relation.getDetailStructureId(), -1);

            if (null != structureField) {
                // Setting this id turns on auto-fill counting in computeCounters and suggestion
                // building in ensureDatabaseOpen.
                autoFillFieldId = structureField.getId();
                autoFillLayout.setVisibility(View.VISIBLE);
                autoFillTitle.setText(structureField.getDisplayLabel());

                // refresh autocompletion when changing value
                autoFillTextView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // update adapter of autofill textview
                        refreshList();
                    }
                });
            } else {
                autoFillLayout.setVisibility(View.GONE);
            }

        }

        previousButton = (Button) findViewById(R.id.previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        nextButton = (Button) findViewById(R.id.next);
        // The next button is reused to start a submission for the item whose children are listed.
        nextButton.setText(R.string.fill_submission);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.content_edit_light), null);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDetailsSubmission(selectedListItemId);
            }
        });

        // Bind list of items
        listView = (ListView) findViewById(R.id.list);
        itemAdapter = new ListItemAdapter(this, items);
        listView.setAdapter(itemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Relies on ListItemAdapter storing a ViewHolder as each row's tag.
                final ListItemAdapter.ViewHolder holder = (ListItemAdapter.ViewHolder) v.getTag();
                final Long listItemId = holder.getListItem().getId();
                // Tapping a row the adapter marks as final starts a submission for it. Tapping any
                // other row descends into its children.
                if (holder.isFinalListItemSelected()) {
                    startDetailsSubmission(listItemId);
                } else {
                    navigateToListItem(listItemId);
                }
            }
        });
    }

    private void startDetailsSubmission(long listItemId) {
        // Sends the current auto-fill text along with the document, structure, relation and list
        // item ids. An id of -1 means no list item was chosen.
        ActivityActions.CREATE_DETAILS_SUBMISSIONS.perform(
                this,
                documentId,
                masterStructureId,
                relationId,
                listItemId,
                null,
                autoFillTextView.getText().toString());
    }

    /**
     * Picks the active single-list field with the lowest position. Its list's root item becomes
     * the starting point of navigation.
     */
    private void initDefaultSelection() {
        List<StructureField> structureFields = StructureFieldDAO.getInstance().findActiveByStructureId(relation.getDetailStructureId());

        int position = Integer.MAX_VALUE;
        int indexMin = -1;
        // The position test comes before the type test, and the comparison is strict, so on equal
        // positions the first field met wins. For example, a single-list field at 3, a text field
        // at 1 and a single-list field at 2 give position 2.
        for (StructureField structureField : structureFields) {
            if (structureField.getPosition() < position) {
                if (structureField.isListSingleType()) {
                    position = structureField.getPosition();
                    indexMin = structureFields.indexOf(structureField);
                }
            }
        }

        if (position < Integer.MAX_VALUE) {
            StructureField structureField = structureFields.get(indexMin);
            // The field's list id is used as the primary key of the root list item.
            long listId = structureField.getListId();

            // Set default title
            String title = structureField.getName();
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }

            ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(listId);
            // If no such item exists, defaultListItemId stays -1 and navigation goes to id -1.
            if (listItem != null) {
                defaultListItemId = listItem.getId();
            }
        } else {
            // directly call the detail list since there is no single select list
            startDetailsSubmission(-1L);
        }
    }

    private void navigateToListItem(Long listItemId) {
        // The items list is shared with itemAdapter, so changing it in place and notifying is
        // enough to update the rows.
        items.clear();

        selectedListItemId = listItemId;
        // A null id leaves the list empty and clears currentListItem, so back then leaves the
        // activity.
        if (listItemId == null) {
            currentListItem = null;
        } else {
            currentListItem = ListItemDAO.getInstance().findByPrimaryKey(listItemId);
            items.addAll(ListItemDAO.getInstance().getDirectChildren(listItemId));
        }
        refreshList();
    }

    @SuppressLint("NewApi")
    protected void refreshList() {
        // itemAdapter is null only until bindViews has run, for example after onCreate failed
        // early. Refreshing is skipped in that case.
        if (null != itemAdapter) {
            computeCounters();
            ensureDatabaseOpen();
            itemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // An item with no parent id counts as the top. From there, back leaves the activity with a
        // slide animation.
        if (currentListItem != null && currentListItem.getParentId() != null) {
            navigateToListItem(currentListItem.getParentId());
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public void requestActivityResult(ActivityResultRequester activityResultRequester, int i, Intent intent) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logInfo("onActivityResult");
        // Only a successful result for this request code closes this screen, handing RESULT_OK and
        // the starting intent back to the caller. Every other request code goes to the superclass.
        if (requestCode == 3000) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, getIntent());
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    public String getAutoFillValue() {
        // Returns an empty string when the views have not been bound.
        return (autoFillTextView != null) ? autoFillTextView.getText().toString() : "";
    }

    /**
     * Returns 0 when the item has no entry or the value was never counted. For example, counts {7:
     * {"x": 2}} give 2 for (7, "x") and 0 for (7, "y") or (8, "x").
     */
    public int getCounter(long listItemId, String autoFillValue) {
        // current value
        Map<String, AtomicInteger> value = counters.get(listItemId);
        if (null != value) {
            // if it exists its ok
            AtomicInteger counter = value.get(autoFillValue);
            if (null != counter) {
                return counter.get();
            }
        }

        return 0;
    }

    private void computeCounters() {
        // Clearing first keeps repeated refreshes from adding onto old totals.
        counters.clear();

        if (null == relation)
            return;
        final List<Document> detailsDocumentsList = DocumentDAO.getInstance().findDetailsRelationId(documentId, relation.getId());
        if (mainListFieldId == -1 || detailsDocumentsList.isEmpty())
            return;

        final ListItemDAO listItemDAO = ListItemDAO.getInstance();
        final LineDAO lineDAO = LineDAO.getInstance();

        for (Document detailsDocument : detailsDocumentsList) {
            // The main list line stores a list item id as text.
            Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(detailsDocument.getId(), mainListFieldId);
            if (line != null && !TextUtils.isEmpty(line.getValue())) {
                try {
                    // detection of list item
                    ListItem targetListItem = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(line.getValue()));
                    if (targetListItem != null) {
                        // attach value
                        String autoFillValue = "";
                        if (autoFillFieldId != -1) {
                            Line lineValue = lineDAO.findByDocumentIdAndFieldId(detailsDocument.getId(), autoFillFieldId);
                            if (null != lineValue) {
                                autoFillValue = StringUtils.safe(lineValue.getValue());
                            }
                        }

                        // Every item returned by getRecursiveParentIds for the target gets one
                        // more count for this value. If it returns P and R, one document with
                        // value "x" adds 1 to counters[P]["x"] and to counters[R]["x"].
                        List<ListItem> itemsToCounterList = listItemDAO.getRecursiveParentIds(targetListItem);
                        for (ListItem parentListItem : itemsToCounterList) {
                            Map<String, AtomicInteger> parentListItemValue = counters.get(parentListItem.getId());
                            if (null == parentListItemValue) {
                                parentListItemValue = new HashMap<>();
                                counters.put(parentListItem.getId(), parentListItemValue);
                            }
                            AtomicInteger counterForValue = parentListItemValue.get(autoFillValue);
                            if (null == counterForValue) {
                                // if it does not exists, create one
                                counterForValue = new AtomicInteger(0);
                                parentListItemValue.put(autoFillValue, counterForValue);
                            }
                            // add one to the counter
                            counterForValue.incrementAndGet();
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            } else {
                // A detail document with no main list value, or an empty one, is logged as a
                // non-fatal error and not counted.
                Crashlytics.logException(new Exception("Invalid listItem found. DocumentId=" + detailsDocument.getId() + ", listFieldId=" + mainListFieldId));
            }
        }
    }
}
