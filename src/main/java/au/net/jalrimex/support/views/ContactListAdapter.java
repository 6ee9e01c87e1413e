/*
 * Backs a fixed contact list of four rows: a header, an email cell, a second header and a second
 * email cell. The index constants serve both as list positions and as indexes into the title and
 * icon arrays. getItemViewType maps each position to a header or a cell. getView then inflates a
 * new layout of that type or reuses the one it is given.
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

public class ContactListAdapter extends BaseAdapter {
  private Context mContext;
  
  private String[] mCellTitles;
  public static final int SECTION_INDEX_SUPPORT = 0;
  public static final int SUPPORT_EMAIL_INDEX = 1;
  public static final int SECTION_INDEX_BUSINESS = 2;
  public static final int BUSINESS_EMAIL_INDEX = 3;
  
  private static final int HEADER = 0;
  private static final int CELL = 1;
  
  private Drawable[] mCellIcons;
  private Drawable mDisclosureIcon;
  
  public ContactListAdapter(Context context) {
    mContext = context;

    mDisclosureIcon = mContext.getResources().getDrawable(R.drawable.disclosure);
    // Multiplies the drawable by the primary colour integer; this single tinted instance is set on
    // every email cell.
    mDisclosureIcon.setColorFilter(mContext.getResources().getInteger(R.integer.primary_int), PorterDuff.Mode.MULTIPLY);
    
    mCellTitles = new String[4];
    mCellTitles[SECTION_INDEX_SUPPORT] = mContext.getResources().getString(R.string.app_name);
    mCellTitles[SUPPORT_EMAIL_INDEX] = "Email";
    mCellTitles[SECTION_INDEX_BUSINESS] = mContext.getResources().getString(R.string.business_title);
    mCellTitles[BUSINESS_EMAIL_INDEX] = "Email";
    
    mCellIcons = new Drawable[4];
    mCellIcons[SECTION_INDEX_SUPPORT] = null;
    mCellIcons[SUPPORT_EMAIL_INDEX] = mContext.getResources().getDrawable(R.drawable.cell_icon_email);
    mCellIcons[SECTION_INDEX_BUSINESS] = null;
    mCellIcons[BUSINESS_EMAIL_INDEX] = mContext.getResources().getDrawable(R.drawable.cell_icon_email);
    
  }
  
  @Override
  public int getCount() {
    // Fixed at the four slots filled in the constructor; a larger count would index past the
    // arrays in getView.
    return 4;
  }

  @Override
  public Object getItem(int position) {
    //XXX does not return anything useful
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getViewTypeCount() {
    // Two types stop ListView from passing a header's view to a cell or the reverse. getView
    // depends on this, because it reuses convertView without checking its layout.
    return 2; //Header or cell
  }
  
  @Override
  public int getItemViewType(int position) {
    switch(position) {
    case SECTION_INDEX_SUPPORT:
    case SECTION_INDEX_BUSINESS:
      return HEADER;
    case SUPPORT_EMAIL_INDEX:
    case BUSINESS_EMAIL_INDEX:
      return CELL;
    }
    
    // Any other position is treated as a cell.
    return CELL;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final int viewType = getItemViewType(position);
    
    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view;
    
    switch(viewType) {
      case CELL:
        // The disclosure icon is set only when a view is freshly inflated; recycled cells already
        // carry it.
        if (convertView == null) {
          view = inflater.inflate(R.layout.view_contact_listitem, parent, false);
          ImageView disclosureView = (ImageView)view.findViewById(R.id.disc_view);
          disclosureView.setImageDrawable(mDisclosureIcon);
        } else {
          view = convertView;
        }
        
        TextView titleView = (TextView)view.findViewById(R.id.title_view);
        titleView.setText(mCellTitles[position]);
        
        TextView subtitleView = (TextView)view.findViewById(R.id.subtitle_view);
        // Cleared and hidden on every bind, so no subtitle is shown.
        subtitleView.setText("");
        subtitleView.setVisibility(View.GONE);
       
        break;
      case HEADER:
        if (convertView == null) {
          view = inflater.inflate(R.layout.view_contact_section, parent, false);
        } else {
          view = convertView;
        }
        
        TextView headerTitleView = (TextView)view.findViewById(R.id.title_view);
        headerTitleView.setText(mCellTitles[position]);

        ProductIconView headerIconView = (ProductIconView)view.findViewById(R.id.icon_view);
        // Position 0 gets the support icon key, and the other header gets the business key.
        if(position == SECTION_INDEX_SUPPORT) {
          headerIconView.setIcon("support");
        } else
        headerIconView.setIcon("business");
        
        break;
      default:
        // Not reached, because getItemViewType only returns HEADER or CELL.
        throw new IllegalStateException("Unknown view type");     
    }
    
    return view;
  }
}
