/*
 * Backs a language spinner from a list of Language items, showing each one's flag image and name
 * in a freshly inflated row. getPosition maps a language code back to a spinner index so a saved
 * choice can be selected again.
 */
package hu.welbetix.legendrally.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.model.Language;

import java.util.List;

public class LanguageSpinnerAdapter extends BaseAdapter {
    private Context mContext;
    private List<Language> mLanguages;
    private LayoutInflater inflater;

    public LanguageSpinnerAdapter(Context context, List<Language> languages) {
        mContext = context;
        mLanguages = languages;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mLanguages.size();
    }

    @Override
    public Object getItem(int position) {
        return mLanguages.get(position);
    }

    /**
     * Every item reports id 0, so ids cannot tell the items apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Returns the first case-insensitive match. For example, with codes ["hu", "en"], "EN" gives
     * 1. An unknown code such as "de" also gives 0, the same as a match on the first item.
     */
    public int getPosition(String langCode) {
        int position = 0;
        for (int i=0; i<mLanguages.size(); i++) {
            if (mLanguages.get(i).getLangCode().equalsIgnoreCase(langCode)) {
                position = i;
                break;
            }
        }

        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The passed view is ignored and a new row is inflated on each call. With a null parent,
        // layout parameters set on the root of the row layout are not applied. BaseAdapter's
        // drop-down rows also come from this method.
        view = inflater.inflate(R.layout.spinner_language, null);
        ImageView icon = view.findViewById(R.id.ivFlag);
        TextView names = view.findViewById(R.id.tvLanguage);
        icon.setImageResource(mLanguages.get(i).getFlag());
        names.setText(mLanguages.get(i).getLanguage());
        return view;
    }
}
