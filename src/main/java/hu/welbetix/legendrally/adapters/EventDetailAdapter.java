/*
 * Lists the points of one event from a cursor in a RecyclerView, one row per cursor row. Each bind
 * moves the cursor to the row's position and chooses an icon from the "type" column. It shows
 * "name", "gps_lat" and "gps_lng" as text, and sets an upload marker that depends on the list type
 * given at construction or to swapCursor. Rows created before setOnItemClickListener is called
 * keep the earlier listener, because holders attach it in their constructor. A click handler can
 * then read the row's id and coordinates by position through the getters.
 */
package hu.welbetix.legendrally.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import hu.welbetix.legendrally.R;

public class EventDetailAdapter extends RecyclerView.Adapter<EventDetailAdapter.ViewHolder> {
    private Context mContext;
    private Cursor mCursor;
    private View.OnClickListener mOnItemClickListener;
    /**
     * Compared case-insensitively with "untouched" on every bind, so it must not be null while
     * rows are bound.
     */
    private String mListType;

    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public EventDetailAdapter(Context context, Cursor cursor, String listType) {
        mContext = context;
        mCursor = cursor;
        mListType = listType;
    }

    /**
     * Tagging the item view with its holder lets the shared click listener find the holder, and so
     * the position, from the clicked view.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivEventDetailThumb, ivEventDetailUpload;
        TextView tvEventDetailTitle, tvEventDetailLat, tvEventDetailLng, tvEventDetailAnswered;

        public ViewHolder(View itemView) {
            super(itemView);

            ivEventDetailThumb = itemView.findViewById(R.id.ivEventDetailThumb);
            tvEventDetailTitle = itemView.findViewById(R.id.tvEventDetailTitle);
            tvEventDetailLat = itemView.findViewById(R.id.tvEventDetailLat);
            tvEventDetailLng = itemView.findViewById(R.id.tvEventDetailLng);
            ivEventDetailUpload = itemView.findViewById(R.id.ivEventDetailUpload);

            itemView.setTag(this);
            itemView.setOnClickListener(mOnItemClickListener);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.rowitem_event_detail, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A position outside the cursor leaves the recycled row with its previous contents.
        if (!mCursor.moveToPosition(position)) {
            return;
        }

        // A type not listed here leaves the thumbnail set to whatever the recycled row showed
        // before. A null type makes the string switch throw a NullPointerException.
        switch (mCursor.getString(mCursor.getColumnIndex("type"))) {
            case "start":
                holder.ivEventDetailThumb.setImageResource(R.drawable.ic_start_flag);
                break;
            case "touch":
                holder.ivEventDetailThumb.setImageResource(R.drawable.ic_touch);
                break;
            case "nogo":
                holder.ivEventDetailThumb.setImageResource(R.drawable.ic_nogo);
                break;
            case "qrcode":
                holder.ivEventDetailThumb.setImageResource(R.drawable.ic_qrcode);
                break;
            case "countdown":
                holder.ivEventDetailThumb.setImageResource(R.drawable.ic_timer);
                break;
            case "photo":
                holder.ivEventDetailThumb.setImageResource(R.drawable.ic_photo);
                break;
            case "question":
                holder.ivEventDetailThumb.setImageResource(R.drawable.ic_question);
                break;
            case "finished":
                holder.ivEventDetailThumb.setImageResource(R.drawable.ic_stop_flag);
                break;
        }

        holder.tvEventDetailTitle.setText(mCursor.getString(mCursor.getColumnIndex("name")));
        holder.tvEventDetailLat.setText(mCursor.getString(mCursor.getColumnIndex("gps_lat")));
        holder.tvEventDetailLng.setText(mCursor.getString(mCursor.getColumnIndex("gps_lng")));

        // In the "untouched" list the marker is INVISIBLE rather than GONE, so it still takes up
        // its space in the row.
        if (mListType.equalsIgnoreCase("untouched")) {
            holder.ivEventDetailUpload.setVisibility(View.INVISIBLE);
        } else {
            holder.ivEventDetailUpload.setVisibility(View.VISIBLE);

            // Any non-zero "uploaded" value counts as uploaded. For example, 1 shows the green
            // cloud and 0 shows the gray one.
            if (mCursor.getInt(mCursor.getColumnIndex("uploaded")) != 0) {
                holder.ivEventDetailUpload.setImageResource(R.drawable.ic_cloud_upload_green);
            } else {
                holder.ivEventDetailUpload.setImageResource(R.drawable.ic_cloud_upload_gray);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * The list type is replaced even when the new cursor is null. The previous cursor is always
     * closed, because the adapter owns it.
     */
    public void swapCursor(Cursor cursor, String listType) {
        mListType = listType;

        if (mCursor != null) {
            mCursor.close();
        }

        mCursor = cursor;

        if (cursor != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns 0 when the position is outside the cursor.
     */
    public Integer getItemClickId(Integer pos) {
        if (!mCursor.moveToPosition(pos)) {
            return 0;
        }

        return mCursor.getInt(mCursor.getColumnIndex("id"));
    }

    /**
     * Coordinates are read as strings exactly as stored, and an empty string is returned for an
     * out-of-range position.
     */
    public String getLat(Integer pos) {
        if (!mCursor.moveToPosition(pos)) {
            return "";
        }

        return mCursor.getString(mCursor.getColumnIndex("gps_lat"));
    }

    public String getLng(Integer pos) {
        if (!mCursor.moveToPosition(pos)) {
            return "";
        }

        return mCursor.getString(mCursor.getColumnIndex("gps_lng"));
    }
}
