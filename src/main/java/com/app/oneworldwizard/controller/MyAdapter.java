/*
 * Binds a list of WizardData to a RecyclerView, inflating list_item rows whose holder keeps the
 * logo and name views. Each bind attaches a click listener that copies every field of that entry
 * into Intent extras and starts DetailActivity. The detail screen therefore reads Image, Name,
 * Description, Adult and URL from the extras, not from this list.
 */
package com.app.oneworldwizard.controller;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.oneworldwizard.DetailActivity;
import com.app.oneworldwizard.R;

import java.util.List;

// Shows each catalog entry's logo and name; a tap opens its detail screen
public class MyAdapter extends RecyclerView.Adapter<MyAdapter.WizardViewHolder> {

    private Context mContext;
    private List<WizardData> mWizardList;

    public MyAdapter(Context context, List<WizardData> wizardList) {
        mContext = context;
        mWizardList = wizardList;
    }

    @Override
    public WizardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item, parent, false);
        return new WizardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WizardViewHolder holder, int position) {
        // data is final so the anonymous listener keeps the entry bound at this position; a
        // recycled holder gets a fresh listener on its next bind.
        final WizardData data = mWizardList.get(position);
        holder.mImage.setImageBitmap(data.getImage());
        holder.mName.setText(data.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, DetailActivity.class);
                intent.putExtra("Image", data.getImage());
                intent.putExtra("Name", data.getName());
                intent.putExtra("Description", data.getDescription());
                intent.putExtra("Adult", data.getAdult());
                intent.putExtra("URL", data.getURL());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mWizardList.size();
    }

    static class WizardViewHolder extends RecyclerView.ViewHolder {

        ImageView mImage;
        TextView mName;

        WizardViewHolder(View itemView) {
            super(itemView);
            // Both ids must exist in list_item, the layout inflated in onCreateViewHolder.
            mImage = itemView.findViewById(R.id.item_logo);
            mName = itemView.findViewById(R.id.item_name);
        }
    }
}
