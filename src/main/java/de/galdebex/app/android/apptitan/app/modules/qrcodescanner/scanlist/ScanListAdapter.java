/*
 * Turns each QrCodeScan into a list row that shows the scan value, its date and a favorite star,
 * and passes star taps back to the owning ScanListFragment by position. Rows are recycled through
 * a ViewHolder stored as the view's tag. A scan with id -1 is drawn with a separate empty-state
 * layout that carries no holder, so getView rebuilds the holder when such a view is recycled for a
 * real scan.
 */
package de.galdebex.app.android.apptitan.app.modules.qrcodescanner.scanlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.database.QrCodeScan;
import de.galdebex.app.android.apptitan.app.modules.qrcodescanner.scanresult.ScanListFragment;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

// Adapter for the list of recently taken qrcode scans
public class ScanListAdapter extends ArrayAdapter<QrCodeScan>
{

/**
 * Receives toggleFavorite calls from the star tap. The positions it is given are this adapter's
 * positions, not ListView positions.
 */
private ScanListFragment fragment;
private List<QrCodeScan> scans;
private int layoutResId;

public ScanListAdapter(Context context, ScanListFragment f, int layoutResourceId, List<QrCodeScan> s)
{
	super(context, layoutResourceId, s);
	fragment = f;
	scans = s;
	layoutResId = layoutResourceId;
}

private class ViewHolder
{
	ApptitanTextView scanValueView;
	ApptitanTextView scanDateView;
	LinearLayout favoriteContainer;
	ImageView favoriteIcon;
}

@Override
@SuppressLint("NewApi")
public View getView(final int position, View convertView, ViewGroup parent)
{

	// cache it once its inflated for the listview row
	View row = convertView;
	ViewHolder holder = null;

	// Positions given to a wrapped adapter exclude the ListView header, so position 0 is the first
	// scan and needs no offset here.
	QrCodeScan scan = scans.get(position);

	LayoutInflater inflater = LayoutInflater.from(getContext());

	// if this is the fallback empty view
	if (scan.getId() == -1)
	{
		// Returned without a tag, which is why a recycled view can arrive below with a null
		// holder.
		row = inflater.inflate(R.layout.viewholder_titan_empty_view, null);
		return row;
	}

	if (row == null)
	{
		row = inflater.inflate(layoutResId, null);
		holder = new ViewHolder();
		holder.scanValueView = row.findViewById(R.id.scan_value);
		holder.scanDateView = row.findViewById(R.id.scan_date);
		holder.favoriteContainer = row.findViewById(R.id.scan_is_favorite_container);
		holder.favoriteIcon = row.findViewById(R.id.scan_is_favorite_icon);

		row.setTag(holder);
	}
	else
	{
		holder = (ViewHolder) row.getTag();
	}

	// Null only when the recycled view came from the empty-state branch above; a fresh item layout
	// is then inflated and bound like a new row.
	if (holder == null)
	{
		// it might have been aquired by recycling the empty view
		if (row.getId() == inflater.inflate(R.layout.viewholder_titan_empty_view, null).getId())
		{
			row = inflater.inflate(R.layout.item_module_qrcodescanner_scanlist, null);
		}
		holder = new ViewHolder();
		holder.scanValueView = row.findViewById(R.id.scan_value);
		holder.scanDateView = row.findViewById(R.id.scan_date);
		holder.favoriteContainer = row.findViewById(R.id.scan_is_favorite_container);
		holder.favoriteIcon = row.findViewById(R.id.scan_is_favorite_icon);

		row.setTag(holder);
	}

	// set values for the item
	holder.scanValueView.setString(scan.getScanValue());
	// Gives day.month.four-digit year followed by 24-hour time; scanDate is epoch milliseconds.
	DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	Date dateTime = new Date(scan.getScanDate());
	holder.scanDateView.setString(formatter.format(dateTime));
	if (scan.getIsFavorite())
	{
		holder.favoriteIcon.setImageResource(R.drawable.ic_star);
	}
	else
	{
		holder.favoriteIcon.setImageResource(R.drawable.ic_star_outline);
	}

	// Set again on every bind so a recycled row never keeps the position of the scan it showed
	// before.
	holder.favoriteContainer.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// toggle the favorite state of this scan
			fragment.toggleFavorite(position);
		}
	});

	return row;
}
}
