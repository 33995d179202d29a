/*
 * Shows a form field that links the current document to detail documents through one or more
 * structure relations, and lets the user add, count, open and remove those links. The constructor
 * loads the relations, their detail structures, the existing link records and per-structure write
 * permissions, then picks one of two modes from the first relation's countable flag. In countable
 * mode a vertical list with search, camera scan, external reader and swipe-to-delete feeds
 * addDocument, which finds or creates a DocumentRelation and bumps its count. Otherwise a
 * horizontal list opens linked documents, and buttons start detail, selection or grid screens.
 * Results from screens started here come back through processActivityResult, and each change
 * refreshes the title count and notifies listeners.
 */
package elvotia.com.core.ui.fieldview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.joshdholtz.sentry.Sentry;

import elvotia.com.core.DAConstants;
import elvotia.com.core.DCExceptionManager;
import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.PermissionDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldRelationsDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.Permission;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.model.StructureFieldRelations;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.submission.DCRepresentation;
import elvotia.com.core.ui.ActivityResultRequester;
import elvotia.com.core.ui.DetailsActivity;
import elvotia.com.core.ui.DocumentActivity;
import elvotia.com.core.ui.RelationCountableSearchActivity;
import elvotia.com.core.ui.SelectSubStructureActivity;
import elvotia.com.core.ui.adapters.DocumentRelationAdapter;
import elvotia.com.core.ui.adapters.DocumentRelationCountableAdapter;
import elvotia.com.core.util.GridModeHelper;
import elvotia.com.core.util.ZxingIntegrator;

import de.mateware.snacky.Snacky;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * Created through createStructureFieldWrapper on an instance built with the no-argument
 * constructor; the working constructor is private.
 */
public class RelationshipFieldView extends StructureFieldWrapper implements ActivityResultRequester, DocumentActivity.ExternalReaderListener {

	private static final String TAG = "RelationshipFieldView";
	private Document document;
	private boolean countable;
	private Button gridButton;
	private Button selectButton;
	private Button scanButton;
	private RelativeLayout externalReaderLayout;
	private Switch externalReaderSwitch;
	private Button searchButton;
	private String oldValue;
	/**
	 * Ids of the detail structures, in the same order as structures; passed to the countable
	 * search screen and used to rebuild the structure list for scan and reader queries.
	 */
	private long[] structureIds;
	private RecyclerView recyclerView;
	private DocumentRelationCountableAdapter countableAdapter;
	private DocumentRelationAdapter relationAdapter;
	/**
	 * Maps each detail structure id to whether its linked documents must open read-only; filled
	 * once in the constructor.
	 */
	private HashMap<Long, Boolean> structureReadOnly = new HashMap<>();
    /**
     * Maps each linked detail document to its link record, so count changes and removals can reach
     * the record from the document the adapter hands back.
     */
    private final SimpleArrayMap<Document, DocumentRelation> documentRelations = new SimpleArrayMap<>();
    private final List<StructureRelation> structureRelations = new ArrayList<>();
    private List<Structure> structures = new ArrayList<>();
	private boolean multiple;

    RelationshipFieldView() {
    }

    /**
     * With a null document only the base view is built; no relations, adapters or listeners are
     * set up.
     */
    private RelationshipFieldView(Context context, StructureField structureField, ViewGroup linearLayout, boolean isGridMode, Document document) {
		super(context, structureField, linearLayout, isGridMode);

        this.multiple = structureField.isMultiple();
		if (document != null) {
			this.document = document;

			// Looks up every relation attached to this field by its structure field id.
			List<StructureFieldRelations> structureFieldRelations = StructureFieldRelationsDAO.getInstance().findAllByField(
                            "structure_field_id",
                            structureField.getId().toString(),
                            null
                    );

			structureIds = new long[structureFieldRelations.size()];
			for (StructureFieldRelations structFieldRels : structureFieldRelations) {
				structureRelations.add(StructureRelationDAO.getInstance().findByPrimaryKey(structFieldRels.getRelationId()));
				// The mode follows the first relation's countable flag, so a field whose relations
				// disagree still behaves as one mode.
				countable = structureRelations.get(0).isCountable();
			}

			int i = 0;
			// For each relation, records its detail structure and loads the documents already
			// linked from this master document through it.
			for (StructureRelation structureRelation : structureRelations){
				Structure structure = StructureDAO.getInstance().findStructure(structureRelation.getDetailStructureId());
				structures.add(structure);
				structureIds[i++] = structure.getId();

                final List<DocumentRelation> documentRelationList = DocumentRelationDAO.getInstance()
                        .findByMasterAndStructureRelation(document.getId(), structureRelation.getId());

                for (DocumentRelation documentRelation : documentRelationList) {
                    final Document detailDocument = DocumentDAO.getInstance()
                            .findByPrimaryKey(documentRelation.getDetailDocumentId());
                    // Link records whose detail document no longer loads are left out of the map.
                    if  (detailDocument != null) {
                        documentRelations.put(detailDocument, documentRelation);
                    }
                }
            }

			if (!structureRelations.isEmpty() && !structures.isEmpty()) {
				for (Structure structure : structures) {
					if (structure != null) {
						// A read-only field makes every structure read-only; otherwise a structure
						// is read-only only when a permission record exists and denies write, and
						// a missing record means writable.
						if (isReadonly()) {
							structureReadOnly.put(structure.getId(), true);
						} else {
							Permission permission = PermissionDAO.getInstance().findByIdAndType(structure.getId(), "structure");
							if (permission != null) {
								structureReadOnly.put(structure.getId(), !permission.isWrite());
							} else {
								structureReadOnly.put(structure.getId(), false);
							}
						}
					}
				}

				// Listeners are wired only when at least one relation and structure were found;
				// the adapter and layout manager are set up either way.
				if (countable){
					setupCountableListeners();
				} else {
					setupClickListeners();
				}
			}
			setupAdapter();
			refreshTitle();

			// Countable items stack vertically; plain relations scroll horizontally.
			LinearLayoutManager layoutManager = new LinearLayoutManager(context, countable ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false);
			getRecyclerView().setLayoutManager(layoutManager);
			getRecyclerView().setItemAnimator(new DefaultItemAnimator());
		}
	}

	/**
	 * countable must already be set, since it picks both the adapter type and, through
	 * getRecyclerView, which list view is looked up.
	 */
	private void setupAdapter() {
		if (countable){
			countableAdapter = new DocumentRelationCountableAdapter(context)
					.setEditable(!isReadonly())
					.setSelectionable(false)
                    .setMultiple(multiple)
					.setActionListener(countableActionListener);
			getRecyclerView().setAdapter(countableAdapter);
		} else {
			relationAdapter = new DocumentRelationAdapter(context, structureReadOnly, document.getId(), structureRelations, isReadonly());
			relationAdapter.setListener(itemClickListener);
			getRecyclerView().setAdapter(relationAdapter);
		}
	}

	private void setupClickListeners() {
		// The edit button opens the details screen for this field without the selection extra; the
		// select button below sends the same extras plus SHOW_SELECT.
		Button edit = (Button) getView().findViewById(R.id.edit);
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DetailsActivity.class);
				intent.putExtra("doc_id", document.getId());
				intent.putExtra("sf_id", structureField.getId());
				intent.putExtra("read_only", isReadonly());
				activityResultHandler.requestActivityResult(RelationshipFieldView.this, RELATION, intent);
			}
		});

		// Grid entry follows the first relation's grid flag only.
		if (structureRelations.get(0).isGridview()) {
			getGridButton().setVisibility(View.VISIBLE);
			getGridButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "nb structures : " + structures.size());
					// With one detail structure the next sub-document opens directly; with
					// several, the user first picks a structure, and the result returns under
					// RELATION.
					if (structures.size()==1) {
						GridModeHelper.openNextSubDocument(context,
								document.getId(),
								structures.get(0).getId(),
								structures.get(0).getVersion(),
								structureRelations.get(0)
						);
					} else {
						Intent intent = new Intent(context, SelectSubStructureActivity.class);
						intent.putExtra("structure_field_id", structureField.getId());
						intent.putExtra("master_id", document.getId());
						intent.putExtra("GridMode", true);
						activityResultHandler.requestActivityResult(RelationshipFieldView.this, RELATION, intent);
					}
				}
			});
		} else {
			getGridButton().setVisibility(View.GONE);
		}

		getSelectButton().setVisibility(View.VISIBLE);
		getSelectButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DetailsActivity.class);
				intent.putExtra("doc_id", document.getId());
				intent.putExtra("sf_id", structureField.getId());
				intent.putExtra("read_only", isReadonly());
				intent.putExtra("SHOW_SELECT", true);
				activityResultHandler.requestActivityResult(RelationshipFieldView.this, RELATION, intent);
			}
		});
	}

	/**
	 * The button getters look the view up once and cache it for later calls.
	 */
	private Button getGridButton() {
		if(gridButton == null) {
			gridButton = (Button) getView().findViewById(R.id.grid);
		}
		return gridButton;
	}

	private Button getSelectButton() {
		if(selectButton == null) {
			selectButton = (Button) getView().findViewById(R.id.select);
		}
		return selectButton;
	}

	private void setupCountableListeners() {
		// The icon takes focus while the external reader is on, so losing focus is the signal that
		// reading has stopped.
		final IconTextView externalReaderIcon = (IconTextView) getView().findViewById(R.id.card_relation_countable_external_reader_icon);

		getSearchButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, RelationCountableSearchActivity.class);
				intent.putExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENT_ID", document.getId());
				intent.putExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURE_FIELD_ID", structureField.getId());
				// The structure ids array lets the search screen limit results to this field's
				// detail structures; chosen ids come back under RELATION_COUNTABLE.
				intent.putExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURES_ID", structureIds);
				activityResultHandler.requestActivityResult(RelationshipFieldView.this, RELATION_COUNTABLE, intent);
			}
		});

		getScanButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null intent means no scanner app could handle the request, so the download
				// dialog is shown instead.
				Intent intent = ZxingIntegrator.getIntent(context);
				if (intent != null) {
					activityResultHandler.requestActivityResult(RelationshipFieldView.this, SCAN_CODE, intent);
				} else {
					ZxingIntegrator.showDownloadDialog(context);
				}
			}
		});

		getExternalReaderSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The context is cast to DocumentActivity, so countable mode needs to be hosted by
                // that activity.
                DocumentActivity context = (DocumentActivity) RelationshipFieldView.this.context;
				if (isChecked) {
					externalReaderIcon.requestFocus();
					context.setExternalReaderListener(RelationshipFieldView.this);
				} else if (RelationshipFieldView.this.equals(context.getExternalReaderListener())) {
					context.setExternalReaderListener(null);
				}
			}
		});

		externalReaderIcon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus ends external reading: the activity stops routing values here and
				// the switch is reset.
				if (!hasFocus) {
                    DocumentActivity context = (DocumentActivity) RelationshipFieldView.this.context;
					context.setExternalReaderListener(null);
					externalReaderSwitch.setChecked(false);
				}
			}
		});

		//At the end of the flow
		applyScanProperties();
	}

	/**
	 * Scan properties are a JSON array of option names; an empty or missing value leaves both
	 * controls as the layout shows them.
	 */
	private void applyScanProperties() {
		String rawScanProperties = structureField.getScanProperties();
		if (!TextUtils.isEmpty(rawScanProperties)) {
			try {
				// Both controls are hidden before parsing and only listed options are shown again,
				// so ["camera"] shows the scan button alone, and text that fails to parse leaves
				// both hidden.
				getScanButton().setVisibility(View.GONE);
				getExternalReaderLayout().setVisibility(View.GONE);
				JSONArray jsonScanProperties = new JSONArray(rawScanProperties);
				for (int index = 0; index < jsonScanProperties.length(); index++) {
					if ("camera".equals(jsonScanProperties.optString(index))) {
						getScanButton().setVisibility(View.VISIBLE);
					}
					if ("externalReader".equals(jsonScanProperties.optString(index))) {
						getExternalReaderLayout().setVisibility(View.VISIBLE);
					}
				}
			} catch (JSONException e) {
				Timber.d("JSONException on relation while importing a scan property", e);
			}
		}
	}

	private Button getSearchButton() {
		if (searchButton == null) {
			searchButton = (Button) getView().findViewById(R.id.card_relation_countable_search_button);
		}
		return searchButton;
	}

	/**
	 * The view id depends on countable, so the first call must come after countable is set; the
	 * constructor sets it before any call.
	 */
	private RecyclerView getRecyclerView() {
		if (recyclerView == null) {
			int id = countable ? R.id.card_relation_countable_relations_recycler_view : R.id.relations_recycler_view;
			recyclerView = (RecyclerView) getView().findViewById(id);

			// Swiping left or right asks to remove the item in countable lists. Dragging is off,
			// and swiping follows the current read-only state on every gesture.
			ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
				@Override
				public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
					return false;
				}

				@Override
				public void onSwiped(final RecyclerView.ViewHolder holder, int direction) {
					confirmRemoveItem(holder);
				}

				@Override
				public boolean isLongPressDragEnabled() {
					return false;
				}

				@Override
				public boolean isItemViewSwipeEnabled() {
					// Checked on each gesture, so a later change to read-only stops swiping at
					// once.
					return countable && !isReadonly();
				}
			};

			new ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView);
		}
		return recyclerView;
	}

	private void confirmRemoveItem(final RecyclerView.ViewHolder holder) {
		new AlertDialog.Builder(context)
				.setMessage(R.string.delete_item_query_msg)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirming removes the row at its current adapter position and notifies
						// listeners of the change.
						countableAdapter.removeDocument(holder.getAdapterPosition());
						notifyAllChanged();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Declining rebinds the row so the swiped-away item slides back into
						// place.
						countableAdapter.notifyItemChanged(holder.getAdapterPosition());
					}
				})
				.show();
	}

	private Button getScanButton() {
		if(scanButton == null) {
			scanButton = (Button) getView().findViewById(R.id.card_relation_countable_scan_button);
		}
		return scanButton;
	}

	private RelativeLayout getExternalReaderLayout() {
		if (externalReaderLayout == null) {
			externalReaderLayout = (RelativeLayout) getView().findViewById(R.id.card_relation_countable_external_reader_layout);
		}
		return externalReaderLayout;
	}

	private Switch getExternalReaderSwitch() {
		if (externalReaderSwitch == null) {
			externalReaderSwitch = (Switch) getView().findViewById(R.id.card_relation_countable_external_reader_switch);
		}
		return externalReaderSwitch;
	}

	/**
	 * The field holds no text value; its content lives in the link records, so both label and
	 * value are null.
	 */
	@Override
	public String getLabel() {
		return getValue();
	}

	@Override
	public String getValue() {
		return null;
	}

	/**
	 * Emptiness is read from stored links for the field's relations, not from the list currently
	 * shown.
	 */
	public boolean isEmpty() {
		return document == null || DocumentDAO.getInstance().countDetails(document.getId(), structureRelations) == 0;
	}

	@Override
	public String getOldValue() {
		return oldValue;
	}

	@Override
	public void setReadOnly(boolean isReadOnly) {
		// The adapter exists only in countable mode; the action layout lookup may find nothing in
		// the plain layout, hence the null check.
		if (countableAdapter != null) {
			countableAdapter.setEditable(!isReadOnly);
		}
		if (isReadOnly) {
			LinearLayout actionLayout = (LinearLayout) getView().findViewById(R.id.card_relation_countable_action_layout);
			if (actionLayout != null) {
				actionLayout.setVisibility(View.GONE);
			}
		}
		super.setReadOnly(isReadOnly);
	}

	/**
	 * The argument is ignored; the call just reloads the title and list from storage and notifies
	 * listeners.
	 */
	@Override
	public void setValue(Object value) {
		refreshTitle();
		refreshList();
		notifyAllChanged();
	}

	/**
	 * Raises both the value-changed and field-value-changed notifications; every change in this
	 * class goes through here.
	 */
	private void notifyAllChanged() {
		notifyValueChanged();
		notifyFieldValueChanged();
	}

	public void refreshList() {
		if (document != null) {
			// Detail documents are loaded by the field id, then handed to whichever adapter the
			// mode created.
			List<Document> documents = DocumentDAO.getInstance().findDetails(document.getId(), getStructureField().getId());
			updateTitle(documents);

			if (countable) {
				countableAdapter.setDocuments(documents, documentRelations);
			} else {
				relationAdapter.setDocuments(documents);
			}
		}
	}

	/**
	 * A non-empty list gives the count directly; otherwise storage is counted. With label "Items"
	 * and three links the title reads "Items (3)", and with none it reads just "Items".
	 */
	private void updateTitle(List<Document> documents) {
		long nbDocuments;
		if (documents != null && !documents.isEmpty()) {
			nbDocuments = documents.size();
		} else {
			nbDocuments = DocumentDAO.getInstance().countDetails(document.getId(), structureRelations);
		}
		setName(getStructureField().getLabelText() + (nbDocuments > 0 ? " (" + nbDocuments + ")" : ""));
	}

	private void refreshTitle() {
		updateTitle((List<Document>) null);
	}

	@Override
	protected boolean isPerformingCompletion() {
		return false;
	}

	@Override
	public void beforePersist() {
		
	}

	@Override
    protected int getLayoutId(boolean simplified) {
		// The layout depends on countable, so it only reflects the mode once the constructor has
		// set that flag.
		return countable ? R.layout.card_relation_countable: R.layout.card_relation;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_string;
    }

    @Override
	public void processActivityResult(int requestCode, int resultCode, Intent data) {
		super.processActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Any return from the details, selection or grid screens reloads the field from
			// storage.
			case RELATION:
				setValue(null);
				break;
			case RELATION_COUNTABLE:
				// The search screen returns a set of chosen document ids; each goes through
				// addDocument, so an id already linked has its count raised by one.
				if(data != null && data.hasExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENTS_ID_RESULT")) {
					HashSet<Long> documentsIds = (HashSet<Long>) data.getSerializableExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENTS_ID_RESULT");
					for (Long id : documentsIds) {
						addDocument(id);
					}
				}
				break;
			case SCAN_CODE:
				handleScanResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * A null intent is taken as a cancelled scan and ignored.
	 */
	private void handleScanResult(int requestCode, int resultCode, Intent data){
		// Check that the user hasn't cancelled the scan
		if (data != null) {
			Timber.i(data.getExtras().toString());
			final IntentResult scanResult = ZxingIntegrator.parseActivityResult(requestCode, resultCode, data);
			// A result the scanner integration cannot parse shows a toast and reports the intent
			// extras as a warning.
			if (scanResult == null) {
				Toast.makeText(context, context.getString(R.string.scan_result_parsing_error), Toast.LENGTH_LONG).show();
				DCExceptionManager.capture(this, Sentry.SentryEventLevel.WARNING, "ERROR in scan",
						"Intent extras", data.getExtras().toString());
			} else {
				String log = scanResult.getContents();
				// Camera scans never add directly; the user confirms from the snackbar.
				searchByQuery(log, false);
			}
		}
	}

	/**
	 * autoAdd true links the first match at once; false only offers it through the snackbar
	 * action.
	 */
	private void searchByQuery(final String query, final boolean autoAdd) {
		Timber.i("query = " + query);
		// Structures are reloaded from structureIds so the search covers exactly this field's
		// detail structures.
		final List<Structure> structuresToSearch = new ArrayList<>(structureIds.length);
		for (long id : structureIds) {
			structuresToSearch.add(StructureDAO.getInstance().findByPrimaryKey(id));
		}
		List<Document> results = DocumentDAO.getInstance().findSubmissionByStructuresFiltered(structuresToSearch, query);
		showScanResult(results, autoAdd);
	}

	private void showScanResult(List<Document> results, boolean autoAdd) {
		// Only the first match is offered, however many documents the query finds.
		if (!results.isEmpty()) {
			final Document docToAdd = results.get(0);
			Timber.i("docToAdd: " + docToAdd.getId());

			String path = docToAdd.getRepresentativeImageFilePath(0);
			// The file at the first representative image path becomes the icon; if it cannot be
			// decoded the snackbar shows no icon.
			final Drawable d = Drawable.createFromPath(path);
			final Drawable drawable = d != null ? resizeDrawable(d) : null;

			Snacky.Builder snackBarBuilder = Snacky.builder()
					.setActivty((Activity) context)
					.setMaxLines(10)
					.setText(DCRepresentation.getRepresentationWithoutImage(docToAdd, null, context))
					.setIcon(drawable);

			// An offered match waits indefinitely for the add action; an auto-added match shows a
			// timed confirmation.
			if(!autoAdd) {
				snackBarBuilder.setActionText(R.string.add_anything)
						.setActionTextColor(ContextCompat.getColor(context, android.R.color.white))
						.setActionTextTypefaceStyle(Typeface.BOLD)
						.setDuration(Snackbar.LENGTH_INDEFINITE)
						.setActionClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								RelationshipFieldView.this.addDocument(docToAdd.getId());
							}
						});
			} else {
				addDocument(docToAdd.getId());
				snackBarBuilder.setDuration(Snackbar.LENGTH_LONG);
			}
			snackBarBuilder.success().show();
		} else {
			// No match shows a timed error snackbar with a white error icon.
			IconDrawable snackBarIcon = new IconDrawable(context, MaterialIcons.md_error_outline)
					.sizeRes(R.dimen.icon_drawable_size)
					.colorRes(android.R.color.white);

			Snacky.builder()
					.setActivty((Activity) context)
					.setDuration(Snackbar.LENGTH_LONG)
					.setText(R.string.scan_not_found)
					.setIcon(snackBarIcon)
					.error()
					.show();
		}
	}

	// Scales the bitmap so that its longer side is 250px, keeping the aspect ratio
	private Drawable resizeDrawable(Drawable d) {
		final float maxD = 250f;
		final Bitmap b = ((BitmapDrawable) d).getBitmap();
		float finalW = maxD;
		float finalH = maxD;
		// Integer arithmetic: 400x800 gives width 400*250/800 = 125 and height 250; 1000x500 gives
		// height 500*250/1000 = 125 and width 250; a square becomes 250x250.
		if (b.getHeight() >= b.getWidth()) {
			finalW = b.getWidth() * 250 / b.getHeight();
		} else {
			finalH = b.getHeight() * 250 / b.getWidth();
		}
		final Bitmap bitmapResized = Bitmap.createScaledBitmap(b, (int) finalW, (int) finalH, false);
		return new BitmapDrawable(context.getResources(), bitmapResized);
	}

	private void addDocument(long documentIdToAdd) {
        // In single-value mode, a link to a different document is deleted first so at most one
        // stays; adding the same document again keeps its link.
        if (!multiple && !documentRelations.isEmpty()) {
            final Document keyAt = documentRelations.keyAt(0);
            if (keyAt.getId() != documentIdToAdd) {
                //Remove it
                removeDocument(keyAt);
            }
        }

		// The new document is linked only through relations whose detail structure matches its
		// structure.
		final Document docToAdd = DocumentDAO.getInstance().findByPrimaryKey(documentIdToAdd);
		for (StructureRelation structureRelation : structureRelations) {
			if (docToAdd.getStructureId().equals(structureRelation.getDetailStructureId())) {
                // An existing link for this master, detail and relation is reused; otherwise one
                // is created, and either way its count goes up by one, so a fresh link reaches 1
                // and a second scan reaches 2.
                DocumentRelation documentRelation = DocumentRelationDAO.getInstance().findByDetailIdRelId(
                        document.getId(), docToAdd.getId(), structureRelation.getId()
                );
                if (documentRelation == null) {
                    documentRelation = DocumentRelationDAO.getInstance().create(
                            new DocumentRelation(document.getId(), docToAdd.getId(), structureRelation.getId()));
                }
                documentRelation.incrementCount();
                documentRelations.put(docToAdd, documentRelation);

                // Adds the row to the countable adapter, so this path belongs to countable mode.
                countableAdapter.addDocument(docToAdd);

                refreshList();
				notifyAllChanged();
			}
		}
	}

    /**
     * Deletes the stored link, drops it from the map and refreshes the title; the list view itself
     * is not touched here.
     */
    private void removeDocument(Document documentToRemove) {
        final DocumentRelation documentRelation = documentRelations.get(documentToRemove);
        DocumentRelationDAO.getInstance().delete(documentRelation.getId());
        documentRelations.remove(documentToRemove);
        refreshTitle();
    }



	@Override
	public void enableDisableView(View view, boolean enabled) {
		super.enableDisableView(view, enabled);

		// Disabling hides the grid button; enabling shows it again only when the first relation
		// allows grid view.
		if (getGridButton() != null) {
			if (!enabled) {
				getGridButton().setVisibility(View.GONE);
			} else if (!structureRelations.isEmpty() && structureRelations.get(0).isGridview()) {
				getGridButton().setVisibility(View.VISIBLE);
			}
		}

		if (getSelectButton() != null) {
			// INVISIBLE keeps the button's space in the layout while read-only.
			getSelectButton().setVisibility(isReadonly() ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	public boolean isValid() {
		boolean valid = true;
		// A required field with no links fails first; only otherwise are linked documents checked,
		// and the first draft found fails validation.
		if (structureField.isRequiredForSubmit() && isEmpty()) {
			setErrorFromResource(R.string.validation_obligatory_error_msg);
			valid = false;
		} else if (!structures.isEmpty()) {
			List<Document> docs = DocumentDAO.getInstance().findDetails(document.getId(), structureField.getId());
			for (Document doc : docs) {
				if (doc.getStatus().equals(Document.DocumentStatusEnum.DRAFT)) {
					setErrorFromResource(R.string.validation_related_document_is_draft);
					valid = false;
					break;
				}
			}
		}
		return valid;
	}

	private void setErrorFromResource(int resId) {
		// Error resources take the field's display label as their format argument.
		errorMessage = String.format(context.getString(resId),
				structureField.getDisplayLabel());
	}

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(final Context context,
                                                             final StructureField field,
                                                             final ViewGroup parent,
                                                             final boolean isGridMode,
                                                             final boolean areLabelsInternal,
                                                             final Document document,
                                                             final Line line) {
        RelationshipFieldView relationshipFieldView = null;
        // A NullPointerException while building the field is reported and null is returned instead
        // of a view.
        try {
            relationshipFieldView =
                    new RelationshipFieldView(context, field, parent, isGridMode, document);
        } catch (final NullPointerException ex) {
            DCExceptionManager.exception(ex);
        }
        return relationshipFieldView;
    }

    private final DocumentRelationAdapter.OnItemClickListener itemClickListener = new DocumentRelationAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(Document doc) {
            // Finds the relation whose detail structure matches the clicked document, keeping the
            // last match; with no match the id stays -1 and the lookup below finds no link, so
            // nothing opens.
            Long relationId = -1L;
            for (StructureRelation structureRelation : structureRelations) {
                relationId =  doc.getStructureId().equals(structureRelation.getDetailStructureId()) ?
                        structureRelation.getId() : relationId;
            }
			DocumentRelation docRel = DocumentRelationDAO.getInstance().findByDetailIdRelId(
                    document.getId(), doc.getId(), relationId
            );
			if (docRel != null) {
				Log.d(TAG, "docrelId : " + docRel.getId());
				Intent intent = new Intent(context, DocumentActivity.class);
				intent.putExtra("doc_id", doc.getId());
				intent.putExtra("REL_ID", docRel.getId());
				intent.putExtra("IS_CREATE", false);
				// A read-only structure forces read-only opening; otherwise the field's own
				// read-only state decides.
				if (structureReadOnly.get(doc.getStructureId())) {
					intent.putExtra("IS_READ_ONLY", true);
				} else {
					intent.putExtra("IS_READ_ONLY", isReadonly());
				}
				activityResultHandler.requestActivityResult(RelationshipFieldView.this, DAConstants.DOCUMENT_ACTIVITY_DETAILS_REQUEST_CODE, intent);
			}
		}
	};

	private final DocumentRelationCountableAdapter.OnDocumentRelationCountableAdapterActionListener countableActionListener = new DocumentRelationCountableAdapter.OnDocumentRelationCountableAdapterActionListener() {

        @Override
        public Long onDecrement(final Document document) {
            // Each count handler returns the link's new count to the adapter, after notifying
            // listeners.
            final Long count = documentRelations.get(document).decrementCount();
            notifyAllChanged();
            return count;
        }

        @Override
        public Long onIncrement(final Document document) {
            final Long count = documentRelations.get(document).incrementCount();
            notifyAllChanged();
            return count;
        }

        @Override
        public Long onEditQuantity(final Document document, final Long newQuantity) {
            // A document without a link record reports a quantity of 0 and nothing is changed.
            final Long count = documentRelations.get(document) == null ? 0L :
                    documentRelations.get(document).setCount(newQuantity, true).longValue();
            notifyAllChanged();
            return count;
        }

        @Override
		public void onItemRemove(Document documentToRemove) {
            removeDocument(documentToRemove);
		}
	};

	/**
	 * Called by DocumentActivity while this field holds the external reader; each value is
	 * searched and its first match is added without asking.
	 */
	@Override
	public void onExternalReaderValue(String value) {
		searchByQuery(value, true);
	}
}
