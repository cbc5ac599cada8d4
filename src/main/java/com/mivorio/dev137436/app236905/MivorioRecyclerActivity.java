/*
 * Shows the rows of a cursor that subclasses pass to swapCursor in a vertical RecyclerView, each
 * row as a title and a thumbnail loaded with Glide. Creation also posts a one-time callback that
 * calls onDelayedAdLoad two seconds later. That method does nothing here and is for subclasses to
 * override. Destruction cancels the callback if it has not run yet.
 */
package com.mivorio.dev137436.app236905;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * A screen with a list of the rows of a cursor (title and thumbnail) above a content ad slot.
 */
public abstract class MivorioRecyclerActivity extends AppCompatActivity {
    /**
     * How long after creation onDelayedAdLoad runs.
     */
    private static final long AD_LOAD_DELAY_MS = 2000;
    /**
     * The handler is created with the activity on the main thread, so the delayed callback runs
     * there.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private final CursorAdapter adapter = new CursorAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new SelectiveDividerItemDecoration(this, null, RecyclerView.VERTICAL));
        list.setAdapter(adapter);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending callback keeps onDelayedAdLoad from running on a destroyed
        // activity, for example one closed within the first 2000 ms.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    public void onDelayedAdLoad() {
    }

    protected void swapCursor(Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    static class RowHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
        final TextView title;
        final ImageView thumb;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            thumb = (ImageView) view.findViewById(R.id.thumb);
        }

        @Override
        public boolean isDividable() {
            return true;
        }
    }

    private class CursorAdapter extends RecyclerView.Adapter<RowHolder> {
        private Cursor cursor;

        /**
         * The previous cursor is not closed, so closing it stays with whoever passed it in;
         * notifyDataSetChanged rebinds every visible row.
         */
        void swapCursor(Cursor newCursor) {
            cursor = newCursor;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null or closed cursor counts as an empty list, so the list can be shown before
            // data arrives and still works if the cursor is closed elsewhere.
            return (cursor != null && !cursor.isClosed()) ? cursor.getCount() : 0;
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // Throws IllegalArgumentException through getColumnIndexOrThrow when the cursor lacks
            // a title or thumb column.
            cursor.moveToPosition(position);
            holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            // Glide.with(activity) ties the image request to this activity's lifecycle.
            Glide.with(MivorioRecyclerActivity.this).load(cursor.getString(cursor.getColumnIndexOrThrow("thumb"))).into(holder.thumb);
        }
    }
}
