/*
 * Shows each string of a select-dialog list with an icon to its left, pairing item and icon by
 * position. The icon array must be at least as long as the item array, because getView looks up
 * the icon at the row's own position.
 */
package com.tool.power.recoder.audio.voice.hz.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class DialogItemAdapter extends ArrayAdapter<String> {
    private List<Integer> iconIds;

    public DialogItemAdapter(Context context, String[] items, Integer[] icons) {
        super(context, android.R.layout.select_dialog_item, items);
        iconIds = Arrays.asList(icons);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);
        textView.setCompoundDrawablesWithIntrinsicBounds(iconIds.get(position), 0, 0, 0);
        // The 12 dp gap is converted to pixels with the screen density, e.g. 24 px at a density of
        // 2.
        textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
        return view;
    }
}
