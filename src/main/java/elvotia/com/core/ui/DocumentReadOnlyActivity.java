/*
 * Displays one stored document read-only and lets the user leave, or sign, save and upload it once
 * a signature has been captured. onCreate loads the document whose id arrives in the intent, wraps
 * it in a DocumentController, loads its pages into a MultipleFlipper and renders the current unit
 * of pages into the children of the page holder through buildPageViews. The sign button starts in
 * OK mode, which simply goes back. When a sub-activity started through requestActivityResult
 * returns with the signature request code, the result goes to the stored requester and the button
 * switches to sign mode. Pressing it then saves, optionally uploads and shows dialog 1.
 */
package elvotia.com.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.ui.document.DocumentController;
import elvotia.com.core.ui.document.DocumentField;
import elvotia.com.core.ui.document.DocumentPage;
import elvotia.com.core.ui.document.MultipleFlipper;
import elvotia.com.core.ui.fieldview.DurationFieldView;
import elvotia.com.core.ui.fieldview.ImageFieldView;
import elvotia.com.core.ui.fieldview.RelationshipFieldView;
import elvotia.com.core.ui.fieldview.SignatureFieldView;
import elvotia.com.core.util.GridModeHelper;
import elvotia.com.core.util.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that manage {@code DocumentController} in order to perform read only actions on it
 *
 */
public class DocumentReadOnlyActivity extends BaseActivity implements ActivityResultHandler {

	private DocumentController controller;
	private MultipleFlipper<DocumentPage> flipper;
	/**
	 * Loaded once in onCreate; the relation buttons and saveAndUpload read its id, structure and
	 * status.
	 */
	private Document document;
	private Button signButton;
	private long documentId;
	/**
	 * Holds one requester at a time; onActivityResult clears it after handing over a single
	 * result.
	 */
	private ActivityResultRequester pendingRequester;
	private ViewGroup pageHolder;
	/**
	 * Each relation found while rendering relationship fields is appended here; nothing in this
	 * class removes entries.
	 */
	private ArrayList<StructureRelation> relations;
    /**
     * Stays false until a signature result arrives. It picks the button mode and decides whether
     * the last signature field is drawn live.
     */
    private boolean signatureConfirmed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();

		setContentView(R.layout.document_readonly_activity);
		relations = new ArrayList<StructureRelation>();
		// When the extra is absent, -1 is the id passed to the lookup below.
		documentId = intent.getLongExtra("doc_id", -1);
		setTitle(R.string.doc_read_scr_title);
		try {
			document = DocumentDAO.getInstance().findByPrimaryKey(documentId);
			if (document == null) {
				alert(getString(R.string.document_not_found_msg));
				finishWithResult(RESULT_CANCELED);
			} else {
				pageHolder = (ViewGroup) findViewById(R.id.page_holder);
				controller = new DocumentController(this, document, true);
				flipper = new MultipleFlipper<DocumentPage>();
                // The button must be found before setSignatureConfirmed runs at the end of this
                // branch, because that method dereferences it.
                signButton = (Button) findViewById(R.id.sign_button);
				for (DocumentPage page : controller.getPages()) {
					flipper.add(page);
				}
				if (!isCleanStart)
					flipper.setCurrentChildIndex(savedInstanceState.getInt("current_page"));
				int visibleChildCount = pageHolder.getChildCount();
				if (getVisiblePageCount() < visibleChildCount) {
					visibleChildCount--;
					for (int i = visibleChildCount; i >= getVisiblePageCount(); i--) {
						pageHolder.getChildAt(i).setVisibility(View.GONE);
					}
				}
				// Each flipper unit holds as many pages as getVisiblePageCount reports, so one
				// unit fills every holder.
				flipper.setPagesPerUnit(getVisiblePageCount());
				buildPageViews(flipper.getCurrentUnit());
                // Starts in OK mode. Sign mode is entered only from onActivityResult.
                setSignatureConfirmed(false);
			}
		} catch (DAOException e) {
			e.printStackTrace();
			alert(e.toString());
			finishWithResult(RESULT_CANCELED);
		}

	}

    /**
     * Initialize the sign button
     * @param isSignatureConfirmed flag for signature confirmation state
     * */
    public void setSignatureConfirmed(boolean isSignatureConfirmed) {
        // Only the button is updated; already rendered page views keep the mode they were built
        // with until buildPageViews runs again.
        signatureConfirmed = isSignatureConfirmed;
        if(signatureConfirmed) {
            signButton.setOnClickListener(signClickListener);
            signButton.setText(R.string.sign);
        } else {
            signButton.setText(R.string.ok);
            signButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Finish the current activity, returning the launching intent with the given result code
     *
     * @param resultCode corresponding result code
     */
	private void finishWithResult(int resultCode) {
		// The launching intent is handed back, so the caller receives its own extras, such as
		// doc_id, with the result code.
		setResult(resultCode, getIntent());
		finish();
	}

    /**
     * Return the visible page count
     *
     * @return the larger of the page holder's child count and the document's page count
     */
	private int getVisiblePageCount() {
		int visibleCount = pageHolder.getChildCount();
		// With 2 holders and 3 pages this returns 3; with 4 holders and 3 pages it returns 4.
		// Before the controller exists, it returns the holder count.
		return Math.max(visibleCount, controller != null ? controller.getPages().size() : visibleCount);
	}

    /**
     * Build page views
     * @param pages is the list of page views
     * */
	private void buildPageViews(List<DocumentPage> pages) {
		ViewGroup pageView = null;
		float dip2Pix = getResources().getDisplayMetrics().density;

		int visiblePage = getVisiblePageCount();

		// Every holder is emptied first, so calling this again replaces the content instead of
		// stacking it.
		for (int i = 0; i < pageHolder.getChildCount(); i++) {
			Log.d("DATA","pageHolders Children "+pageHolder.getChildCount());
			pageView = (ViewGroup) pageHolder.getChildAt(i);
			pageView.removeAllViews();
		}
		// Expects pages to have at least getVisiblePageCount() entries. Null entries get neither
		// fields nor a divider.
		for (int i = 0; i < visiblePage; i++) {
			// A 1px divider, inset 10 on each side, is added after the page's fields.
			View line = new View(this);

			line.setBackgroundResource(R.color.black);

			LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
			lineParams.setMargins(10,0,10,0);
			line.setLayoutParams(lineParams);

			// Page i goes to holder i; pages beyond the last holder go on in the last one.
			if (i < pageHolder.getChildCount())
				pageView = (ViewGroup) pageHolder.getChildAt(i);
			DocumentPage page = pages.get(i);
			if (page != null) {

				List<DocumentField> fields = page.getFields();
				// Display each field depending on its type
				Log.d("DATA","size of list "+fields.size());
				for (DocumentField fld : fields) {
					Log.d("DATA", "Field Id" + fld.getId());
					LinearLayout linearLayout = new LinearLayout(this);
					linearLayout.setPadding(0,0,0,5);
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					detailParams.setMargins(10,0,10,0);
					// Shading follows the field id, not its position. Ids 4 and 6 are both light
					// gray even when they are adjacent, and id 7 is white.
					if(fld.getId()%2 == 0)
						linearLayout.setBackgroundColor(Color.LTGRAY);
					else
						linearLayout.setBackgroundColor(Color.WHITE);

					String fieldText = fld.getSfWrapper().getStructureField().getDisplayLabel();

					// The live signature editor is used only when no signature is confirmed yet,
					// the flipper is on its last unit, and this field is both the page's last
					// field and a signature wrapper. Every other signature field falls through to
					// the thumbnail branch.
					if(!signatureConfirmed && (flipper.isLast() && fields.size() > 0 )&& (fld.equals(fields.get(fields.size()-1))
                            && (fld.getSfWrapper() instanceof SignatureFieldView))) {
					    // Display the signature field in edit mode (so that user can edit it, if the document is in draft mode,
						// if that document has been signed, only display it.
						((SignatureFieldView)fld.getSfWrapper()).setReadOnly(!document.isDraft());
						// Readonly mode follows the draft flag, so a signed document shows the
						// signature without allowing edits.
						fld.getSfWrapper().display();
						linearLayout.addView(fld.getSfWrapper().getView());
					} else {
						if (fld.getSfWrapper() instanceof ImageFieldView || fld.getSfWrapper() instanceof SignatureFieldView) {

							TextView labelView = new TextView(this);
							labelView.setText(fieldText);
							labelView.setTypeface(null, Typeface.ITALIC);
							linearLayout.addView(labelView, detailParams);

							// For image and signature wrappers, the value is a file path, which is
							// reused as the thumbnail source.
							fieldText = fld.getSfWrapper().getValue();
							Log.d("DATA","IMAGE PATH"+fieldText);
							// Display the thumbnail
							if (!TextUtils.isEmpty(fieldText)) {
								float dp2Pix = getResources().getDisplayMetrics().density;
								// A density of 0 falls back to 1, so the thumbnail is never sized
								// 0x0.
								if (dp2Pix == 0) {
									dp2Pix = 1;
								}
								ImageView entire = new ImageView(this);
								// The memory cache is skipped, so a file rewritten at the same
								// path is read again from disk.
								Picasso.with(this).load(new File(fieldText)).skipMemoryCache().fit().centerCrop().skipMemoryCache().into(entire);
								// A 96dp square. For example, density 2.0 gives 192x192 px and
								// density 1 gives 96x96 px.
								linearLayout.addView(entire, new LinearLayout.LayoutParams((int) (96.0f * dp2Pix), (int) (96.0f * dp2Pix)));
							}

						} else if (fld.getSfWrapper() instanceof DurationFieldView) {
							// Duration fields show getValue, while the generic branches show
							// getLabel.
							String fieldValue = fld.getSfWrapper().getValue();
							TextView labelView = new TextView(this);
							labelView.setText(fieldText);
							labelView.setTypeface(null, Typeface.ITALIC);
							TextView valueView = new TextView(this);
							valueView.setText(fieldValue);
							linearLayout.addView(labelView, detailParams);
							linearLayout.addView(valueView, detailParams);

						} else if (fld.getSfWrapper() instanceof RelationshipFieldView) {
							// A relationship field becomes a button only when its relation id
							// resolves. Otherwise it falls back to plain label and value text.
							StructureRelation relation = StructureRelationDAO.getInstance().findByPrimaryKey(
									fld.getStructureField().getRelationId());
							if (relation != null) {
								relations.add(relation);
								// pageView is the holder for this page index, which becomes the
								// parent for the button's layout params.
								Button button = createRelationButton(pageView, relation, fld.getStructureField().getId());
								linearLayout.addView(button);
							} else {
								String fieldValue = fld.getSfWrapper().getLabel();
								TextView labelView = new TextView(this);
								labelView.setText(fieldText);
								labelView.setTypeface(null, Typeface.ITALIC);
								TextView valueView = new TextView(this);
								valueView.setText(fieldValue);
								linearLayout.addView(labelView, detailParams);
								linearLayout.addView(valueView, detailParams);
							}
						} else {
							String fieldValue = fld.getSfWrapper().getLabel();
							TextView labelView = new TextView(this);
							labelView.setText(fieldText);
							labelView.setTypeface(null, Typeface.ITALIC);
							TextView valueView = new TextView(this);
							valueView.setText(fieldValue);
							linearLayout.addView(labelView, detailParams);
							linearLayout.addView(valueView, detailParams);

						}
					}
					// Each field block goes into the holder for this page. Pages past the last
					// holder keep appending to that last holder.
					pageView.addView(linearLayout);
				}
				pageView.addView(line);
			}
		}
	}

    /**
     * Create a button that opens the documents of a relation
     * @param pageView the parent used to inflate the button layout
     * @param relation the relation the button opens
     * @param structureFieldId the relationship field the button stands for
     * @return the corresponding button
     * */
	private Button createRelationButton(ViewGroup pageView, final StructureRelation relation, final long structureFieldId) {
		// Inflating with the parent but without attaching gives the button proper layout params;
		// the caller adds it to the field block.
		View buttonLayout = getLayoutInflater().inflate(R.layout.relation_button, pageView, false);
		final Button button = (Button) buttonLayout.findViewById(R.id.relationButton);

		try {
			// Set the icon if there is one
			Structure structure = StructureDAO.getInstance().findByPrimaryKey(relation.getDetailStructureId());
			if (structure != null && !TextUtils.isEmpty(structure.getIconUrl()) && !TextUtils.isEmpty(structure.getIconName())) {
				// The icon is read from the app image folder for that structure id, under the
				// icon's file name.
				String iconPath = IOUtils.getAppImageDir("" + structure.getId()) + File.separatorChar + structure.getIconName();
				Picasso.with(getApplicationContext()).load(new File(iconPath)).placeholder(R.drawable.ic_action_paste_light).into(new Target() {
					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {

					}

					@SuppressWarnings("deprecation")
					@Override
					public void onBitmapLoaded(Bitmap bitmapPic, Picasso.LoadedFrom from) {
						Drawable d = new BitmapDrawable(getResources(), bitmapPic);
						button.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
					}

					@SuppressWarnings("deprecation")
					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						// When the file cannot be read, the default paste icon is placed on the
						// left instead.
						Drawable draw = getResources().getDrawable(R.drawable.ic_action_paste_light);
						button.setCompoundDrawablesWithIntrinsicBounds(draw, null, null, null);
					}
				});
			}
		} catch (Exception e) {
			// Any failure in the lookup or load setup is reported, and the button falls back to
			// the default icon.
			Crashlytics.logException(e);
			Drawable draw = getResources().getDrawable(R.drawable.ic_action_paste_light);
			button.setCompoundDrawablesWithIntrinsicBounds(draw, null, null, null);
		}

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Grid relations open through GridModeHelper with the parent document's id,
				// structure and version. Other relations open DetailsActivity in read-only mode
				// for this field.
				if (relation.isGridview()) {
					GridModeHelper.openNextSubDocument(DocumentReadOnlyActivity.this, document.getId(), document.getStructureId(),
							document.getStructureVersion(), relation);
				} else {
					Intent intent = new Intent(DocumentReadOnlyActivity.this, DetailsActivity.class);
					intent.putExtra("doc_id", document.getId());
					intent.putExtra("sf_id", structureFieldId);
					intent.putExtra("read_only", true);
					startActivity(intent);
				}
			}
		});

		return button;
	}

    /**
     * Creates the dialog shown after the document has been signed
     *
     * @param id the dialog id
     * @return the corresponding dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Id 1 is the post-sign dialog requested by signClickListener.
            case 1:
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // The home button goes home only. Any other button goes home and then
                            // opens my items.
                            case SaveItemDialogBuilder.BUTTON_HOME:
                                ActivityActions.SWITCH_TO_HOME.perform(DocumentReadOnlyActivity.this);
                                break;

                            default:
                                ActivityActions.SWITCH_TO_HOME.perform(DocumentReadOnlyActivity.this);
                                ActivityActions.MY_ITEMS.perform(DocumentReadOnlyActivity.this);
                        }
                    }
                };
                SaveItemDialogBuilder builder = new SaveItemDialogBuilder(this,false);
                builder.setOnButtonClickListener(listener);
                dialog = builder.getDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Returns this activity as context
     *
     * @return the context
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Request an activity result dedicated to the given requester
     *
     * @param requester  {@code ActivityResultRequester}
     * @param reference  request code
     * @param newIntent start activity intent
     */
    @Override
    public void requestActivityResult(ActivityResultRequester requester, int reference, Intent newIntent) {
        // Overwrites any earlier requester, so only the latest request receives a result.
        pendingRequester = requester;
        startActivityForResult(newIntent, reference);
    }

    /**
     * Manage activity result on sub activity end
     *
     * @param requestCode corresponding request code
     * @param resultCode  corresponding result code
     * @param data other data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logInfo("onActivityResult");
        // Results with no pending requester go to the base class.
        if (pendingRequester != null) {
            pendingRequester.processActivityResult(requestCode, resultCode, data);
            pendingRequester = null;
            // A signature request turns on sign mode whatever the result code. The requester has
            // already processed the data by then.
            switch (requestCode) {
                case ActivityResultRequester.TAKE_SIGNATURE_REQUEST:
                    setSignatureConfirmed(true);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Saving happens before the dialog; a failed save alerts and finishes the activity, but
     * showDialog(1) still follows.
     */
    private final View.OnClickListener signClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveAndUpload(false);

            showDialog(1);
        }
    };

    /**
     * The signed argument is not read. The controller is always asked to save with false.
     */
    private void saveAndUpload(Boolean signed) {
        try {
            // Create document and its values
            controller.saveDocument(false);
            // Upload documents
            if (getApp().getSettings().isUploadOnSave()) {
                document.setStatus(Document.DocumentStatusEnum.UPLOADING);
                DocumentDAO.getInstance().updateWithId("status", String.valueOf(Document.DocumentStatusEnum.UPLOADING.ordinal()), document.getId(), false);
                PictBaseApplication.getInstance().uploadDocuments();
                // The toast uses the plural form for a count of one, because only this document
                // was queued.
                inform(getResources().getQuantityString(R.plurals.uploading_documents, 1, 1));
            }
        } catch (DAOException e) {
            e.printStackTrace();
            // A save failure shows the error inside the save-error message and finishes with
            // RESULT_CANCELED.
            alert(String.format(getString(R.string.document_save_error), e.toString()));
            finishWithResult(RESULT_CANCELED);
        }
    }
}
