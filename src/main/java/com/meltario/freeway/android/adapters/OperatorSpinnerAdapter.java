/*
 * Feeds operator items to a spinner, each row showing the operator's name and id. Every getView
 * call inflates a fresh row and ignores convertView. BaseAdapter's default drop-down view also
 * calls getView, so the closed spinner and its drop-down use the same row layout.
 */
package com.meltario.freeway.android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.TopUpActivity;

import java.util.List;

public class OperatorSpinnerAdapter extends BaseAdapter {

	private Activity activity;
	private List<OperatorItem> operators;
	private LayoutInflater inflater;

	public OperatorSpinnerAdapter(TopUpActivity activity_, List<OperatorItem> operators_) {
		activity = activity_;
		operators = operators_;
		// The inflater is fetched once from the activity and reused for every row.
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return operators.size();
	}

	@Override
	public Object getItem(int position) {
		return operators.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createRow(position, convertView, parent);
	}

	public View createRow(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on each call, so no view holder or tag is involved.
		View view = inflater.inflate(R.layout.operator_custom_spinner_rows, parent, false);

		TextView name = (TextView) view.findViewById(R.id.operator_name);
		TextView id = (TextView) view.findViewById(R.id.operator_id);

		name.setText(operators.get(position).getName());
		id.setText(operators.get(position).getId());

		return view;
	}
}
