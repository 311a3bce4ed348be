/*
 * Collects the approver's comment for an approve or reject decision and hands it back to the
 * calling screen. The decision arrives as the int extra type, 0 for approve and 1 for reject, and
 * it chooses both the input hint and how submit validates the text. Tapping the done menu item
 * returns the trimmed text under the suggestion extra with RESULT_OK. A reject with blank text is
 * held back with a toast.
 */
package net.torvonia.app.xstapp.activity.examine;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.utils.CommonUtils;

/**
 * 审批意见
 */
public class ExamineSuggestionActivity extends CenterTitleActivity {
    EditText suggestionEdit;//审批意见

    int type;//0:同意 1:拒绝

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //布局
        setContentView(R.layout.activity_examine_suggestion);
        //顶部样式
        setupToolbar();
        //显示返回键
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("审批意见");
        //读取传递过来的type
        readType(getIntent());
        //审批意见内容
        suggestionEdit = (EditText) findViewById(R.id.et_suggestion);
        if(type==0){
            suggestionEdit.setHint("请输入同意理由(非必填)");
        }else if(type==1){
            suggestionEdit.setHint("请输入拒绝理由(必填)");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps type in step with the newest intent so that submit uses the latest value.
        readType(intent);
    }

    private void readType(Intent intent){
        // A missing type extra yields -1, which matches neither branch, so no hint is set and
        // submit does nothing.
        type = intent.getIntExtra("type",-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cs,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            finish();
            return true;
        }else if(item.getItemId()==R.id.action_done){
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Whitespace is trimmed first, so a reject reason made only of spaces counts as blank; for
     * approve, an empty string is still returned.
     */
    private void submit(){
        //获取审批意见
        String suggestion = suggestionEdit.getText().toString().trim();
        if(type==0){
            //将审批意见传递给详情页
            Intent intent = new Intent(ExamineSuggestionActivity.this,ExamineDetailActivity.class);
            intent.putExtra("suggestion",suggestion);
            //设置返回值
            setResult(RESULT_OK,intent);
            //返回
            finish();
        }else if(type==1){
            //不能为空
            if(CommonUtils.isBlank(suggestion)){
                Toast.makeText(this,"请输入拒绝理由",Toast.LENGTH_SHORT).show();
            }else{
                //将审批意见传递给详情页
                Intent intent = new Intent(ExamineSuggestionActivity.this,ExamineDetailActivity.class);
                intent.putExtra("suggestion",suggestion);
                //设置返回值
                setResult(RESULT_OK,intent);
                //返回
                finish();
            }
        }
    }
}
