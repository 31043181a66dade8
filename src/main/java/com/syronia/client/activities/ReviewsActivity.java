/*
 * Lists the reviews of one service, which is loaded by the id passed in the intent's "ID" extra.
 * queryForReviews fills mReviews, which the inner adapter reads directly for every row, and closes
 * the screen with a toast when there are no reviews. Tapping a review opens its source URL, and
 * the add button starts AddReviewActivity for a result. On RESULT_OK the reviews are queried again
 * and the adapter is told to redraw.
 */
package com.syronia.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.R;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Review;
import com.syronia.client.db.objects.Service;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReviewsActivity extends BaseActivity {
    
    private ReviewsAdapter mAdapter;
    private List<Review> mReviews;
    private Service mService;

    
    /**
     * Request code that ties onActivityResult to the add review screen.
     */
    private static final int ADD_REVIEW_ACTIVITY_INDEX = 1;

    @Override
    public void onCreate(Bundle savedIstanceState) {
        super.onCreate(savedIstanceState);
        setContentView(R.layout.reviews);
        
        // The caller must pass the service id as an int "ID" extra.
        int id = getIntent().getExtras().getInt("ID");

        SyroniaDatabaseHelper helper = getHelper();
        mService = helper.getRunTimeServiceDao().queryForId(id);

        findViewById(R.id.addReviewButton).setOnClickListener(
                new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                              // Passes the service id and name so the add review screen knows
                              // which service the review belongs to.
                              startActivityForResult( new Intent( getApplicationContext(), AddReviewActivity.class )
                                    .putExtra("SERVICES", mService.id )
                                    .putExtra("NAME", mService.name),
                                    ADD_REVIEW_ACTIVITY_INDEX);
                           }
                       });
        
        // Runs before the adapter exists; when there are no reviews the activity is already
        // finishing, yet the rest of onCreate still runs.
        queryForReviews();

        TextView name = (TextView) findViewById(R.id.title);
        // Appends ": " and the service name to the title text set by the layout.
        name.setText(new StringBuilder(name.getText().toString()).append(": ").append(mService.name).toString());
        
        ListView l = (ListView)findViewById(R.id.reviewsList);
        mAdapter = new ReviewsAdapter();
        l.setAdapter(mAdapter);
        l.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows without a source, or whose URL is null, empty or the literal "null", do
                // nothing when tapped.
                if (mReviews.get(position).source == null)
                    return;
                
                String site = mReviews.get(position).source.url;
                if (site == null || site.equals("") || site.equals("null"))
                    return;
                
                // ACTION_VIEW on the parsed URL lets the system choose an app to open it.
                Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( site ) );
                startActivity( intent );
            }
        });
    }

    /**
     * Replaces mReviews with every review whose SERVICE column matches mService; on SQLException
     * the list stays empty, so the toast and finish path runs.
     */
    private void queryForReviews() {
        SyroniaDatabaseHelper helper = getHelper();

        QueryBuilder<Review, Integer> queryBuilder = helper.getRunTimeReviewDao().queryBuilder();
        List<Review> newReviews = new ArrayList<Review>();
        try {
            newReviews = new ArrayList<Review>( queryBuilder.where().eq("SERVICE", mService).query() );
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mReviews = newReviews;
        
        if (mReviews == null || mReviews.size() == 0) {
            Toast.makeText( ReviewsActivity.this, getString(R.string.no_reviews), Toast.LENGTH_SHORT ).show();
            ReviewsActivity.this.finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful add reloads the list; a cancelled one leaves it as it is.
        if (requestCode == ADD_REVIEW_ACTIVITY_INDEX && resultCode == Activity.RESULT_OK) {
            queryForReviews();
            mAdapter.onNewData();
        }
    }
    
    /**
     * Adapter over the activity's mReviews; it holds no data of its own, so onNewData must be
     * called after mReviews is replaced.
     */
    public class ReviewsAdapter extends BaseAdapter {
        
        public void onNewData() {
            notifyDataSetChanged();
        }        
        @Override
        public View getView(int position, View convertView, ViewGroup parent )
        {   
            View row;
            // A recycled row is reused, and review_row is inflated only when none is given.
            if (convertView == null){
                LayoutInflater inflater = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
                row = inflater.inflate(R.layout.review_row, parent, false);
            } else {
                row = convertView;
            }
            
            ((RatingBar)row.findViewById( R.id.reviewBar )).setRating ( (float) mReviews.get(position).rating );
            ((TextView)row.findViewById( R.id.reviewText  )).setText( mReviews.get(position).text );

            // The source title is shown as empty text when there is no source or its title is null
            // or "null".
            String sourceStr="";
            if (mReviews.get(position).source != null) {
                sourceStr = mReviews.get(position).source.title;
                if ((sourceStr == null) || sourceStr.equals("null") ) {
                    sourceStr = "";
                }
            }
            TextView src = (TextView) row.findViewById( R.id.source );
            src.setText(sourceStr);
            
            
            // dateAdded is parsed as "yyyy-MM-dd HH:mm" with the US locale whatever the device
            // locale is, then shown in the device's own date and time formats joined by a space; a
            // string that fails to parse is shown as stored.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            String dateStr = null;
            try {
                Date date = sdf.parse(mReviews.get(position).dateAdded);
                String datePart = DateFormat.getDateFormat( getApplicationContext() ).format( date );
                String timePart = DateFormat.getTimeFormat( getApplicationContext() ).format( date );

                dateStr = new StringBuilder( datePart ).append( ' ' ).append( timePart ).toString();
            } catch (ParseException e) {
                dateStr = mReviews.get(position).dateAdded;
            }
            ((TextView)row.findViewById( R.id.reviewDate  )).setText( dateStr );
            
            return (row);
        }

        @Override
        public int getCount() {
            return (mReviews.size());
        }

        @Override
        public Object getItem(int position) {
            // Returns the review's text rather than the Review object.
            return (mReviews.get(position).text);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener works from the position, not the id.
            return (0);
        }   
    }
}
