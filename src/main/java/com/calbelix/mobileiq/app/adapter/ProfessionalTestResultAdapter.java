/*
 * Lists test result records in a RecyclerView grouped by retryCount. setItems copies and sorts the
 * records, and markCategories can thin and relabel them. Each bound row shows a category header
 * when its retryCount differs from the row above, and a divider when it differs from the row
 * below. Groups only appear once each if records with equal retryCount end up adjacent after
 * sorting by sequence and itemCount.
 */
package com.calbelix.mobileiq.app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbelix.common.ResourceLoader;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.bean.ResultRecord;
import com.calbelix.util.CommonUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfessionalTestResultAdapter extends RecyclerView.Adapter {

    private List<ResultRecord> items = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the application context and no parent view.
        return new ProfessionalViewHolder(View.inflate(MobileIQApplication.getInstance(), R.layout.professional_test__detail_list_item, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ProfessionalViewHolder) holder).bindData(position);
    }

    /**
     * Keeps only the first record of category 1 (relabelled) and blanks every result.
     */
    public void markCategories() {
        // The index advances only when a record stays; after a removal the same index already
        // points at the next record.
        boolean categoryMarked = false;
        int i = 0;
        while (i < items.size()) {
            ResultRecord resultRecord = items.get(i);
            if (resultRecord.retryCount == 1) {
                if (categoryMarked) {
                    items.remove(i);
                    continue;
                }
                resultRecord.label = CommonUtils2.formatByIndex(-1, resultRecord.name);
                categoryMarked = true;
            }
            // Applies to every record that stays, not only those in category 1.
            resultRecord.detail = "-";
            i++;
        }
    }

    public void setItems(List<ResultRecord> items) {
        // The list itself is copied, so later changes to the caller's list do not alter the rows,
        // but the records are shared and markCategories edits them in place.
        this.items.clear();
        this.items.addAll(items);
        Collections.sort(this.items, new Comparator<ResultRecord>() {
            @Override
            public int compare(ResultRecord o1, ResultRecord o2) {
                // Orders by sequence ascending, then by itemCount ascending. Example: (sequence 2,
                // count 1), (1, 5) and (1, 3) become (1, 3), (1, 5), (2, 1).
                int diff = o1.sequence - o2.sequence;
                if (diff == 0) {
                    return o1.itemCount - o2.itemCount;
                } else {
                    return diff;
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ProfessionalViewHolder extends RecyclerView.ViewHolder {

        View view;
        LinearLayout categoryLayout;
        TextView categoryTitle;
        TextView sectionTitle;
        TextView sectionResult;
        View categoryDivider;

        public ProfessionalViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            findViews();
        }

        void bindData(int position) {
            ResultRecord resultRecord = items.get(position);
            // Example: retryCounts [1, 1, 2] show a header at rows 0 and 2 and a divider only at
            // row 1; the last row never gets a divider.
            if (position == 0 || resultRecord.retryCount != items.get(position - 1).retryCount) {
                categoryLayout.setVisibility(View.VISIBLE);
            } else {
                categoryLayout.setVisibility(View.GONE);
            }

            if (position != items.size() - 1 && resultRecord.retryCount != items.get(position + 1).retryCount) {
                categoryDivider.setVisibility(View.VISIBLE);
            } else {
                categoryDivider.setVisibility(View.GONE);
            }
            // The category title is resolved from the record's type key through ResourceLoader.
            categoryTitle.setText(ResourceLoader.getString(resultRecord.getTypeKey()));
            sectionTitle.setText(resultRecord.label);
            sectionResult.setText(resultRecord.detail);
        }

        void findViews() {
            categoryLayout = (LinearLayout) view.findViewById(R.id.category_layout);
            categoryTitle = (TextView) view.findViewById(R.id.category_title);
            sectionTitle = (TextView) view.findViewById(R.id.section_title);
            sectionResult = (TextView) view.findViewById(R.id.section_result);
            categoryDivider = view.findViewById(R.id.category_divider);
        }
    }
}
