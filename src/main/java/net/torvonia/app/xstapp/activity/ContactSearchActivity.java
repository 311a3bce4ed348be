/*
 * Lets the user search contacts by typing or by speaking. Each text change is pushed into a
 * subject, debounced for 400 ms, looked up on an io thread through XSTContact.findByKeyword, then
 * delivered on the main thread to replace the list behind a one-section adapter. The activity is
 * also the RecognizerListener for an iFlytek SpeechRecognizer: a recognized phrase is written into
 * the edit text and so flows through the same keyword pipeline. The recognizer and the Rx
 * subscription are both released in onDestroy.
 */
package net.torvonia.app.xstapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.util.UserWords;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.utils.adapters.SectionedAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.functions.Func1;
import rx.Observer;
import rx.Subscription;
import timber.log.Timber;

public class ContactSearchActivity extends AppCompatActivity implements RecognizerListener {

    /**
     * Reads the contacts field directly for both item count and binding, so it sees whatever list
     * was last assigned.
     */
    private ContactAdapter adapter;

    /**
     * Replaced as a whole in onNext rather than mutated, and only on the main thread, so the
     * adapter never reads a list being changed by the io thread.
     */
    private List<XSTContact> contacts = new ArrayList<>();
    private RecyclerView recyclerView;
    private EditText  searchEditText;
    private View clearButton;
    /**
     * Receives every text change, including those made by code such as the clear button or a voice
     * result.
     */
    private rx.subjects.PublishSubject<String> keywordSubject;
    private Subscription subscription;
    private ImageView voiceAnimator;
    /**
     * Stays null until the first voice start; it then holds the recognizer returned by
     * getRecognizer or created there.
     */
    private SpeechRecognizer recognizer;
    private boolean voiceMode =false;
    private View searchLayout;

    /**
     * Requires an Activity because the scene transition is built from one; any other context
     * throws AssertionError. The shared view is paired with "TAG_SEARCHVIEW", the same name
     * onCreate gives to editRoot, so the transition can match the two views.
     */
    public static void start2(Context ctx, boolean voice,View searchView){
        if (ctx instanceof Activity) {
            Intent intent = new Intent(ctx, ContactSearchActivity.class);
            intent.putExtra("isVoice", voice);
            Activity activity = ((Activity) ctx);
            ActivityCompat.startActivity(activity, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                    new Pair<View, String>(searchView, "TAG_SEARCHVIEW")).toBundle());
        } else {
            throw new AssertionError("context not a activity");
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_search);
        // Absent extra means plain text search.
        voiceMode = getIntent().getBooleanExtra("isVoice",false);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        searchLayout = findViewById(R.id.searchlayout);
        adapter = new ContactAdapter();
        recyclerView.setAdapter(adapter);
        clearButton = findViewById(R.id.clearTxt);
        searchEditText = (EditText) findViewById(R.id.editText);
        // Must equal the name used in start2 or the shared-element transition has no target.
        ViewCompat.setTransitionName(findViewById(R.id.editRoot),"TAG_SEARCHVIEW");
        voiceAnimator = (ImageView) findViewById(R.id.voice_animator);


        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty string, which hides this
                // button and empties the results.
                searchEditText.setText(null);
            }
        });

        keywordSubject = rx.subjects.PublishSubject.create();
        // debounce emits a keyword only after 400 ms without another change, so typing "abc"
        // quickly runs one query for "abc" instead of three. The lookup runs on the io scheduler;
        // the result is moved back to the main thread before touching the adapter.
        subscription  =  keywordSubject.debounce(400L, TimeUnit.MILLISECONDS).observeOn(rx.schedulers.Schedulers.io()).map(new Func1<String, List<XSTContact>>() {
            @Override
            public List<XSTContact> call(String s) {
                // An empty keyword yields an empty list without querying, so clearing the field
                // also clears the list.
                if (TextUtils.isEmpty(s)){
                    return new ArrayList<>();
                }
                return   XSTContact.findByKeyword(s);
            }
        }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<List<XSTContact>>() {
            @Override
            public void onNext(List<XSTContact> xstGroups) {
                // Assign first, then notify, so the adapter rebinds against the new list.
                contacts = xstGroups;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onCompleted() {

            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear button shows only while there is text.
                clearButton.setVisibility(charSequence.length()>0?View.VISIBLE:View.GONE);
                keywordSubject.onNext(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        ImageView cancel = (ImageView) findViewById(R.id.cancel);
        cancel.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Text is cleared first so the old results disappear and the recognized phrase replaces
        // the text rather than being appended to it.
        findViewById(R.id.xst_search_voice_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setText(null);
                startVoiceRecognition();
            }
        });
        // Starting with the voice flag begins listening at once, without a press on the voice
        // button.
        if (voiceMode){
            searchLayout.setFocusable(true);
            searchLayout.setFocusableInTouchMode(true);
            startVoiceRecognition();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listening is stopped before destroy so no recording is still active when the recognizer
        // is released.
        if (recognizer!=null){
            if (recognizer.isListening()){
                recognizer.stopListening();
            }
            recognizer.destroy();
        }
        if (subscription!=null && !subscription.isUnsubscribed())subscription.unsubscribe();
    }


    private void startVoiceRecognition() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {   //收起软键盘
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
        }
        // getRecognizer returns an existing recognizer if one exists; the parameters and lexicon
        // below are applied only when a new one has to be created.
        recognizer = SpeechRecognizer.getRecognizer();
        if (recognizer == null) {
            //初始化识别无UI识别对象
            //使用SpeechRecognizer对象，可根据回调消息自定义界面；
            recognizer = SpeechRecognizer.createRecognizer(this, null);
            //设置听写引擎
            recognizer.setParameter("domain", "iat");
            //设置语言
            recognizer.setParameter("language", "zh_cn");
            //设置语言区域
            recognizer.setParameter("accent", "mandarin ");
            //设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
            recognizer.setParameter("vad_bos", "6000");
            //设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
            recognizer.setParameter("vad_eos", "3000");
            //设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
            recognizer.setParameter("asr_ptt", "0");
            recognizer.setParameter("text_encoding", "utf-8");

            // Recognition runs on the cloud engine with UTF-8 text.
            recognizer.setParameter("engine_type", "cloud");

            // The lexicon is built from every single contact's name with the substring "家长"
            // removed and whitespace trimmed. The HashSet merges duplicates, so "A家长" and "A"
            // become the one word "A".
            UserWords up = new UserWords();
            List<XSTContact> cDbUsers = XSTContact.findAllWithSingle();
            Set<String> names = new HashSet<>();
            for (XSTContact user:cDbUsers){
                String name = user.name;
                    names.add(name.replaceAll("家长", "").trim());
            }
            for (String id:names){
                up.putWord(id);
            }
            // Logs the word count and the length of the serialized lexicon.
            Timber.e("onLexiconUpdate: size:%d  l:%d",names.size(), up.toString().length());
            // The lexicon upload completes through the listener, which only logs an error or the
            // returned string.
            recognizer.updateLexicon("userword",up.toString(),new LexiconListener(){
                @Override
                public void onLexiconUpdated(String s, SpeechError e) {
                    if(e != null)   Timber.d("onLexiconUpdatedError,%s",e.toString());
                    if(s != null)   Timber.d("onLexiconUpdatedStr:%s",s);
                }
            });

        }
        // The animation shows while listening; onEndOfSpeech, onResult and onError each stop and
        // hide it.
        voiceAnimator.setVisibility(View.VISIBLE);
        ((AnimationDrawable)voiceAnimator.getDrawable()).start();
        // This activity receives all recognizer callbacks.
        recognizer.startListening(this);
    }

    @Override
    public void onVolumeChanged(int i, byte[] bytes) {
        Timber.d("-----onVolumeChanged__i%s",i);
        Timber.d("-----onVolume%s__bytes",bytes.length);
    }

    @Override
    public void onBeginOfSpeech() {
        Timber.d("-----onBeginOfSpeech");
    }

    @Override
    public void onEndOfSpeech() {
        // Stops recording once the engine reports end of speech; the text still arrives later
        // through onResult.
        if (recognizer.isListening())recognizer.stopListening();
        Timber.d("---语音停止");
        ((AnimationDrawable)voiceAnimator.getDrawable()).stop();
        voiceAnimator.setVisibility(View.GONE);
    }

    @Override
    public void onResult(RecognizerResult recognizerResult, boolean b) {
        ((AnimationDrawable)voiceAnimator.getDrawable()).stop();
        Timber.d("---onResult");
        voiceAnimator.setVisibility(View.GONE);
        try {
            Timber.d("recognizerResult:%s", recognizerResult.getResultString());
            // The result JSON has a "ws" array, each entry holding a "cw" candidate array with the
            // text in "w". Every candidate of every entry is concatenated; for example ws
            // [{cw:[{w:"a"}]},{cw:[{w:"b"}]}] gives "ab". optString gives "" when "w" is missing.
            JSONArray ws = new JSONObject(recognizerResult.getResultString()).getJSONArray("ws");
            String word = "";
            for (int i = 0; i < ws.length(); i++) {
                JSONArray cw = ws.getJSONObject(i).getJSONArray("cw");
                for (int j = 0; j < cw.length(); j++) {
                    JSONObject w = cw.getJSONObject(j);
                    word += w.optString("w");
                }
            }
            if (recognizer.isListening()) {
                recognizer.stopListening();
            }
            // The session is cancelled only when some text was recognized.
            if (!TextUtils.isEmpty(word)) recognizer.cancel();
            // Setting the text feeds the keyword pipeline; the cursor is moved to the end of the
            // inserted word.
            searchEditText.setText(word);
            searchEditText.setSelection(word.length());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onError(SpeechError speechError) {
        Timber.d("---- %d SpeechError:%s" ,speechError.getErrorCode(),speechError.getErrorDescription());
        ((AnimationDrawable)voiceAnimator.getDrawable()).stop();
        // The engine's error description is shown to the user.
        Toast.makeText(this, speechError.getErrorDescription(), Toast.LENGTH_SHORT).show();
        voiceAnimator.setVisibility(View.GONE);
        // A session still listening after an error is both stopped and cancelled.
        if (recognizer.isListening()){
            recognizer.stopListening();
            recognizer.cancel();
        }
    }

    @Override
    public void onEvent(int i, int i1, int i2, Bundle bundle) {

    }

    /**
     * Header row holding only the section title.
     */
    private class SectionHolder extends RecyclerView.ViewHolder{
        public final TextView titleView;

        public SectionHolder(View view){
            super(view);
            titleView = (TextView)view.findViewById(R.id.textview);
        }
    }

    /**
     * Keeps the contact assigned at bind time so a tap opens the contact currently shown in this
     * row.
     */
    private class ContentHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public final TextView nameView;
        public final TextView schoolView;
        public final ImageView avatarView;
        public XSTContact contact;

        public ContentHolder(View view){
            super(view);
            nameView = (TextView)view.findViewById(R.id.textview);
            avatarView= (ImageView) view.findViewById(R.id.imageview);
            schoolView = (TextView)view.findViewById(R.id.school);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Opens the contact's detail screen with mode 1.
            ContactInfoActivity.startWithMode(ContactSearchActivity.this,contact,1);
        }
    }

    /**
     * Presents one section whose item count is the size of contacts; the item position within that
     * section indexes contacts directly.
     */
    private class ContactAdapter extends SectionedAdapter{
        @Override
        public int getSectionCount(){
            return 1;
        }

        @Override
        public void onBindItem(RecyclerView.ViewHolder holder, int section, int position){
            bindContentHolder((ContentHolder)holder, section, position);
        }

        @Override
        public void onBindSectionHeader(RecyclerView.ViewHolder holder, int section){
            bindSectionHolder((SectionHolder)holder, section);
        }

        @Override
        public RecyclerView.ViewHolder onCreateSectionHeader(ViewGroup parent){
            return createSectionHolder(parent);
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent){
            return createContentHolder(parent);
        }

        public ContentHolder createContentHolder(ViewGroup viewGroup){
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_contactsearch_content, viewGroup, false);
            return new ContentHolder(view);
        }

        public SectionHolder createSectionHolder(ViewGroup viewGroup){
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_contactsearch_section, viewGroup, false);
            return new SectionHolder(view);
        }

        public void bindContentHolder(ContentHolder holder, int section, int position){
            // Only section 0 has items, matching getSectionCount.
            if (section == 0) {
                XSTContact contact = contacts.get(position);
                holder.contact = contact;
                holder.nameView.setText(contact.name);
                // An empty image URL loads the bundled default photo instead.
                if (TextUtils.isEmpty(contact.imageUrl)){
                    Picasso.with(ContactSearchActivity.this).load(R.drawable.defphoto).into(holder.avatarView);
                }else{
                    Picasso.with(ContactSearchActivity.this).load(contact.imageUrl).into(holder.avatarView);
                }
                // The school name is shown in parentheses, or blank when empty, so a reused row
                // never keeps an earlier contact's school.
                if (TextUtils.isEmpty(contact.schoolName)){
                    holder.schoolView.setText("");
                }else {
                    holder.schoolView.setText("("+contact.schoolName+")");
                }
            }
        }

        public void bindSectionHolder(SectionHolder holder, int section){
            // Section 0 gets the first title, any other index the second.
            String title = section == 0?"联系人":"群组";
            holder.titleView.setText(title);
        }

        @Override
        public int getItemCountInSection(int section) {
            // The size is read on each call, so it always matches the list assigned last in
            // onNext.
            return contacts.size();
        }
    }
}
