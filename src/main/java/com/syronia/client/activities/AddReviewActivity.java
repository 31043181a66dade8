/*
 * Lets the user rate and review a service identified by the SERVICES extra and named by the NAME
 * extra, sending rating, comment and, for anonymous users, an e-mail as a PostServiceReview
 * request. One shared text watcher on the comment and e-mail fields reruns checkSubmitEnabled on
 * every edit. The answer arrives in handle, which reports RESULT_OK only when the database was
 * updated and finishes on any success.
 */
package com.syronia.client.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.activities.fragments.SyroniaDialogFragment;
import com.syronia.client.interactions.net.PostServiceReview;
import com.syronia.client.interactions.net.PostServiceReviewResult;

public class AddReviewActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_review);
		// Any exit without a stored review reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		final int id = getIntent().getIntExtra("SERVICES", 0);
		final String name = getIntent().getStringExtra("NAME");
		// A zero id or missing name means the caller supplied no service to review.
		if(id == 0 || name == null) {
			Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
			finish();
		}
		((TextView) findViewById(R.id.title)).append(' ' + name);
		findViewById(R.id.buttonSubmit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The star rating is truncated, so 3.5 stars is sent as 3.
				final int rating = (int) ((RatingBar) findViewById(R.id.serviceCenterRating)).getRating();
				// Stays null for signed-in users.
				String email = null;
				if(SyroniaManager.getInstance().isAnonymous())
					email = ((EditText) findViewById(R.id.userEmail)).getText().toString();
				execute(new PostServiceReview(id, rating, ((EditText) findViewById(R.id.comment)).getText().toString(), email));
			}
		});
		TextChangeWatcher tcw = new TextChangeWatcher();
		((EditText) findViewById(R.id.comment)).addTextChangedListener(tcw);
		// The e-mail field and its watcher exist only for anonymous users.
		if(SyroniaManager.getInstance().isAnonymous()) {
			final EditText userEmail = (EditText) findViewById(R.id.userEmail);
			userEmail.setVisibility(View.VISIBLE);
			userEmail.addTextChangedListener(tcw);
		}
		checkSubmitEnabled();
	}

	// Anonymous users must also enter something that looks like an e-mail address.
	private void checkSubmitEnabled() {
		findViewById(R.id.buttonSubmit).setEnabled(
		    !((EditText) findViewById(R.id.comment)).getText().toString().equals("") &&
		    (!SyroniaManager.getInstance().isAnonymous() || 
		    (((EditText) findViewById(R.id.userEmail)).getText().toString().contains("@") && 
		     ((EditText) findViewById(R.id.userEmail)).getText().toString().contains("."))));
	}

	@Override
	public void handle(PostServiceReviewResult result) {
		// A success without a database update still finishes, but with a long warning toast and
		// RESULT_CANCELED left in place.
		if (result.success) { 
        	if (result.dbUpdated) { 
        		setResult(Activity.RESULT_OK);
        		Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
        	} else {
        		Toast.makeText(this, R.string.doneWithDbError, Toast.LENGTH_LONG).show();
        	} 
        	finish();
		} else {
        	if (result.error != null) {
        		Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();
        	} else if (result.errorMessageMap != null) {
        		SyroniaDialogFragment.showDialog(PostServiceReview.getErrorsString(result.errorMessageMap, this), getString(R.string.error), this);
        	} else {
        		Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
        	} 
			
		}
	}

	/**
	 * Ignores the edit contents and only triggers the button recheck.
	 */
	private final class TextChangeWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			checkSubmitEnabled();
		}
	}
}
