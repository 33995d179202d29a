package elvotia.com.core.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.DocumentsActivity;
import elvotia.com.core.ui.adapters.AbstractDocumentAdapter;
import elvotia.com.core.ui.adapters.GridViewAdapter;
import elvotia.com.core.ui.adapters.MixedViewAdapter;
import elvotia.com.core.ui.adapters.SimpleViewAdapter;
import elvotia.com.core.ui.filter.ItemFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment for displaying document list
 */
public abstract class AbstractDocumentsFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Points at whichever of listView or gridView changeViewAdapter last made visible; stays null
	 * until then.
	 */
	protected AbsListView absListView = null;
	private ListView listView = null;
	private GridView gridView = null;
	private View emptyView = null;
	private View rootView = null;
	private SimpleViewAdapter simpleAdapter = null;
	private MixedViewAdapter mixedAdapter = null;
	private GridViewAdapter gridAdapter = null;
	protected AbstractDocumentAdapter currentAdapter = null;
	private ItemFilter.VIEW_TYPE viewType = null;
	/**
	 * Set in onActivityCreated; until then refreshList only logs and drops the cursor it was
	 * given.
	 */
	private boolean activityCreated = false;
	private boolean actionModeEnabled = false;
	private ActionMode actionMode = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.documents_fragment, container, false);
	      
        return rootView;
    }
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        activityCreated = true;

        // initControls must run first, because changeViewAdapter dereferences listView and
        // gridView. If refreshList has not built the adapters yet, the chosen view gets a null
        // adapter.
        initControls(savedInstanceState);
        viewType = Settings.getInstance().getItemsViewType();
        changeViewAdapter(viewType);
	}
  
	protected void initControls(Bundle b) {
		listView = (ListView) rootView.findViewById(R.id.list);
		gridView = (GridView) rootView.findViewById(R.id.grid);
		emptyView = rootView.findViewById(android.R.id.empty);

        registerForContextMenu(listView);
        registerForContextMenu(gridView);
        
	    if (emptyView != null) {
	        listView.setEmptyView(emptyView);
	        gridView.setEmptyView(emptyView);
	    }
	    
	    listView.setOnItemClickListener(this);
	    gridView.setOnItemClickListener(this);
	}
	
    @Override
	public void onDestroy() {
		freeResources();

        super.onDestroy();
	}

	/**
	 * Once an adapter is current, all three swap to the new cursor, since changeCursor closes the
	 * old one they share. Otherwise all three adapters are built on the same cursor so a later
	 * view-type switch needs no reload.
	 */
	public void refreshList(Cursor c, Context context) {
		if (currentAdapter != null && activityCreated) {
			simpleAdapter.changeCursor(c);
			mixedAdapter.changeCursor(c);
			gridAdapter.changeCursor(c);
			currentAdapter.notifyDataSetChanged();
		}
		else if (activityCreated && getActivity() != null) {
			simpleAdapter = new SimpleViewAdapter(getActivity(), this, c);
			mixedAdapter = new MixedViewAdapter(getActivity(), this, c);
			gridAdapter = new GridViewAdapter(getActivity(), this, c);

            // refresh app menu
            ((DocumentsActivity)getActivity()).updateViewMode(viewType);
		}
		else {
			Log.d("tag", "Activity not created yet");
		}
	}

	/**
	 * viewType must be non-null, because switching on a null enum throws NullPointerException.
	 * Each case hides the other view, and the chosen one is shown at the end.
	 */
	public void changeViewAdapter(ItemFilter.VIEW_TYPE viewType) {
		this.viewType = viewType;

        switch (viewType) {
            case MIXED_VIEW:
                currentAdapter = mixedAdapter;

                gridView.setVisibility(View.GONE);
                listView.setAdapter(currentAdapter);
                absListView = listView;
                break;

            case GRID_VIEW:
                currentAdapter = gridAdapter;

                listView.setVisibility(View.GONE);
                gridView.setAdapter(currentAdapter);
                absListView = gridView;
                break;

            default:
                currentAdapter = simpleAdapter;

                gridView.setVisibility(View.GONE);
                listView.setAdapter(currentAdapter);
                absListView = listView;
                break;
        }

		absListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Detaches the cursor from all three adapters, including hidden ones, since they were all
	 * built on the same cursor.
	 */
	public void freeResources() {
		if (mixedAdapter != null) {
			mixedAdapter.changeCursor(null);
		}
		if (simpleAdapter != null) {
			simpleAdapter.changeCursor(null);
		}
		if (gridAdapter != null) {
			gridAdapter.changeCursor(null);
		}
	}

	/**
	 * Retourne l'id du menu contextuel du mode action
	 * 
	 * @return id du menu contextuel du mode action
	 */
	protected abstract int getActionModeMenuLayout();
	
	/**
	 * Action lorsqu'un item est sélectionné
	 * 
	 * @param documentId id sélectionné
	 */
	protected abstract void onItemClicked(long documentId);
	
	/**
	 * Activation/Désactivation du mode action
	 * 
	 * @param enable Etat activé/désactivé
	 */
	public void setActionMode(boolean enable) {
		// Does nothing when the requested state is already active or no view or adapter is set
		// yet.
		if (absListView != null && currentAdapter != null && enable != actionModeEnabled) {
			// The list gives up focus while in action mode and takes it back on exit.
			absListView.setFocusable(!enable);
			currentAdapter.setActionModeEnabled(enable);
			
			if (enable) {
				absListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				
				actionMode = absListView.startActionMode(new ActionMode.Callback() {
					
					// Reached when the mode closes from outside, for example by back or done.
					// Resetting the flag lets a later setActionMode(true) pass the guard.
					@Override
					public void onDestroyActionMode(ActionMode mode) {
						stopActionMode();
						
						actionModeEnabled = false;
					}
					
					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						mode.setTitle(getActivity().getString(R.string.selectDocuments));
												
						getActivity().getMenuInflater().inflate(
								getActionModeMenuLayout(), menu);

						currentAdapter.notifyDataSetChanged();
						return true;
					}
					
					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						return false;
					}
					
					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
						boolean finish = false;
						List<Long> docIds = new ArrayList<Long>();
						List<Long> savedDocIds = new ArrayList<Long>();
						
						// find selected items in list
						SparseBooleanArray chosenDocuments = absListView.getCheckedItemPositions();
						if (chosenDocuments != null) {
							for (int i = 0; i < chosenDocuments.size(); i++) {
								if (chosenDocuments.valueAt(i)) {
									Document d = (Document)currentAdapter.getItem(chosenDocuments.keyAt(i));
									if (d != null) {
										docIds.add(d.getId());
										
										if (d.isSaved()) {
											savedDocIds.add(d.getId());
										}
									}
								}
							}
						}
						
						// without selection, any other action closes the mode
						boolean processed = true;
						// The subclass hook only sees a non-empty selection. With nothing
						// selected, processed stays true, so any item other than select all or
						// none closes the mode.
						if (!docIds.isEmpty()) {
							processed = processActionModeSelectedItems(item, docIds, savedDocIds);
						}
						int id = item.getItemId();
						if (id == R.id.selectAll) {
							// select all
							if (rootView != null) {
								for (int i = 0; i < currentAdapter.getCount(); i++) {
									absListView.setItemChecked(i, true);
								}
							}
							
							if (currentAdapter != null) {
								currentAdapter.checkAll();
							}
							
							currentAdapter.notifyDataSetChanged();
							updateActionModeTitle();
						} else if (id == R.id.selectNone) {
							// select none
							clearSelection();
							
							currentAdapter.notifyDataSetChanged();
							
							updateActionModeTitle();
						} else {
							// Only items other than select all and select none can finish the
							// mode, and only when the hook asked for it.
							finish = processed;
						}

						if (finish) {
							mode.finish(); // Action picked, so close the CAB
						}
						
						return finish;
					}
					;});
			}
			else {
				// mode cancelled
				stopActionMode();
				
				if (actionMode != null) {
					actionMode.finish();
				}				
			}
			
			actionModeEnabled = enable;
		}
	}
	
	/**
	 * Traitement d'un event de mode d'action
	 * 
	 * @param menuItem Item cliqué
	 * @param documentIds id des items du titre courant sélectionnés
	 * @param savedDocumentIds id des items sauvegardés du titre courant sélectionnés
	 * @return true si le mode d'action doit être terminé dans la foulée
	 */
	protected boolean processActionModeSelectedItems(MenuItem menuItem, List<Long> documentIds, List<Long> savedDocumentIds) {
		// By default the mode stays open; subclasses override to act on the selection.
		return false;
	}
	
	/**
	 * Effacement de la sélection
	 */
	private void clearSelection() {
		// Clears both the adapter's checked state and the list's, keeping the two in step.
		if (currentAdapter != null) {
			currentAdapter.clearCheckedItem();
		}
		
		if (absListView != null) {
			absListView.clearChoices();
		}
	}
	
	/**
	 * Sortie du mode action
	 */
	protected void stopActionMode() {
		// Requires currentAdapter and absListView to be set. CHOICE_MODE_NONE sends later taps
		// back to onItemClicked.
		currentAdapter.clearCheckedItem();
		currentAdapter.setActionModeEnabled(false);
		currentAdapter.notifyDataSetChanged();
		
		absListView.clearChoices();
		absListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
	}
	
	/**
	 * Mise à jour de la sélection
	 * 
	 * @param position position à mettre à jour
	 * @param checked état de sélection
	 * @param refreshDisplay true pour mettre à jour immédiatement l'affichage
	 */
	public void updateCheckedItem(int position, boolean checked, boolean refreshDisplay) {
		absListView.setItemChecked(position, checked);

		// Pass false when updating many positions, then refresh once.
		if (refreshDisplay) {
			currentAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Traitement de click sur un item
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With multiple choice the list toggles the check before calling this listener, so
		// isItemChecked returns the new state.
		if (actionModeEnabled) {
			updateActionModeTitle();
			
			boolean selected = absListView.isItemChecked(position);
			currentAdapter.updateCheckedItem(view, position, selected);
		}
		else {
			onItemClicked(currentAdapter.getItemId(position));
		}
	}
	
	/**
	 * Mise à jour du titre du mode action en fonction des items sélectionnés
	 */
	private void updateActionModeTitle() {
		if (actionMode != null) {
			SparseBooleanArray chosenDocuments = absListView.getCheckedItemPositions();

			if (chosenDocuments != null) {
				int nbSelectedItems = 0;
				for (int i = 0; i < chosenDocuments.size(); i++) {
					if (chosenDocuments.valueAt(i)) {
						nbSelectedItems++;
					}
				}
				
				// The count of true entries becomes the title, for example three checked gives
				// "3". Zero falls back to the prompt string.
				actionMode.setTitle(nbSelectedItems > 0 ? Integer.toString(nbSelectedItems) : 
					getActivity().getString(R.string.selectDocuments));
			}
		}
	}
}
