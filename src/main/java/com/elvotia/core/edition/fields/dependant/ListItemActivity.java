/*
 * Lets the user walk down a tree of list items to pick the one a new detail document is created
 * for, under the structure relation named in the launching intent. onCreate loads the relation and
 * its main list field, then fills the counters, wires the views, finds the root list item and
 * shows its children. navigateTo and onBackPressed move down and up the tree through items and
 * selectedItem. refreshList recomputes the counters and the autofill suggestions after each move,
 * text change or resume. Tapping a final item, or the next button, hands off to
 * CustomActions.CREATE_DETAILS_SUBMISSIONS, and a RESULT_OK for request code 3000 closes this
 * screen with RESULT_OK.
 */
package com.elvotia.core.edition.fields.dependant;

import android.app.Activity;
import android.content.Intent;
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

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.helpers.StringUtils;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.edition.fields.complex.list.CustomAutoCompleteTextView;
import com.elvotia.core.edition.fields.complex.list.ListItemAdapter;
import com.elvotia.core.edition.fields.complex.list.ListItemRowAdapter;
import com.elvotia.core.edition.fields.complex.relation.gridview.GridModeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class ListItemActivity extends BaseActivity {

    /**
     * Its text is passed to the details-creation action, and while an autofill field exists each
     * change to it triggers refreshList.
     */
    CustomAutoCompleteTextView autoFillTextView = null;

    private ListItemAdapter adapter = null;

    private ListItem selectedItem = null;

    private StructureRelation relation;

    private long masterStructureId;

    private long docId;

    private Long relationId;

    private final List<ListItem> items = new ArrayList<>();

    /**
     * Id of the item whose children are shown, and the root found by initTitleAndRoot; -1 means no
     * root was found.
     */
    private Long currentListItemId = -1L, initialListItemId = -1L;

    /**
     * Ids of the detail structure's main list field and autofill field; -1 makes updateCounters
     * and refreshList skip their work.
     */
    private long listFieldId = -1, autoFillFieldId = -1;

    /**
     * Per list item id, then per autofill text, the number of existing detail documents; rebuilt
     * from scratch by each updateCounters call.
     */
    private Map<Long, Map<String, AtomicInteger>> counters = new HashMap<>();

    /**
     * Reads autoFillTextView, so setupViews must have run first; listItemFieldId is -1 when no
     * list field exists and may be null from the next button.
     */
    private void createDetailsSubmission(long listItemFieldId) {

        CustomActions.CREATE_DETAILS_SUBMISSIONS.perform(this, this.docId, this.masterStructureId, this.relationId, listItemFieldId, null, this.autoFillTextView.getText().toString());
	}

    private void initTitleAndRoot() {

		// Picks the single-choice list field with the lowest position; strict < keeps the first of
		// equal positions, e.g. list fields at positions 3, 1, 1 select the first one at 1.
		List<StructureField> fields = StructureFieldDAO.getInstance().findByStructureId(this.relation.getDetailStructureId());
		int selectedIndex = -1;
		int currentPosition = Integer.MAX_VALUE;
		for (StructureField f : fields) {
			if (f.getPosition() < currentPosition && f.isListSingleType()) {
				currentPosition = f.getPosition();
				selectedIndex = fields.indexOf(f);
			}
		}
		// Still MAX_VALUE means no list field matched, so details creation starts at once with no
		// list item.
		if (currentPosition < Integer.MAX_VALUE) {
			StructureField field = fields.get(selectedIndex);
			long listId = field.getListId();
			String caption = field.getName();
			if (!TextUtils.isEmpty(caption)) {
				this.setTitle(caption);
			}
			// The field's list id is looked up as a ListItem key; if it is absent,
			// initialListItemId stays -1.
			ListItem item = ListItemDAO.getInstance().findByPrimaryKey(listId);
			if (item != null) {
				this.initialListItemId = item.getId();
			}
		}
        else {
            createDetailsSubmission(-1L);
        }
    }

    private void setupViews() {
        final ViewGroup autoFillLayout = (ViewGroup)findViewById(R.id.autoFillLayout);
        TextView autoFillTitle = (TextView) findViewById(R.id.autoFillTitle);
        autoFillTextView = (CustomAutoCompleteTextView) findViewById(R.id.autoFillTextView);
        // With no relation the autofill layout's visibility is left as inflated.
        if (this.relation != null) {
            StructureField autoFillField = GridModeHelper.getAutoFillTextView(this.relation.getDetailStructureId(), -1);
            if (autoFillField != null) {
                autoFillFieldId = autoFillField.getId();
                autoFillLayout.setVisibility(View.VISIBLE);
                autoFillTitle.setText(autoFillField.getDisplayLabel());
                autoFillTextView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        refreshList();
                    }
                });
            }
            else {
                autoFillLayout.setVisibility(View.GONE);
            }
        }

		// Previous acts like the back key, so it climbs one level or leaves the screen.
		final Button previous = (Button) findViewById(R.id.previous);
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        final Button next = (Button) findViewById(R.id.next);
        next.setText(R.string.fill_submission);
        next.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.content_edit_light), null);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Creates a detail for the item currently shown, whether or not it is a final
                // item.
                createDetailsSubmission(currentListItemId);
			}
		});

		final ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter = new ListItemAdapter(this, items));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row holder tells whether the tapped item is final: final items start details
				// creation, others open their children.
				ListItemAdapter.ViewHolder holder = (ListItemAdapter.ViewHolder) view.getTag();
				Long parentId = holder.getListItem().getId();
				if (holder.isFinalListItemSelected()) {
                    createDetailsSubmission(parentId);
				}
                else {
					navigateTo(parentId);
				}
			}
		});
	}

    /**
     * items is the list the adapter was built on, so it is refilled in place; null clears the
     * selection and leaves the list empty, and refreshList then makes the adapter redraw.
     */
    private void navigateTo(final Long listItemId) {

		// refill
        items.clear();
        currentListItemId = listItemId;
        if (currentListItemId == null) {
            selectedItem = null;
        }
        else {
            selectedItem = ListItemDAO.getInstance().findByPrimaryKey(currentListItemId);
            items.addAll(ListItemDAO.getInstance().getDirectChildren(currentListItemId));
        }
        refreshList();
	}

    /**
     * For each detail document of this relation, the list field line holds a list item id; each
     * item from getRecursiveParentIds of that item gets one more count under the detail's autofill
     * text, or under "" when there is no autofill field or line.
     */
    private void updateCounters() {

		counters.clear();
		if (this.relation == null) {
			return;
		}
		List<Document> details = DocumentDAO.getInstance().findDetailsRelationId(docId, this.relation.getId());
        if (listFieldId == -1 || details.isEmpty()) {
			return;
		}
        final ListItemDAO listItemDAO = ListItemDAO.getInstance();
		final LineDAO lineDAO = LineDAO.getInstance();
		for (Document d : details) {
			Line lineList = LineDAO.getInstance().findByDocumentIdAndFieldId(d.getId(), listFieldId);
			// Details with no or empty list value are logged and skipped.
			if (lineList == null || TextUtils.isEmpty(lineList.getValue())) {
				Timber.w("Invalid listItem found for documentId=" + d.getId() + ", listFieldId=" + listFieldId);
				continue;
			}
			try {
				// A non-numeric value makes Long.valueOf throw; the catch below logs it and only
				// this detail is skipped.
				ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(lineList.getValue()));
				if (listItem != null) {
					String autoFillValue = "";
                    if (this.autoFillFieldId != -1) {
                        Line lineAutoFill = lineDAO.findByDocumentIdAndFieldId(d.getId(), autoFillFieldId);
						if (lineAutoFill != null) {
							autoFillValue = StringUtils.safe(lineAutoFill.getValue());
						}
					}
					List<ListItem> parentIds = listItemDAO.getRecursiveParentIds(listItem);
					for (ListItem parentId : parentIds) {
						Map<String, AtomicInteger> byAutoFillItems = counters.get(parentId.getId());
						if (byAutoFillItems == null) {
							byAutoFillItems = new HashMap<String, AtomicInteger>();
							counters.put(parentId.getId(), byAutoFillItems);
						}
						AtomicInteger counter = byAutoFillItems.get(autoFillValue);
						if (counter == null) {
							counter = new AtomicInteger(0);
							byAutoFillItems.put(autoFillValue, counter);
						}
						counter.incrementAndGet();
					}
				}
			}
			catch (Exception e) {
				Timber.e(e, e.getClass().getName() + " while updateSelectedItemsCache");
			}
		}
	}

	/**
	 * Returns "" until setupViews has bound the text field.
	 */
	public String getAutoFillValue() {
		return autoFillTextView != null ? autoFillTextView.getText().toString() : "";
	}

	/**
	 * Returns 0 when either key is absent, e.g. getCounter(P, "x") reads counters[P]["x"] only if
	 * both levels exist.
	 */
	public int getCounter(long parentId, String autoFillValue) {
		Map<String, AtomicInteger> byAutoFill = counters.get(parentId);
		if (byAutoFill != null) {
			AtomicInteger counter = byAutoFill.get(autoFillValue);
			if (counter != null) {
				return counter.get();
			}
		}
		return 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Only RESULT_OK for this request code passes the launching intent back as result and
			// closes the screen; other request codes go to the base class, and other results for
			// 3000 are ignored.
			case 3000 :
				if (resultCode == Activity.RESULT_OK) {
					setResult(Activity.RESULT_OK, getIntent());
					finish();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
        // Goes up one level while the shown item has a parent; at a root or with no selection the
        // activity closes with a slide-to-right animation.
        if (selectedItem != null && selectedItem.getParentId() != null) {
            navigateTo(selectedItem.getParentId());
		}
        else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_grid_listitem);
        // Missing extras default to -1.
        docId = this.getIntent().getLongExtra("doc_id", -1);
        masterStructureId = this.getIntent().getLongExtra("master_structure_id", -1);
        relationId = this.getIntent().getLongExtra("relation_id", -1);
        // Order matters: updateCounters needs listFieldId, setupViews must precede
        // initTitleAndRoot because createDetailsSubmission reads autoFillTextView, and navigateTo
        // uses the root set by initTitleAndRoot. Any exception is logged below and the remaining
        // steps are skipped.
        try {
            // relation and list field
            this.relation = StructureRelationDAO.getInstance().findByPrimaryKey(relationId);
            if (relation != null) {
                List<Document> documents = DocumentDAO.getInstance().findAllByField("structure_id", String.valueOf(relation.getDetailStructureId()), "");
                // The version of the first existing detail document overrides the newest structure
                // version, so the list field comes from the version details were created with.
                int relatedStructureVersion = StructureDAO.getInstance().getMaxVersion(relation.getDetailStructureId());
                if (!documents.isEmpty()) {
                    // try to use details creation version
                    relatedStructureVersion = documents.get(0).getStructureVersion();
                }
                StructureField listField = GridModeHelper.getMainListItem(StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(relation.getDetailStructureId(), relatedStructureVersion));
                listFieldId = listField.getId();
            }
            // reset counters
            updateCounters();

            // setup views
            setupViews();

            // fill title and navigate to root
            initTitleAndRoot();

            // fill list
            navigateTo(initialListItemId);
        }
        catch (Exception e) {
            Timber.e(e, e.getClass().getName() + " while onCreate");
        }
    }

	/**
	 * Recomputes counters and suggestions each time the screen returns to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// refresh on resume
		refreshList();
	}

	/**
	 * Does nothing until setupViews has created the adapter; counters are rebuilt before
	 * suggestions read them.
	 */
	protected void refreshList() {
		if (adapter != null) {
			// reset counters just in case
			updateCounters();

			if (autoFillFieldId != -1) {
			// -- prepare autofill names
				StructureField autoFillField = GridModeHelper.getAutoFillTextView(this.relation.getDetailStructureId(),
					-1);
				// Suggestions start with the captions of the autofill field's list children.
				List<ListItem> listItems = ListItemDAO.getInstance().getDirectChildren(autoFillField.getListId());
				ArrayList<String> autoFillNames = new ArrayList<>(listItems.size());
				for (ListItem li : listItems) {
					autoFillNames.add(li.getCaption());
				}
				// -- retrieve recent autofill details
				List<Document> details = DocumentDAO.getInstance().findDetails(this.docId);
				for (Document d : details) {
					Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(d.getId(), autoFillFieldId);
					if (line != null) {
						String value = StringUtils.safe(line.getValue());
						// New non-empty values are inserted at the front, so details valued "a"
						// then "b" give a list starting b, a; duplicates and captions are not
						// added twice.
						if (!autoFillNames.contains(value) && !TextUtils.isEmpty(value)) {
							autoFillNames.add(0, value);
						}
					}
				}

				// Each suggestion is paired with its count for the item currently shown.
				ArrayList<Pair<String, Integer>> filledAutoNames = new ArrayList<>(autoFillNames.size());
				for (String autoFillName : autoFillNames) {
					filledAutoNames
						.add(new Pair<>(autoFillName, this.getCounter(this.currentListItemId, autoFillName)));
				}
				ListItemRowAdapter autoFillAdapter = new ListItemRowAdapter(this, filledAutoNames);
				autoFillTextView.setAdapter(autoFillAdapter);
				// Both listeners are replaced with new ones on every refresh, bound to the new
				// adapter.
				autoFillTextView.setOnClickListener(new ListItemDropdownClickListener(this));
				autoFillTextView.setOnItemClickListener(new ListItemDropdownItemClickListener(this, autoFillAdapter));
			}

			// -- refresh data
			adapter.notifyDataSetChanged();
		}
	}
}
