/*
 * Shows a waiting screen while the server is asked to set up a call to one number. onCreate reads
 * the number and record id from the launching Intent and calls placeCall, which posts the caller's
 * mobile and the target number and updates the status views from the reply. While the screen is
 * resumed, a broadcast receiver attaches a PhoneStateListener, and once the phone rings or goes
 * off-hook the activity closes itself after one second. Leaving is gated: the back key and the
 * exit icon do nothing until the icon becomes visible ten seconds after creation, and after that
 * both open a confirm dialog. finish and onPause both go through unregisterPhoneReceiver, so the
 * receiver is torn down by whichever runs first.
 */
package net.torvonia.app.xstapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.XSTRecentCall;
import net.torvonia.app.xstapp.ui.TipDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONObject;

public class WaittingCallActivity extends CenterTitleActivity {
    String phoneNumber;
    ImageView backCallImage;
    TextView freeCallTime,waitingState,careCallingText;
    Button redialButton,cancelButton;
    PhoneStateReceiver receiver;
    /**
     * Record id passed in by start under "db_id"; it is 0 when the extra is missing, and it is
     * handed to XSTRecentCall.createRecentCall once the call request succeeds.
     */
    private long dbId;

    /**
     * Shared by the cancel, redial and exit-icon views; redial reruns placeCall from the start,
     * hiding the buttons again, and the exit icon opens the same confirm dialog as the back key.
     */
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id =v.getId();

            switch (id){
                case R.id.cancle_connecting:
                    finish();
                    break;
                case R.id.redial:
                    placeCall();

                    break;
                case R.id.back_call:
                    showExitDialog();
                    break;
            }
        }
    };

    /**
     * The extra keys "phone" and "db_id" must match the ones onCreate reads back.
     */
    public static void start(Context context,String number,long dbId){
        Intent starter = new Intent(context, WaittingCallActivity.class);
        starter.putExtra("phone",number);
        starter.putExtra("db_id",dbId);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waitting_call);

        freeCallTime= (TextView) findViewById(R.id.freecall_time);
        waitingState= (TextView) findViewById(R.id.waiting_state);
        careCallingText= (TextView) findViewById(R.id.care_calling);
        redialButton= (Button) findViewById(R.id.redial);
        cancelButton= (Button) findViewById(R.id.cancle_connecting);
        backCallImage= (ImageView) findViewById(R.id.back_call);
        backCallImage.setColorFilter(getResources().getColor(R.color.colorAccent));
        cancelButton.setOnClickListener(clickListener);
        redialButton.setOnClickListener(clickListener);
        backCallImage.setOnClickListener(clickListener);
        // The exit icon starts hidden and only appears after 10 * 1000 = 10000 ms; until then the
        // back key is swallowed as well, so the only way out is the cancel button, which is shown
        // after a failed request.
        backCallImage.setVisibility(View.GONE);
        backCallImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                backCallImage.setVisibility(View.VISIBLE);
            }
        },10 *1000);

        Intent i=getIntent();
        phoneNumber=i.getStringExtra("phone");
        dbId=i.getLongExtra("db_id",0);
        // Runs after the extras are read, because placeCall sends phoneNumber as the "to"
        // parameter.
        placeCall();

        ActionTracker.getInstance().track(ActionTracker.ActionType.回拨电话拨出);
    }

    /**
     * The positive button only dismisses the dialog and keeps waiting; the negative button
     * finishes the activity, which also unregisters the phone receiver through the finish
     * override.
     */
    private  void showExitDialog(){

        TipDialog.Builder builder = CommonUtils.createConfirmDialog(this, "继续等待", "退出", new CommonUtils.DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
               dialog.dismiss();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setMessage("稍等片刻，将会收到电话。如果现在退出，将有一定几率收到已经播出的回拨电话");

        builder.show();
    }

    /**
     * Only defers to the superclass: the new extras are not read, so phoneNumber and dbId keep
     * their values from onCreate and no new call is placed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode)
        {
            // Back is always consumed: while the exit icon is still hidden it does nothing, and
            // once the icon is visible it asks for confirmation instead of closing directly.
            case KeyEvent.KEYCODE_BACK:

                if(backCallImage.getVisibility()==View.VISIBLE){
                    showExitDialog();
                }
                return true;
        }


        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called from onResume; it creates a new receiver whenever the field is null, and it is null
     * after every pause. The receiver's PhoneStateListener is attached only when a phone-state
     * broadcast arrives.
     */
    void registerPhoneReceiver(){
        if (receiver == null)
            receiver = new PhoneStateReceiver();

        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        registerReceiver(receiver, filter);
    }
    /**
     * Resets the screen to the connecting state, then posts the call request; the reply either
     * shows the remaining free minutes, closes the screen when none are left, or shows the cancel
     * and redial buttons on failure.
     */
    void   placeCall(){
        freeCallTime.setVisibility(View.INVISIBLE);
        careCallingText.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.GONE);
        redialButton.setVisibility(View.GONE);
        careCallingText.setVisibility(View.GONE);

        waitingState.setText("正在建立连接");

        Gson gson=new Gson();
        // The caller's number comes from the user-info JSON held by XSTApp; currentInfo.mobile
        // becomes the "from" parameter.
        CurrentInfo currentInfo=gson.fromJson(XSTApp.instance.getUserInfoJson(),new TypeToken<CurrentInfo>() {
        }.getType());
        Map<String,Object> params=new HashMap<>();
        params.put("from", currentInfo.mobile);
        params.put("to", phoneNumber);
        params.put("tos", "");
        params.put("toDisplay", "");
        params.put("duration", "0");
        params.put("hangupUrl", "");
        params.put("appId","");
        params.put("subAccountId","");

        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.ecpliveCallUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String errorMessage, JSONObject resultObject, int errorCode) {
                if(success){

                    {
                        //返回结果中，包含着可用通话时长
                        XSTRecentCall.createRecentCall(WaittingCallActivity.this.dbId,null);


                        // "data" may arrive as a nested object or as a JSON string. optJSONObject
                        // returns null for the string form, so the else branch parses the string,
                        // defaulting to "{}", and callDuration stays 0 if parsing fails.
                        JSONObject detailObject=resultObject!=null?resultObject.optJSONObject("data"):null;

                        int callDuration=0;
                        if(detailObject!=null){//是json
                            callDuration=detailObject.optInt("maxDur",0);
                        }else {//不是json，字符串
                            String strResults=resultObject.optString("data","{}");
                            try {
                                JSONObject object=new JSONObject(strResults);
                                callDuration=object.optInt("maxDur",0);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        if(callDuration>0){
                            // Integer division by 60, so a maxDur of 150 gives 2 and 59 gives 0;
                            // only the 0-or-missing case reaches the else branch that closes the
                            // screen.
                            callDuration/=60;
                            careCallingText.setVisibility(View.VISIBLE);
                                freeCallTime.setVisibility(View.VISIBLE);
                                waitingState.setText("正在呼叫");
                                StringBuffer stringBuffer = new StringBuffer("您还剩").append(callDuration).append("分钟的免费通话时长");
                                SpannableString spannableString = new SpannableString(stringBuffer.toString());
                                // The span covers only the number. In the text for 2 minutes, the
                                // character before the number sits at index 2, so startIndex is 3;
                                // the following text starts at index 4, so the span is [3, 4).
                                int startIndex = stringBuffer.toString().indexOf("剩") + 1;
                                int endIndex = stringBuffer.toString().indexOf("分钟的");
                                // Draws the number in the title bar colour at 1.8 times the
                                // surrounding text size.
                                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titlebar)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannableString.setSpan(new RelativeSizeSpan(1.8f), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                freeCallTime.setText(spannableString);
                            }else{
                                // Closing is delayed by one second so the toast that follows is
                                // shown before the screen goes away.
                                finishDelayed();
                                Toast.makeText(WaittingCallActivity.this, "您的免费通话时间不足!", Toast.LENGTH_SHORT).show();
                            }
                        }
                        }
                else{
                    // On failure the buttons reappear, so the user can retry with redial or leave
                    // with cancel; the server's errorMessage is shown as a long toast.
                    cancelButton.setVisibility(View.VISIBLE);
                    redialButton.setVisibility(View.VISIBLE);
                    careCallingText.setVisibility(View.GONE);
                    waitingState.setText("发起呼叫失败");
                    Toast.makeText(WaittingCallActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });

        }

    /**
     * Posts finish to run 1000 ms later; ringing followed by off-hook can post it twice, and each
     * run goes through the finish override.
     */
    void finishDelayed(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }


    /**
     * Created together with the activity on the main thread, so the runnables it posts touch views
     * on that thread.
     */
    Handler handler=new Handler();
    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so call-state changes are only tracked while
        // this screen is in front.
        registerPhoneReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterPhoneReceiver();
    }


    /**
     * May be called from both onPause and finish: the null checks skip the work on later calls,
     * and the listener is detached with LISTEN_NONE before the receiver is unregistered, which
     * stops call-state callbacks.
     */
    void unregisterPhoneReceiver(){
        if(receiver!=null){
            synchronized (this){
                if(receiver!=null){
                    ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(receiver.listener, PhoneStateListener.LISTEN_NONE);
                    unregisterReceiver(receiver);
                }
                // Cleared in every case, so registerPhoneReceiver builds a fresh receiver and
                // listener on the next resume.
                receiver=null;
            }
        }
    }

    @Override
    public void finish() {
        // Whether finishing starts from cancel, the dialog or finishDelayed, the listener is
        // detached at once rather than when onPause runs.
        unregisterPhoneReceiver();
        super.finish();
    }

    /**
     * Each instance owns one PhoneStateListener; incoming broadcasts only serve as the trigger to
     * start that listener.
     */
    public class PhoneStateReceiver extends BroadcastReceiver {
        PhoneStateListener listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);

                switch (state) {
                    // Ringing or off-hook means a call is under way, so the waiting screen closes
                    // after one second; idle is ignored.
                    case TelephonyManager.CALL_STATE_RINGING:
                        finishDelayed();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:

                        finishDelayed();

                        break;
                    case TelephonyManager.CALL_STATE_IDLE:

                        break;
                }
            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Outgoing-call broadcasts are ignored; any other action, here the phone-state change,
            // attaches the listener for call-state events.
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {

            } else {
                manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }
}
