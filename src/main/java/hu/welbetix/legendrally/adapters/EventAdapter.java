/*
 * Shows a list of events from a database cursor in a RecyclerView, one row per cursor row. Each
 * bind moves the shared cursor to the row's position, decodes the base64 "cover" column into a
 * thumbnail bitmap, shows "name" as the title, and picks a status icon from "status" and the event
 * id stored in shared preferences under "eventId". The click listener must be set before rows are
 * created, because each holder attaches it once in its constructor. The getItemClick* lookups let
 * a click handler read "id", "name" or "status" for a position. swapCursor replaces the cursor and
 * closes the old one.
 */
package hu.welbetix.legendrally.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.utils.SharedPrefsManager;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Locale;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.ViewHolder> {
    private Context mContext;
    private Cursor mCursor;
    SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private View.OnClickListener mOnItemClickListener;
    /**
     * Read on every bind, so a change to the stored "eventId" shows up the next time rows are
     * bound.
     */
    private SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();

    /**
     * Holders copy this listener only when they are constructed, so holders that already exist
     * keep the listener that was current then, which may be null.
     */
    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public EventAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
    }

    /**
     * The item view's tag holds this holder, so a shared click listener can get from the clicked
     * view back to its holder and position.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvEventStart, tvEventEnd, tvEventTitle;
        ImageView ivEventStatus, ivEventThumb, ivEventDetail;

        public ViewHolder(View itemView) {
            super(itemView);

            ivEventThumb = itemView.findViewById(R.id.ivEventThumb);
            ivEventStatus = itemView.findViewById(R.id.ivEventStatus);
            tvEventTitle = itemView.findViewById(R.id.tvEventTitle);
            ivEventDetail = itemView.findViewById(R.id.ivEventDetail);

            itemView.setTag(this);
            itemView.setOnClickListener(mOnItemClickListener);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.rowitem_event, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A position outside the cursor's rows leaves the recycled row showing whatever it was
        // last bound to.
        if (!mCursor.moveToPosition(position)) {
            return;
        }

        // When nothing is stored this is 0, so only a row whose id is 0 would get the running
        // icon.
        final int eventId = sharedPrefsManager.getInt("eventId", 0);
        byte[] byteArray;

        // java.util.Base64 exists only from API 26, so older devices use android.util.Base64 with
        // DEFAULT flags to decode the same column.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.Decoder decoder = Base64.getDecoder();
            byteArray = decoder.decode(mCursor.getString(mCursor.getColumnIndex("cover")));
        } else {
            byteArray = android.util.Base64.decode(mCursor.getString(mCursor.getColumnIndex("cover")), android.util.Base64.DEFAULT);
        }

        // If the bytes are not a decodable image, decodeByteArray returns null, and
        // setImageBitmap(null) leaves the thumbnail empty.
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        holder.ivEventThumb.setImageBitmap(bitmap);
        holder.tvEventTitle.setText(mCursor.getString(mCursor.getColumnIndex("name")));

        // "Shopped" is tested first, so a "Shopped" row whose id equals the stored eventId shows
        // the new icon, not the running one.
        if (mCursor.getString(mCursor.getColumnIndex("status")).equalsIgnoreCase("Shopped")) {
            holder.ivEventStatus.setImageResource(R.drawable.ic_new);
            holder.ivEventStatus.setVisibility(View.VISIBLE);
        } else if (mCursor.getInt(mCursor.getColumnIndex("id")) == eventId) {
            holder.ivEventStatus.setImageResource(R.drawable.ic_run);
            holder.ivEventStatus.setVisibility(View.VISIBLE);
        } else {
            // The icon is hidden in this branch so a recycled row does not keep the icon of the
            // row it showed before.
            holder.ivEventStatus.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * The adapter owns its cursor and closes the previous one, so a caller must not keep using the
     * old cursor after swapping.
     */
    public void swapCursor(Cursor cursor) {
        if (mCursor != null) {
            mCursor.close();
        }

        mCursor = cursor;

        if (cursor != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * The lookup moves the same cursor that binding uses. This is harmless because every bind
     * moves to its own position first. An out-of-range position gives 0.
     */
    public Integer getItemClickId(Integer pos) {
        if (!mCursor.moveToPosition(pos)) {
            return 0;
        }

        return mCursor.getInt(mCursor.getColumnIndex("id"));
    }

    public String getItemClickName(Integer pos) {
        if (!mCursor.moveToPosition(pos)) {
            return "";
        }

        return mCursor.getString(mCursor.getColumnIndex("name"));
    }

    public String getItemClickStatus(Integer pos) {
        if (!mCursor.moveToPosition(pos)) {
            return "";
        }

        return mCursor.getString(mCursor.getColumnIndex("status"));
    }
}
