package net.torvonia.app.xstapp.activity;

/**
 * 旧版作业页面（按天作业、英语读背、自定义学科、选择班级）的基类：
 * 标题栏用 CenterTitleActivity 的 setupToolbar() 和 setToolbarTitle()。
 */
public abstract class BaseActivity extends CenterTitleActivity {
}
