/*
 * Hosts the four-step NFC admin wizard and moves tag data between it and the NFC hardware. All
 * steps share one model, serialized as JSON in step 0's bundle. The last completed configuration,
 * stored in Settings, seeds the wizard with a fresh random id. While the activity is in the
 * foreground, every discovered tag comes back through onNewIntent. A tag either loads its
 * configuration into the wizard, which returns to the first step, or, once the wizard is complete
 * and the waiting dialog is up, gets the model written to it in the background.
 */
package elvotia.com.core.ui.nfc;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.github.fcannizzaro.materialstepper.style.DotStepper;

import elvotia.com.core.R;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.ActivityResultHandler;
import elvotia.com.core.ui.ActivityResultRequester;
import elvotia.com.core.util.NFCHelper;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;

public class NFCAdminActivity extends DotStepper implements ActivityResultHandler {

	/**
	 * The one requester waiting for the pending activity result; it is cleared once the result is
	 * delivered.
	 */
	private ActivityResultRequester resultRequester;

	private IntentFilter[] intentFilters;
	private NFCModel nfcModel;
	private PendingIntent pendingIntent;
	private NfcAdapter nfcAdapter;

	private Dialog waitingDialog;
	/**
	 * Decides whether the next tag is written to (true) or read from (false). It is set only when
	 * the waiting dialog opens for a valid model and cleared when a tag arrives or the dialog is
	 * dismissed.
	 */
	private boolean waitingForTag = false;
	private Tag nfcTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// With no saved configuration the wizard starts from a default model. Otherwise the saved
		// one is reused under a new UUID, so a copied configuration gets its own id.
		String json = Settings.getInstance().getLastConfigNfc();
		if (TextUtils.isEmpty(json)) {
			nfcModel = new NFCModel();
		} else {
			nfcModel = new NFCModel(json);
			nfcModel.setId(UUID.randomUUID().toString());
		}
		setStateAdapter();
		addSteps();

		setTitle(getString(R.string.nfc_admin_title));

		super.onCreate(savedInstanceState);

		setSupportActionBar(getToolbar());
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getToolbar().setBackgroundColor(ContextCompat.getColor(this, R.color.white));
		getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Handle the back button event
				onBackPressed();
			}
		});

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// FLAG_ACTIVITY_SINGLE_TOP makes a discovered tag go to this running instance through
		// onNewIntent instead of starting a new activity.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		IntentFilter discoveredTag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		IntentFilter discoveredFormat = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

		intentFilters = new IntentFilter[]{discoveredTag, discoveredFormat};
	}

	private void addSteps() {


		try {
			addStep(NFCAdminActionFragment.newInstance());
			addStep(NFCAdminOptionFragment.newInstance());
			addStep(NFCAdminStructureFragment.newInstance());
			addStep(NFCAdminPrefillFragment.newInstance());
			// The scan time is zeroed before the model is serialized into step 0's shared bundle.
			nfcModel.setScanTime(0L);

			getStepDataFor(0).putString("nfc_model", nfcModel.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void simulateOnNext() {
		// Clicking the stepper's own Next and Previous buttons from code lets a step skip itself
		// as if the user had tapped them.
		onClick(mNext);
	}

	public void simulateOnPrevious() {
		onClick(mPrev);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is null on devices without NFC. Foreground dispatch is enabled only while
		// resumed and disabled again in onPause.
		if (nfcAdapter != null)
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (nfcAdapter != null)
			nfcAdapter.disableForegroundDispatch(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// loadModel reads the tag extra through getIntent, so the new intent must be stored
			// first.
			setIntent(intent);

			try {
				// Any failure to read or parse the tag, of whatever type, is reported as an
				// incorrect tag.
				loadModel(NFCHelper.readFromIntent(intent));
			} catch (Exception e) {
				e.printStackTrace();
				showError(getString(R.string.nfc_error_incorrect_tag));
			}
		}
	}


	private void showError(String message) {
		if (!TextUtils.isEmpty(message)) {
			ForegroundColorSpan snackBarTextColor = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.snack_alert));
			SpannableStringBuilder snackBarText = new SpannableStringBuilder(message);
			// The span covers the whole message, from 0 to its length, to color all of it.
			snackBarText.setSpan(snackBarTextColor, 0, snackBarText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			Snackbar.make(findViewById(android.R.id.content), snackBarText, Snackbar.LENGTH_LONG).show();
		}
	}

	private void showSuccess(String message) {
		if (!TextUtils.isEmpty(message)) {
			ForegroundColorSpan snackBarTextColor = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.snack_success));
			SpannableStringBuilder snackBarText = new SpannableStringBuilder(message);
			snackBarText.setSpan(snackBarTextColor, 0, snackBarText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			Snackbar.make(findViewById(android.R.id.content), snackBarText, Snackbar.LENGTH_LONG).show();
		}
	}

	private void loadModel(NFCModel model) {
		// In write mode the model parsed from the tag is ignored; the tag object itself is taken
		// from the intent and overwritten.
		if (waitingForTag) {
			nfcTag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (nfcTag != null) {
				waitingForTag = false;
				writeToTag();
			} else {
				showError(getString(R.string.nfc_error_incorrect_tag));
			}
		} else {
			// A tag with no readable model starts a blank configuration. A tag with a model sets
			// the existing_tag flag in step 2's bundle.
			if (model == null)
				model = new NFCModel();
			else
				getStepDataFor(2).putBoolean("existing_tag", true);

			nfcModel = model;
			nfcModel.setScanTime(0L);

			try {
				// The parsed model replaces the wizard's shared JSON, so every step shows the
				// tag's configuration when it is next visible.
				getStepDataFor(0).remove("nfc_model");
				getStepDataFor(0).putString("nfc_model", nfcModel.toJson().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			init();
			getToolbar().setBackgroundColor(ContextCompat.getColor(this, R.color.white));
			// Three steps back leads from the last of the four steps to the first, so the admin
			// walks through the loaded configuration from the start.
			onPrevious();
			onPrevious();
			onPrevious();
			showSuccess(getString(R.string.nfc_inform_tag_loaded));
		}
	}

	@Override
	public void onComplete(Bundle complete) {
		super.onComplete(complete);
		// The last step's onNext has already written the final JSON to step 0. It is saved as the
		// starting point for the next launch and parsed into the model to be written.
		String json = getStepDataFor(0).getString("nfc_model");
		Settings.getInstance().setLastNFCConfig(json);
		nfcModel = new NFCModel(json);
		showWaitingDialog();
	}

	private void showWaitingDialog() {
		// An invalid model never enters write mode, so a tag scanned afterwards is loaded instead.
		if (!nfcModel.isValid()) {
			showError(getString(R.string.nfc_error_incorrect_settings));
		} else {
			waitingForTag = true;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.nfc_inform_waiting_tag));
			builder.setView(getLayoutInflater().inflate(R.layout.image_dialog, null));
			builder.setCancelable(true);
			// Dismissing the dialog leaves write mode, so a later tag is read rather than
			// overwritten.
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					waitingForTag = false;
				}
			});
			waitingDialog = builder.create();
			// Showing a dialog for an activity that is finishing would fail, so it is skipped in
			// that case.
			if (!isFinishing()) {
				waitingDialog.show();
			}
		}
	}

	private void writeToTag() {
		new AsyncTask<Void, Void, Boolean>() {
			ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Runs on the UI thread before the write, closing the waiting prompt.
				waitingDialog.dismiss();
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				// publishProgress from the background thread leads to onProgressUpdate on the UI
				// thread, which shows a non-cancelable progress dialog for the whole write.
				publishProgress();
				// The result stays true only if the write returns normally; any exception turns it
				// false.
				boolean result = true;
				try {
					nfcModel.setScanTime(0L);
					NFCHelper.write(nfcModel.toJson().toString(), nfcTag);
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				} catch (FormatException e) {
					e.printStackTrace();
					result = false;
				} catch (JSONException e) {
					e.printStackTrace();
					result = false;
				} catch (Exception e) {
					e.printStackTrace();
					result = false;
				}
				return result;
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				showProgressDialog(values);
			}

			protected void showProgressDialog(Void... values) {
				if (!isFinishing()) {
					progressDialog = new ProgressDialog(NFCAdminActivity.this);
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.setMessage("N'éloignez pas le téléphone du tag NFC.");
					progressDialog.show();
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onWriteResult(result);
			}

			// Runs on the UI thread through onPostExecute, closing the progress dialog if it was
			// shown, then reporting success or failure.
			protected void onWriteResult(Boolean result) {
				if (progressDialog != null)
					progressDialog.dismiss();
				if (result)
					showSuccess(getString(R.string.nfc_success_write_tag));
				else
					showError(getString(R.string.nfc_error_write_tag));
			}
		}.execute();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void requestActivityResult(ActivityResultRequester requester, int code, Intent intent) {
		resultRequester = requester;
		startActivityForResult(intent, code);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A registered requester receives the result and is then dropped; with none registered,
		// the default handling runs.
		if (resultRequester != null) {
			resultRequester.processActivityResult(requestCode, resultCode, data);
			resultRequester = null;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
