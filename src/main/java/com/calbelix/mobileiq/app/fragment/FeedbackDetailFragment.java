/*
 * Shows one feedback record as a sectioned list. It reads msgId from the activity intent, loads
 * the record through FeedbackDao, marks it read and builds a reply section and a content section
 * into one CustomerListAdapter. The list is rebuilt in onStart and whenever the fragment is shown
 * again, and emptied in onStop or when hidden. The back button asks FeedBackActivity to switch to
 * its history fragment.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.activity.FeedBackActivity;
import com.calbelix.mobileiq.bean.Feedback;
import com.calbelix.mobileiq.dao.FeedbackDao;
import com.calbelix.mobileiq.ui.listview.CustomerListAdapter;
import com.calbelix.mobileiq.ui.listview.ListItem;
import com.calbelix.mobileiq.ui.listview.TextItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FeedbackDetailFragment extends ListFragment{
    private String logTag = "FeedbackDetailFragment";
    private View detailView;
    private View backButton;
    /**
     * Replaced on each load and null until the first one; onHiddenChanged and onStop call clear on
     * it.
     */
    private Map<String, String> detailMap = null;
    private String msgId;
    private CustomerListAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        detailView = inflater.inflate(R.layout.feedback_detail, container, false);
        bindBackButton();
        return detailView;
    }

    private void bindBackButton(){
        // One adapter per view, reused across rebuilds; clearItems runs before each rebuild so
        // sections don't pile up.
        adapter = new CustomerListAdapter(getActivity());
        backButton = detailView.findViewById(R.id.calbelix_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                goBackToActivity();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding clears the list and showing reloads from the database, so a shown fragment always
        // reflects the stored record.
        if(hidden){
            detailMap.clear();
            adapter.clearItems();
        }else{
            loadFeedbackMessage();
            buildDetailList();
        }
    }

    @Override
    public void onStart(){
        // Loading must come first because buildDetailList reads from detailMap.
        loadFeedbackMessage();
        buildDetailList();
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
        detailMap.clear();
        adapter.clearItems();
    }

    private void loadFeedbackMessage(){
        msgId = getActivity().getIntent().getStringExtra("msgId");
        FeedbackDao feedbackDao = new FeedbackDao();
        Feedback feedback = feedbackDao.queryByMsgId(msgId);
        detailMap = new HashMap<String, String>();
        detailMap.put("sendTime", feedback.getSendTime());
        detailMap.put("replyTime", feedback.getReplyTime());
        detailMap.put("message", feedback.getMessage());
        detailMap.put("replyContent", feedback.getReply());
        // Each display writes the read flag back for this msgId, and the DAO is closed once the
        // update is done.
        feedback.setHasRead("1");
        feedbackDao.updateByMsgId(msgId, feedback);
        feedbackDao.close();
    }

    private void buildDetailList() {
        adapter.addSection(getString(R.string.feedback_history_reply));
        ArrayList<ListItem> content_1 = new ArrayList<ListItem>();
        String replyTime = detailMap.get("replyTime").toString();
        TextItem item0 = new TextItem();
        item0.setTitle(getString(R.string.feedback_reply_time));
        item0.setValue(replyTime);
        content_1.add(item0);
        // The reply content row is added only when the reply time is not the string "0".
        if(!replyTime.equals("0")){
            TextItem item1 = new TextItem();
            item1.setLayoutType(1);
            item1.setTitle(getString(R.string.feedback_reply_content) + ": ");
            item1.setValue(detailMap.get("replyContent").toString());
            content_1.add(item1);
        }
        adapter.addItems(content_1);
        adapter.addSection(getString(R.string.feedback_content));
        ArrayList<ListItem> content_2 = new ArrayList<ListItem>();
        TextItem sendTimeItem = new TextItem();
        sendTimeItem.setTitle(getString(R.string.feedback_send_time));
        sendTimeItem.setValue(detailMap.get("sendTime").toString());
        content_2.add(sendTimeItem);
        String message = detailMap.get("message").toString();
        // The message holds comma-separated "title:value" parts. Example: "Phone:123,Note:a:b"
        // gives rows Phone=123 and Note="a:b", because the value is everything after the first
        // colon.
        String[] sections = message.split(",");
        for(int i = 0; i < sections.length; i++){
            String[] itemLine = sections[i].toString().split(":");
            if(itemLine.length >= 2){
                String title = itemLine[0].toString();
                // The user-input row uses layout type 1 and gets ": " added to its title.
                if(title.equals(getString(R.string.problem_userinput))){
                    TextItem tmpItem = new TextItem();
                    tmpItem.setLayoutType(1);
                    tmpItem.setTitle(title + ": ");
                    tmpItem.setValue(sections[i].substring(sections[i].indexOf(':') + 1));
                    content_2.add(tmpItem);
                } else {
                    TextItem tmpItem = new TextItem();
                    tmpItem.setTitle(title);
                    tmpItem.setValue(sections[i].substring(sections[i].indexOf(':') + 1));
                    content_2.add(tmpItem);
                }
            } else if (itemLine.length == 1){
                String title = itemLine[0].toString();
                if(title.equals(getString(R.string.problem_userinput))){
                    TextItem tmpItem = new TextItem();
                    tmpItem.setLayoutType(1);
                    tmpItem.setTitle(title + ": ");
                    content_2.add(tmpItem);
                } else if(title.equals(getString(R.string.conplaint_phone_id))){
                    TextItem tmpItem = new TextItem();
                    tmpItem.setTitle(title + ": ");
                    content_2.add(tmpItem);
                }
            }
        }
        adapter.addItems(content_2);
        setListAdapter(adapter);
    }

    public void goBackToActivity(){
        // The cast fails with a ClassCastException if the host activity is not a FeedBackActivity.
        FeedBackActivity activity = (FeedBackActivity) getActivity();
        activity.switchFragment(this, activity.getHistoryFragment());
    }
}
