/*
 * List adapter for a menu built from parallel arrays of labels and drawable resource ids. The
 * constructor loads and grey-tints every icon and the shared disclosure arrow once, and getView
 * reuses recycled rows, filling label, icon and arrow by position. The row count comes from the
 * labels, so the id array must be at least as long or getView fails with an index error.
 */
package au.net.jalrimex.support.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.net.jalrimex.support.R;

public class MenuListAdapter extends BaseAdapter {

    private Context mContext;
    private String[] mMenuOptions;
    private Drawable mDisclosureIcon;
    private Drawable[] mMenuIcons;

    public MenuListAdapter(Context context, String[] menuOptions, int[] iconIdentifiers) {
        this.mContext = context;
        this.mMenuOptions = menuOptions;
        this.mDisclosureIcon = this.mContext.getResources().getDrawable(R.drawable.disclosure);
        // The multiply tint darkens the arrow toward mid grey; this one drawable object is set on
        // every row.
        mDisclosureIcon.setColorFilter(0xFF5F5F5F, PorterDuff.Mode.MULTIPLY);
        this.mMenuIcons = new Drawable[iconIdentifiers.length];

		for (int i = 0; i < iconIdentifiers.length; i++) {
            this.mMenuIcons[i] = this.mContext.getResources().getDrawable(iconIdentifiers[i]);
            mMenuIcons[i].setColorFilter(0xFF848484, PorterDuff.Mode.MULTIPLY);
		}
    }

    public int getCount() {
        return mMenuOptions.length;
    }

    public Object getItem(int position) {
        return mMenuOptions[position];
    }

    public long getItemId(int position) {
        // Positions double as ids, so an id stays tied to a row only while the label array is
        // unchanged.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // and leaves attaching the row to the list.
            convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.view_menu_listitem, parent, false);
        }

        // set values
        TextView menuText = (TextView) convertView.findViewById(R.id.text);
        menuText.setText(mMenuOptions[position]);
        ImageView menu_icon = (ImageView) convertView.findViewById(R.id.menu_image);
        menu_icon.setImageDrawable(mMenuIcons[position]);
        // The row whose text is exactly "Logout" gets no disclosure arrow, also when it reuses a
        // row that had one. The comparison is case-sensitive.
        ImageView disclosure_icon = (ImageView) convertView.findViewById(R.id.disclosure_image);
        if(!menuText.getText().equals("Logout")) {
            disclosure_icon.setImageDrawable(mDisclosureIcon);
        } else {
            disclosure_icon.setImageDrawable(null);
        }
        return convertView;
    }
}
