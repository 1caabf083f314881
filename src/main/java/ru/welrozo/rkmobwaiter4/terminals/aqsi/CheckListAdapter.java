/*
 * Shows a list of aQsiResultDoc entries in an Android list view, one row per document with its
 * time, document number, type and amount. The constructor copies the given documents into the
 * adapter's own list. addItem appends to that list, and getCount, getItem and getView all read
 * from it by position.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.welrozo.rkmobwaiter4.R;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiResultDoc;

public class CheckListAdapter extends BaseAdapter {

  private ArrayList<aQsiResultDoc> listData;
  private LayoutInflater layoutInflater;
  private Context context;


  /**
   * Copies the elements into a new list, so later changes to the caller's list do not affect this
   * adapter.
   */
  public CheckListAdapter(Context aContext, List<aQsiResultDoc> listData) {
    this.listData = new ArrayList<>();
    this.context = aContext;
    this.listData.addAll(listData);
    layoutInflater = LayoutInflater.from(aContext);
  }

  @Override
  public int getCount() {
    return listData.size();
  }

  @Override
  public Object getItem(int position) {
    return listData.get(position);
  }

  /**
   * Only appends; the view shows the new row after notifyDataSetChanged is called on this adapter.
   */
  public void addItem(aQsiResultDoc doc) {
    listData.add(doc);
  }

  @Override
  public long getItemId(int position) {
    // The row position serves as the id, so ids are not stable across inserts.
    return position;
  }

  static class ViewHolder {
    TextView timeView;
    TextView documentIndexView;
    TextView typeView;
    TextView amountView;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // Inflates and caches the four text views only for a new row; a recycled row reuses the holder
    // stored in its tag.
    if (convertView == null) {
      convertView = layoutInflater.inflate(R.layout.aqsi_check_item, null);
      holder = new ViewHolder();
      holder.timeView = convertView.findViewById(R.id.textView_time_val);
      holder.documentIndexView = convertView.findViewById(R.id.textView_documentIndex_val);
      holder.typeView = convertView.findViewById(R.id.textView_type_val);
      holder.amountView = convertView.findViewById(R.id.textView_amount_val);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    aQsiResultDoc doc = listData.get(position);
    holder.timeView.setText(doc.getTime());
    holder.documentIndexView.setText(doc.getDocumentNumber());
    holder.typeView.setText(doc.getType());
    holder.amountView.setText(doc.getAmount());
    return convertView;
  }


}
