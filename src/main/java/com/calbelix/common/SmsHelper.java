/*
 * Sends fixed SMS queries to a service number, watches the system SMS content provider for changes
 * and reads messages back into SmsMessage objects. start must run first, because it stores the
 * Context that every provider query, insert and startActivity call here goes through. It also
 * registers SmsObserver on the SMS base URI, sends a balance query and reads the already-read
 * messages from the service number. From then on, each change under that URI makes the observer
 * read the unread ones.
 */
package com.calbelix.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

public class SmsHelper {
    private final String TAG=SmsHelper.class.getSimpleName();
    private Context context=null;
    private SmsObserver observer=null;
    
    //服务号码
    public final String serviceNumber="10086";
    /**
     * Instance constants for sendServiceSms, which only tests for MODE_BALANCE.
     */
    public final int MODE_BALANCE=1, MODE_TRAFFIC=2, MODE_OTHER=3;
    
    /**
     * The old observer is unregistered through the old context before the field is replaced, so
     * calling start again leaves only one observer registered. Passing true also watches child
     * URIs such as the inbox.
     */
    public void start(Context context){
        if(observer!=null)
            this.context.getContentResolver().unregisterContentObserver(observer);
        this.context=context;
        observer=new SmsObserver(new Handler());
        context.getContentResolver().registerContentObserver(Uri.parse(smsBaseUri), true, observer);
        sendServiceSms(MODE_BALANCE);
        queryMessages(" address=? and read=?", new String[]{serviceNumber,"1"});
    } 
    
    public void sendBalanceQuery(){
        SmsManager.getDefault().sendTextMessage(serviceNumber, null, "1008611", null, null);
    }
    
    /**
     * Any other mode, for example MODE_TRAFFIC (2), sends "108" to "10001" instead of the service
     * number.
     */
    public void sendServiceSms(int mode){
        SmsManager sm=SmsManager.getDefault();
        if(mode==this.MODE_BALANCE)
            sm.sendTextMessage(serviceNumber, null, "CXLL", null, null);
        else
            sm.sendTextMessage("10001", null, "108", null, null);
        
    }
    
    
    /**
     * Only writes an address and body row into the sent folder; nothing is transmitted.
     */
    public void saveSentMessage(){
        ContentValues values=new ContentValues();
        values.put("address", serviceNumber);
        values.put("body", "bylcx");
        Uri uri=Uri.parse(sentUri);
        context.getContentResolver().insert(uri, values);
    }    
    
    /**
     * Opens a messaging screen with the number and body filled in, and the user still sends it.
     */
    public void sendSmsIntent(){
          
        Intent intent=new Intent(Intent.ACTION_SENDTO,Uri.parse("sms://"));  
        intent.putExtra("address", serviceNumber);  
        intent.putExtra("sms_body", "bylcs");  
        context.startActivity(intent);
    }   
    
    public void openCallScreen(){
          
        Intent intent=new Intent(Intent.ACTION_CALL_BUTTON);  
        context.startActivity(intent);
    }    
    
    /**
     * Shows the dialer with the number entered but places no call, whereas call places it at once.
     */
    public void dial(){
          
        Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+serviceNumber));  
        context.startActivity(intent);
    }  
    
    public void call(){
        
        Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+serviceNumber));  
        context.startActivity(intent);
    }  
    
    /**
     * Cursor indices follow the projection array's order, so the two must change together; rows
     * come newest first.
     */
    public List<SmsMessage> readAllMessages(){
        List<SmsMessage> list=new ArrayList<SmsMessage>();
        ContentResolver cr=context.getContentResolver();
        Uri uri=Uri.parse(smsBaseUri);
        Cursor csr=cr.query(uri, new String[]{"_id","address","date","type","body"}, null, null, " date desc ");
        while(csr.moveToNext()){
            SmsMessage message=new SmsMessage();
            message.id=csr.getString(0);
            message.address=csr.getString(1);
            message.date=csr.getString(2);
            message.type=csr.getInt(3);
            message.body=csr.getString(4);
            list.add(message);
        }
        csr.close();
        return list;
    }
    
    /**
     * The placeholders in where must match args one for one.
     */
    public List<SmsMessage> queryMessages(String where,String[] args){
        List<SmsMessage> list=new ArrayList<SmsMessage>();
        ContentResolver cr=context.getContentResolver();
        Uri uri=Uri.parse(smsBaseUri);
        Cursor csr=cr.query(uri, new String[]{"_id","address","date","type","body"}, where, args, " date desc ");
        while(csr.moveToNext()){
            SmsMessage message=new SmsMessage();
            message.id=csr.getString(0);
            message.address=csr.getString(1);
            message.date=csr.getString(2);
            message.type=csr.getInt(3);
            message.body=csr.getString(4);
            message.reset();
            list.add(message);
        }
        csr.close();
        return list;
    }    
    
    
    final String smsBaseUri="content://sms/";
    final String inboxUri="content://sms/inbox";
    final String sentUri="content://sms/sent";
    final String draftUri="content://sms/draft";

    final String outboxUri="content://sms/outbox";
    final String failedUri="content://sms/failed";
    final String queuedUri="content://sms/queued";
    
    
    /**
     * The public constructor still allows separate instances, each with its own context and
     * observer.
     */
    public static SmsHelper getInstance(){
        
        if(instance==null)
            instance=new SmsHelper();
        return instance;
    }
    
    
    private static SmsHelper instance=null;
    
    public SmsHelper(){
        
    }
    
    /**
     * Inner class, so onChange can call the enclosing helper's queryMessages.
     */
    class SmsObserver extends ContentObserver{
        private Cursor cursor=null;
        
        public SmsObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // "0" selects unread messages, where start passes "1".
            queryMessages(" address=? and read=?", new String[]{serviceNumber,"0"});
            
        }
        
        
    }
    
  
    public class SmsMessage{
        public String id="";
        public String address="";
        public String date="";
        public int type=0;
        public String body="";
        public void reset() {
        }
    }
    
}
