/*
 * Backs a vehicle-type spinner from a list of VehicleType items, showing each item's name in a
 * freshly inflated row. getPosition turns a stored type string back into a spinner index so the
 * saved selection can be restored.
 */
package hu.welbetix.legendrally.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.model.VehicleType;

import java.util.List;

public class VehicleTypeAdapter extends BaseAdapter {
    private Context mContext;
    private List<VehicleType> mVehicleTypes;
    private LayoutInflater inflater;

    public VehicleTypeAdapter(Context context, List<VehicleType> vehicleTypes) {
        mContext = context;
        mVehicleTypes = vehicleTypes;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mVehicleTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return mVehicleTypes.get(position);
    }

    /**
     * Every item reports id 0, so ids cannot tell the items apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Matches getType case-insensitively and returns the first hit. For example, with types
     * ["car", "bike"], "BIKE" gives 1. A type not in the list also gives 0, which looks the same
     * as a match on the first item.
     */
    public int getPosition(String type) {
        int position = 0;
        for (int i=0; i<mVehicleTypes.size(); i++) {
            if (mVehicleTypes.get(i).getType().equalsIgnoreCase(type)) {
                position = i;
                break;
            }
        }

        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call instead of reusing the passed view. The same row is
        // used for the drop-down entries.
        view = inflater.inflate(R.layout.spinner_vehicle_type, null);
        TextView names = view.findViewById(R.id.tvVehicleType);
        names.setText(mVehicleTypes.get(i).getName());
        return view;
    }
}
