/*
 * Shows ResultRecord items in a vertical RecyclerView. Callers push data through setResults and
 * clearResults, and each one is followed by a full notifyDataSetChanged.
 */
package com.calbelix.mobileiq.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.adapter.ProfessionalTestResultAdapter;
import com.calbelix.mobileiq.bean.ResultRecord;

import java.util.List;

public class ProfessionalTestFragment extends Fragment {
    private View rootView;

    private RecyclerView resultList;
    /**
     * The adapter is created with the fragment rather than in onCreateView, so setResults can run
     * before the view exists and its items are still shown once the list is bound.
     */
    private ProfessionalTestResultAdapter resultAdapter = new ProfessionalTestResultAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.professional_test_details, container, false);
        initListeners();
        initRecyclerView();
        return rootView;
    }

    private void initRecyclerView() {
        resultList = rootView.findViewById(R.id.professional_test_result);
        resultList.setLayoutManager(new LinearLayoutManager(getActivity()));
        resultList.setAdapter(resultAdapter);
    }

    public void setResults(List<ResultRecord> records) {
        // The given list replaces the adapter's items, and every row is then rebound.
        resultAdapter.setItems(records);
        resultAdapter.notifyDataSetChanged();
    }

    public void clearResults() {
        // Clearing is done through the adapter's markCategories rather than by passing an empty
        // list, and all rows are then redrawn.
        resultAdapter.markCategories();
        resultAdapter.notifyDataSetChanged();
    }

    private void initListeners() {

    }
}
