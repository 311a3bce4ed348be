/*
 * Builds a chat input bar: a text box that tracks @-mentions, plus a collapsible tools area that
 * shows one panel at a time (an app-tools pager, an emoji pager with a dot indicator, a
 * recent-photo picker, or a hold-to-talk audio panel). After construction, setup inflates the
 * layout and wires the buttons to the single onClick dispatcher. setDataSource must then supply
 * the ToolBarCallback, which provides the session and activity and receives text, photo and audio
 * events. The view is also the AudioRecorder's callback, so recorder events come back here to swap
 * the button image, drive a tick timer and send the audio message. Album photos are loaded from
 * MediaStore by resetPhotoList, and chosen paths leave through PhotoSendListener.
 */
package net.torvonia.app.xstapp.messagelist;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.nimlib.sdk.media.record.AudioRecorder;
import com.netease.nimlib.sdk.media.record.IAudioRecordCallback;
import com.netease.nimlib.sdk.media.record.RecordType;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.photoalbum.NewAlbumActivity;
import net.torvonia.app.xstapp.activity.photoalbum.adapter.SelectPhotoAdapter;
import net.torvonia.app.xstapp.activity.photoalbum.model.PhotoItem;
import net.torvonia.app.xstapp.manager.XSTMessageBuilder;
import net.torvonia.app.xstapp.messagelist.imageedit.ImageEditActivity;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.ImageUtils;

import timber.log.Timber;

/**
 * Input bar view that dispatches its own clicks and receives audio-recorder events; setup must run
 * before any other method, because every view field stays null until the layout is inflated there.
 */
public class ToolBarView extends FrameLayout implements View.OnClickListener, IAudioRecordCallback {

	/**
	 * Edit button handed to the photo adapter as its confirm view; clicking it opens the first
	 * checked photo in the image editor.
	 */
	private View imageEditButton;

	private LinearLayout toolItems;
	private View addButton;
	private View audioInputView;
	private TextView recordTipText;
	private FrameLayout toolsLayout;
	private ViewPager emojiPager;
	private ViewPager toolPager;
	private EmojiPagerAdapter emojiAdapter;
	private AppPagerAdapter appPagerAdapter;
	private CirclePageIndicator pageIndicator;
	private View sendButton;
	private View appEmojiButton;
	private ImageView emojiButton;
	private View showAudioButton;
	private View showKeyboardButton;
	private ImageView audioButton;
	/**
	 * Supplies the session and activity; it is dereferenced without a null check in sends, @
	 * handling, recording and the app pager, so setDataSource must be called before those run.
	 */
	private ToolBarCallback callback;
	private EmojiconEditText inputText;
	private View photoLayout;
	private ViewGroup imageContainer;
	private ImageView sourceCheckIcon;
	private RecyclerView photoRecycler;
	private SelectPhotoAdapter photoAdapter;
	/**
	 * Album photos from the last loadAlbumPhotos call, shared with the adapter; null until
	 * resetPhotoList has run, which the send and edit branches rely on.
	 */
	ArrayList<PhotoItem> photos;
	/**
	 * Maps nickname to member id for mentions inserted into the text; a repeated nickname
	 * overwrites the earlier id, and the map is cleared when the text empties or a message is
	 * sent.
	 */
	private Map<String, String> atMentions = new HashMap<String, String>();
	/**
	 * When true, selected photos are sent by their compressPath unchanged instead of being
	 * re-saved at 1024; toggled by the source_photo button and reset by resetPhotoList.
	 */
	boolean sourcePhoto = false;
	private int selectedIndex = -1;
	private PhotoSendListener photoSendListener;
	private AudioRecorder audioRecorder;
	private CountDownTimer recordTimer;
	/**
	 * Remembered from onRecordStart so onRecordReachedMaxTime can finish with the same file and
	 * type.
	 */
	private File recordFile;
	private RecordType recordType;

	public ToolBarView(Context context) {
		super(context);
		// The recorder is built here with this view as its callback, so every record event is
		// delivered to the IAudioRecordCallback methods below.
		audioRecorder = new AudioRecorder(context, RecordType.AAC, 60, this);
	}

	public void setup(FragmentManager fragmentManager) {
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_messagetoolbar, null);
		// The inflated layout is attached full width and wrap-content high as this FrameLayout's
		// only child.
		addView(rootView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		inputText = (EmojiconEditText) rootView.findViewById(R.id.btb_text);
		toolsLayout = (FrameLayout) rootView.findViewById(R.id.btb_tools);
		toolPager = (ViewPager) rootView.findViewById(R.id.btb_container);
		emojiPager = (ViewPager) rootView.findViewById(R.id.btb_emojipager);
		pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.btb_indicator);
		photoLayout = rootView.findViewById(R.id.photo_layout);
		imageContainer = (ViewGroup) rootView.findViewById(R.id.image_container);
		sourceCheckIcon = (ImageView) rootView.findViewById(R.id.check_state);
		photoRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		toolItems = (LinearLayout) rootView.findViewById(R.id.toolbaritems);
		recordTipText = (TextView) rootView.findViewById(R.id.record_txt);
		audioInputView = rootView.findViewById(R.id.audioinput);
		appPagerAdapter = new AppPagerAdapter(fragmentManager);
		emojiAdapter = new EmojiPagerAdapter(fragmentManager);
		toolPager.setAdapter(appPagerAdapter);
		emojiPager.setAdapter(emojiAdapter);
		// The indicator follows the emoji pager only; the app pager has a single page and needs no
		// dots.
		pageIndicator.setViewPager(emojiPager);

		pageIndicator.setFillColor(Color.GRAY);

		emojiButton = (ImageView) rootView.findViewById(R.id.btb_emoji);

		rootView.findViewById(R.id.btb_send).setOnClickListener(this);
		emojiButton.setOnClickListener(this);
		rootView.findViewById(R.id.send_photo).setOnClickListener(this);
		rootView.findViewById(R.id.photo_album).setOnClickListener(this);
		rootView.findViewById(R.id.source_photo).setOnClickListener(this);

		rootView.findViewById(R.id.toolbar_emoji).setOnClickListener(this);
		rootView.findViewById(R.id.toolbar_takephoto).setOnClickListener(this);
		rootView.findViewById(R.id.toolbar_pickphoto).setOnClickListener(this);
		rootView.findViewById(R.id.toolbar_video).setOnClickListener(this);
		rootView.findViewById(R.id.toolbar_add).setOnClickListener(this);
		rootView.findViewById(R.id.toolbar_audio).setOnClickListener(this);

		imageEditButton = rootView.findViewById(R.id.image_edit);
		imageEditButton.setOnClickListener(this);
		showAudioButton = rootView.findViewById(R.id.btb_showaudio);
		showKeyboardButton = rootView.findViewById(R.id.btb_showkeyboard);
		showAudioButton.setOnClickListener(this);
		showKeyboardButton.setOnClickListener(this);
		addButton = rootView.findViewById(R.id.btb_add);
		addButton.setOnClickListener(this);
		sendButton = rootView.findViewById(R.id.btb_send);
		sendButton.setOnClickListener(this);
		appEmojiButton = rootView.findViewById(R.id.btb_appemoji);
		audioButton = (ImageView) rootView.findViewById(R.id.btb_auduio);

		rootView.findViewById(R.id.btb_image).setOnClickListener(this);
		// Touch listener returns true for every event so the button keeps receiving the whole
		// gesture, including MOVE and UP.
		audioButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Recording starts on press, and `completeRecord(false)` is used only when the
				// finger lifts inside the button. Dragging outside, lifting outside, or any other
				// action (such as ACTION_CANCEL) ends with `completeRecord(true)`.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!audioRecorder.isRecording()) {
						audioRecorder.startRecord();
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (isInsideView(v, event.getX(), event.getY())) {
						if (audioRecorder.isRecording()) {
							audioRecorder.completeRecord(false);
						}
					} else if (!isInsideView(v, event.getX(), event.getY())) {
						if (audioRecorder.isRecording()) {
							audioRecorder.completeRecord(true);
						}
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Sliding the finger off the button cancels at once, so a later ACTION_UP
					// finds the recorder stopped and does nothing.
					if (!isInsideView(v, event.getX(), event.getY())) {
						if (audioRecorder.isRecording()) {
							audioRecorder.completeRecord(true);
						}
					}
				} else {
					// Unlike the other branches this calls completeRecord without checking
					// isRecording first.
					audioRecorder.completeRecord(true);
				}
				return true;
			}
		});

		// The tools area starts collapsed; the panel buttons below toggle it open.
		toolsLayout.setVisibility(View.GONE);

		inputText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Emptying the text also drops every remembered mention, so stale nicknames cannot
				// add ids to the next message.
				if (s.length() == 0) {
					atMentions.clear();
				}
				// Matches only a single character typed into place (one added, none replaced), so
				// pasting or replacing text never triggers the member picker; e.g. typing "@" at
				// index 5 gives start 5, count 1, before 0.
				if (count == 1 && before == 0 && start + 1 <= s.length()) {
					Timber.d("subsq:%s", s.subSequence(start, start + 1));
					CharSequence subsq = s.subSequence(start, start + 1);
					if (subsq.toString().equals("@")) {
						handleAtInput(start);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The send button is enabled exactly when the text is non-empty.
				if (s.length() == 0) {
					sendButton.setEnabled(false);
				} else {
					sendButton.setEnabled(true);
				}
			}
		});

		inputText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the text box collapses the tools area so the keyboard has room.
				setToolLayout(false);
			}
		});

		Drawable d = inputText.getBackground();
		if (d != null) {
			// Use Mutate to prevent the effect being applied to other EditText's
			// of your app
			d.mutate();
			d.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Expects each child of toolItems to be a ViewGroup whose first child is an ImageView; the
	 * matching tool is tinted with the accent colour and all others grey, so passing null or a
	 * view outside toolItems greys them all.
	 */
	private void highlightTool(View toolView) {
		for (int i = 0; i < toolItems.getChildCount(); i++) {
			ViewGroup tool = (ViewGroup) toolItems.getChildAt(i);
			ImageView imageView = (ImageView) tool.getChildAt(0);
			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				if (tool == toolView) {
					// mutate gives this drawable its own state, so the tint does not spread to
					// other views sharing the same resource.
					drawable.mutate();
					drawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
				} else {
					drawable.mutate();
					drawable.setColorFilter(0xFF707070, PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
	}

	/**
	 * Inserts the nickname without a leading "@", for when the user has already typed it.
	 */
	public void addMention(String memberId, String nickname) {
		insertMention(memberId, nickname, false);
	}

	public void insertMention(String memberId, String nickname, boolean hasAtPre) {
		atMentions.put(nickname, memberId);
		String mention = hasAtPre ? "@" + nickname : nickname;
		// getSelectionStart returns -1 when there is no cursor, so the max with 0 inserts at the
		// start in that case.
		inputText.getText().insert(Math.max(inputText.getSelectionStart(), 0), mention + " ");
		// The keyboard toggle is posted, so it runs after the inserted text has been handled on
		// the UI thread. `callback` must be set by then.
		inputText.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) callback.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});
	}

	/**
	 * Opens the group member picker only for sessions that are not TYPE_SINGLE; in one-to-one
	 * chats an "@" is plain text.
	 */
	private void handleAtInput(int start) {
		Timber.d("onAtInput");
		if (callback.getSession().sessionType != XSTMessageSession.TYPE_SINGLE) {
			GroupMemberSelectActivity.start(callback.getActivity(), callback.getSession().sessionId);
		}
	}

	public void setText(String textHint) {
		inputText.setText(textHint);
	}

	public String getText() {
		return inputText.getText().toString();
	}

	/**
	 * Bounds are strict, so a touch exactly on an edge counts as outside; e.g. with width 100, x =
	 * 100 or x = 0 is outside.
	 */
	private boolean isInsideView(View v, float x, float y) {
		if (x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
			return true;
		}
		return false;
	}

	public void setDataSource(ToolBarCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {


		// Send branch: builds a text message for the current session and attaches ids only for
		// nicknames whose "@nickname" still appears in the text.
		if (v.getId() == R.id.btb_send) {

			if (inputText.getText().toString().length() == 0) {
				return;
			}

			XSTMessage msg = XSTMessageBuilder.buildTextMessage(callback.getSession(), inputText.getText().toString());
			if (msg != null) {
				List<String> mentionIds = new ArrayList<String>();
				for (String nickname : atMentions.keySet()) {
					// For example, with atMentions {nick -> id7} and text "hi @nick ", mentionIds
					// becomes [id7]; if the user deleted "@nick" the id is dropped.
					if (msg.messageText.contains("@" + nickname)) {
						mentionIds.add(atMentions.get(nickname));
					}
				}
				callback.sendMessage(msg, mentionIds);
			}
			// Mentions and text are reset even when the builder returned null, so nothing is sent
			// and the input is lost.
			atMentions.clear();
			inputText.setText("");
		} else if (v.getId() == R.id.btb_add
				|| v.getId() == R.id.toolbar_add) {
            audioInputView.setVisibility(GONE);
			emojiButton.setImageResource(R.drawable.chatting_biaoqing_btn_normal);
			// Three-way toggle: tools hidden opens them on the app pager, tools showing another
			// panel switches to the app pager, and app pager already showing collapses the tools.
			if (toolsLayout.getVisibility() == GONE) {
                highlightTool(v);
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before the panel is shown so the two do not compete for
				// the lower screen.
				imm.hideSoftInputFromWindow(getWindowToken(), 0);

                toolPager.setVisibility(View.VISIBLE);
                emojiPager.setVisibility(View.GONE);
                pageIndicator.setVisibility(View.GONE);
                photoLayout.setVisibility(View.GONE);
                toolsLayout.setVisibility(View.VISIBLE);
            } else {
                if (toolPager.getVisibility() == View.GONE) {
                    highlightTool(v);
                    toolPager.setVisibility(View.VISIBLE);
                    photoLayout.setVisibility(View.GONE);
                    emojiPager.setVisibility(View.GONE);
                    pageIndicator.setVisibility(View.GONE);
                } else {
                    highlightTool(null);
                    toolsLayout.setVisibility(View.GONE);
                }
            }
        } else if (v.getId() == R.id.btb_image || v.getId() == R.id.toolbar_pickphoto) {
            audioInputView.setVisibility(GONE);
            // If the tools area was collapsed it is opened first, with the photo layout still
            // GONE, so the check below always shows the photo picker in that case.
            if (toolsLayout.getVisibility() == View.GONE) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
                toolPager.setVisibility(View.VISIBLE);
                emojiPager.setVisibility(View.GONE);
                pageIndicator.setVisibility(View.GONE);
                photoLayout.setVisibility(View.GONE);
                toolsLayout.setVisibility(View.VISIBLE);
            }
             // Shows the photo picker and notifies onPhotoPickStart; if the picker was already
             // visible, the tools area collapses instead.
             if (photoLayout.getVisibility() == View.GONE) {
                highlightTool(v);
                callback.onPhotoPickStart();
                photoLayout.setVisibility(View.VISIBLE);
                toolPager.setVisibility(View.GONE);
                emojiPager.setVisibility(View.GONE);
                pageIndicator.setVisibility(View.GONE);
            } else {
                highlightTool(null);
                toolsLayout.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.btb_file) {
            callback.onSelectFile();
        } else if (v.getId() == R.id.btb_takephoto || v.getId() == R.id.toolbar_takephoto) {

            callback.onTakePhoto();
        } else if (v.getId() == R.id.btb_imagetext) {
            callback.onImageText();
        } else if (v.getId() == R.id.btb_video || v.getId() == R.id.toolbar_video) {
            callback.onVideo();
        } else if (v.getId() == R.id.btb_audiochat) {
            callback.onAudioChat();
		} else if (v.getId() == R.id.toolbar_takephoto) {
			callback.onTakePhoto();
        } else if (v.getId() == R.id.btb_rts) {
            callback.onRts();
		} else if (v.getId() == R.id.btb_showaudio || v.getId() == R.id.toolbar_audio) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			toolPager.setVisibility(View.GONE);
			emojiPager.setVisibility(View.GONE);
			pageIndicator.setVisibility(View.GONE);
			photoLayout.setVisibility(View.GONE);
            if (toolsLayout.getVisibility() == View.GONE) {
                toolsLayout.setVisibility(View.VISIBLE);
            }
			if (audioInputView.getVisibility() == View.GONE) {
				audioInputView.setVisibility(View.VISIBLE);
				highlightTool(v);
			} else {
				audioInputView.setVisibility(View.GONE);
				toolsLayout.setVisibility(View.GONE);
				highlightTool(null);
			}
		} else if (v.getId() == R.id.btb_showkeyboard) {
			emojiButton.setImageResource(R.drawable.chatting_biaoqing_btn_normal);
			showKeyboard();
		} else if (v.getId() == R.id.btb_emoji || v.getId() == R.id.toolbar_emoji) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			audioInputView.setVisibility(GONE);
			// Emoji toggle with the same three cases as the app pager; the keyboard icon is
			// swapped in only when switching from another open panel, and the normal icon is
			// restored on collapse.
			if (toolsLayout.getVisibility() == View.GONE) {
				photoLayout.setVisibility(View.GONE);
				toolPager.setVisibility(View.GONE);
				emojiPager.setVisibility(View.VISIBLE);
				pageIndicator.setVisibility(View.VISIBLE);
				toolsLayout.setVisibility(View.VISIBLE);
				highlightTool(v);
			} else if (emojiPager.getVisibility() == View.GONE) {
				highlightTool(v);
				toolPager.setVisibility(View.GONE);
				emojiPager.setVisibility(View.VISIBLE);
				photoLayout.setVisibility(GONE);
				emojiButton.setImageResource(R.drawable.chatting_setmode_keyboard_btn_pressed);

				pageIndicator.setVisibility(View.VISIBLE);
			} else {
				highlightTool(null);
				toolsLayout.setVisibility(View.GONE);
				emojiButton.setImageResource(R.drawable.chatting_biaoqing_btn_normal);
			}


		} else if (v.getId() == R.id.send_photo) {
			// Stays null until a checked photo is found, so the listener is only called with a
			// non-empty list.
			ArrayList<String> paths = null;
			for (int i = 0; i < photos.size(); i++) {
				PhotoItem p = photos.get(i);
				if (p.isChecked()) {
					if (paths == null) {
						paths = new ArrayList<String>();
					}
					// toggle runs on each checked item before its path is read;
					// clearPhotoSelection later resets all items and refreshes the adapter.
					p.toggle();
                    // With the original-photo flag on, `compressPath` is sent as is. Otherwise the
                    // path sent is the one `saveImage` returns for that file, with 1024
                    // and the compressed size.
                    if (sourcePhoto) {
                        paths.add(p.compressPath);
                    } else {
                        File origin = new File(p.compressPath);
                        Uri fileUri = Uri.fromFile(origin);
                        Point bitmapPoint = new Point(p.compressWidth, p.compressHeight);
                        // The notifier's saveImage writes a copy from the file URI using 1024, the
                        // file name and the compressed size, and the returned path is the one
                        // sent.
                        String thumbFromSourceFile = XSTApp.instance.getNotifier().saveImage(fileUri, 1024, origin.getName(), false, bitmapPoint);
                        paths.add(thumbFromSourceFile);
                    }
				}
			}
			// Sending needs a listener and at least one checked photo; otherwise nothing is sent
			// and the selection is not cleared.
			if (photoSendListener != null && paths != null && paths.size() > 0) {
				photoSendListener.onPhotosSelected(paths);
				clearPhotoSelection(0);
			}
		} else if (v.getId() == R.id.photo_album) {
			Context context = getContext();
			// The album is opened with request code 1029 only when hosted by MessageListActivity;
			// other hosts ignore the click.
			if (context instanceof MessageListActivity)
				NewAlbumActivity.start((MessageListActivity) context, 1029);

		} else if (v.getId() == R.id.source_photo) {
			sourcePhoto = !sourcePhoto;
			sourceCheckIcon.setImageResource(sourcePhoto ? R.drawable.cloudfile_checked : R.drawable.cloudfile_unchecked);
		} else if (v.getId() == R.id.btb_localfile) {
			callback.onLocalFile();
		} else if (v.getId() == R.id.image_edit) {
			PhotoItem photoItem = null;
			// Picks the first checked photo; the branch expects photos to be loaded and at least
			// one item checked.
			for (PhotoItem photo : photos) {
				if (photo.isChecked()) {
					photoItem = photo;
					break;
				}
			}
			// Builds a MediaStore content URI from the row id; e.g. id 42 gives
			// EXTERNAL_CONTENT_URI + "/42".
			ImageEditActivity.start((Activity) getContext(), Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + photoItem.id));
		}

	}

	/**
	 * Clears tool highlights, focuses the text box and asks for the soft keyboard implicitly.
	 */
	public void showKeyboard() {
		highlightTool(null);
		inputText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideKeyboardAndTools() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
		setToolLayout(false);
	}

	/**
	 * Visibility changes are posted with zero delay so they run after the current event handling;
	 * showing also hides the keyboard first.
	 */
	public void setToolLayout(boolean showtool) {
		Log.d("alex", "setToolLayout:" + showtool);
		if (showtool) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					toolsLayout.setVisibility(View.VISIBLE);
				}
			}, 0);
		} else {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					// Hiding restores the emoji button icon and clears all tool highlights along
					// with collapsing the area.
					emojiButton.setImageResource(R.drawable.chatting_biaoqing_btn_normal);
					toolsLayout.setVisibility(View.GONE);
					highlightTool(null);
				}
			}, 0);

		}
	}

	@Override
	public void onRecordReady() {

	}

	@Override
	public void onRecordStart(File recordFile, RecordType recordType) {
		Log.d("alexlog", "onRecordStart:" + recordFile.getPath());
		// File and type are stored for the max-time path, which has no file argument of its own.
		this.recordFile = recordFile;
		this.recordType = recordType;
		callback.onRecordBegin();
		audioButton.setImageResource(R.drawable.audio_);
		recordTipText.setText("松开 结束");
		// Ticks every 250 ms for 60000 ms, about 240 calls, each passing the remaining
		// milliseconds and the recorder's current peak amplitude to the callback.
		recordTimer = new CountDownTimer(60000, 250) {
			@Override
			public void onTick(long millisUntilFinished) {
				callback.onRecordTick(millisUntilFinished, audioRecorder.getCurrentRecordMaxAmplitude());
			}

			@Override
			public void onFinish() {

			}
		};
		recordTimer.start();
	}

	@Override
	public void onRecordSuccess(File file, long l, RecordType recordType) {
		Log.d("alexlog", "onRecordSuccess:" + file.getPath() + "  le:" + l);
		callback.onRecordEnd();
		audioButton.setImageResource(R.drawable.audio);
		recordTipText.setText("按住 说话");
		recordTimer.cancel();

		XSTMessage msg = XSTMessageBuilder.buildAudioMessage(callback.getSession(), file.getPath(), l);
		// A null message from the builder is silently dropped.
		if (msg != null)
			callback.sendMessage(msg, null);
	}

	@Override
	public void onRecordFail() {
		Log.d("alexlog", "onRecordFail");
		callback.onRecordEnd();
		audioButton.setImageResource(R.drawable.audio);
		recordTipText.setText("按住 说话");
		recordTimer.cancel();
	}

	@Override
	public void onRecordCancel() {
		Log.d("alexlog", "onRecordCancel");
		callback.onRecordEnd();
		audioButton.setImageResource(R.drawable.audio);
		recordTipText.setText("按住 说话");
		recordTimer.cancel();
	}

	@Override
	public void onRecordReachedMaxTime(int maxTime) {
		Log.d("alexlog", "onRecordReachedMaxTime");
		onRecordSuccess(recordFile, 60000, recordType);
	}

	/**
	 * Host contract: getSession and getActivity are read by this view, and the other methods
	 * receive send, picker and recording events.
	 */
	public interface ToolBarCallback {
		void sendMessage(XSTMessage message, @Nullable List<String> mentionIds);

		XSTMessageSession getSession();

		void onPhotoPickStart();

		void onImageText();

		void onAudioChat();

		void onRts();

		void onRecordBegin();

		void onRecordEnd();

		void onRecordTick(long leftTime, int amplitude);

		Activity getActivity();

		void onTakePhoto();

		void onSelectFile();

		void onLocalFile();

		void onVideo();
	}

	/**
	 * Single-page adapter for the app tools; getItem reads the session id from the callback, so
	 * the callback must be set before the pager creates its page.
	 */
	class AppPagerAdapter extends FragmentPagerAdapter {

		public AppPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return BTBAppFragment.newInstance(0, callback.getSession().getId());
		}

		@Override
		public int getCount() {
			return 1;
		}

	}

	class EmojiPagerAdapter extends FragmentPagerAdapter {
		private List<List<Emojicon>> emojiPages;

		/**
		 * Splits the custom emoji list into pages of 21; e.g. 50 emojis give ceil(50/21) = 3 pages
		 * covering indexes 0-20, 21-41 and 42-49.
		 */
		public EmojiPagerAdapter(FragmentManager fm) {
			super(fm);
			// 分页
			List<Emojicon> emojis = com.rockerhieu.emojicon.emoji.Custom.getEmojicons();
			emojiPages = new ArrayList<>();
			int pageCount = (int) Math.ceil(emojis.size() * 1f / 21);
			for (int i = 0; i < pageCount; i++) {
				// The last page's end is clamped to the list size so subList stays in range.
				int end = i * 21 + 21;
				if (end > emojis.size()) {
					end = emojis.size();
				}
				// Each page is a subList view of the source list, not a separate list.
				emojiPages.add(emojis.subList(i * 21, end));
			}
		}

		@Override
		public Fragment getItem(int position) {
			// The page is copied into an array because the grid fragment takes Emojicon[].
			List<Emojicon> subPage = emojiPages.get(position);
			Emojicon[] emojis = new Emojicon[subPage.size()];
			subPage.toArray(emojis);
			EmojiconGridFragment emojiconGridFragment = EmojiconGridFragment.newInstance(emojis, null);
			return emojiconGridFragment;
		}

		@Override
		public int getCount() {
			return emojiPages.size();
		}

	}

	/**
	 * 插入表情
	 */
	public void insertEmoji(Emojicon emojicon) {
		// Inserts the emoji into the text box at the cursor through the emoji library.
		EmojiconsFragment.input(inputText, emojicon);
	}

	public void deleteEmoji(View view) {
		EmojiconsFragment.backspace(inputText);
	}

	//图片选择

	public void resetPhotoList(int i) {
		sourcePhoto = false;
		sourceCheckIcon.setImageResource(R.drawable.cloudfile_unchecked);
		imageContainer.removeAllViews();
        loadAlbumPhotos(i);
    }

	/**
	 * 加载相册照片
	 */
	private void loadAlbumPhotos(int i) {
		// Queries external images newest first by DATE_ADDED, reading id, path, width and height.
		Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		final String[] IMAGE_PROJECTION = new String[]{
				MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
		final ContentResolver cr = getContext().getContentResolver();
		Cursor cur = cr.query(imageUri, IMAGE_PROJECTION, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves photos and the adapter as they were.
		if (cur == null)
			return;
		if (photos == null) {
			photos = new ArrayList<PhotoItem>();
		}
		// The same list instance is reused and emptied, so the adapter built below sees only this
		// load.
		photos.clear();
		while (cur.moveToNext()) {
			// 获取图片的路径
			String imagePath = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
			// 加入集合
			if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
				PhotoItem photo = new PhotoItem();
				photo.id = cur.getLong(cur.getColumnIndex(MediaStore.Images.Media._ID));
				photo.path = imagePath;
				// compressPath starts equal to the source path until setPhotoPath replaces it with
				// an edited file.
				photo.compressPath = photo.path;
				int wIdx = cur.getColumnIndex(MediaStore.Images.Media.WIDTH);
				int hIdx = cur.getColumnIndex(MediaStore.Images.Media.HEIGHT);
				// getColumnIndex returns -1 for an absent column; in that case the size is read
				// from the file itself through ImageUtils.
				if (wIdx == -1 || hIdx == -1) {
					int[] wh = ImageUtils.getImageSize(photo.path);
					photo.width = wh[0];
					photo.height = wh[1];
				} else {
					photo.width = cur.getInt(wIdx);
					photo.height = cur.getInt(hIdx);
				}
				// Images reporting zero or negative width are left out of the list.
				if (photo.width <= 0) {
					continue;
				}
				photos.add(photo);
			}
		}
		cur.close();
		// A new adapter is built on each load, with the edit button as its confirm view.
		photoAdapter = new SelectPhotoAdapter(photos, getContext(), i);
        photoAdapter.setConfirmView(imageEditButton);
		photoRecycler.setItemAnimator(new DefaultItemAnimator());
		photoRecycler.setAdapter(photoAdapter);

	}

	/**
	 * Unchecks every loaded photo and redraws the list; the argument is not read.
	 */
	private void clearPhotoSelection(int i) {
		for (int j = 0; j < photos.size(); j++) {
			PhotoItem photoItem = photos.get(j);
			photoItem.setChecked(false);
		}
		photoAdapter.notifyDataSetChanged();
	}

    /**
     * Points the adapter's selected photo at a new local file and stores that file's measured
     * size, which the send branch then uses for the photo's path and dimensions.
     */
    public void setPhotoPath(String localCompressFile, int i) {
        // Assumes the adapter reports a valid selected position within photos.
        PhotoItem pi = photos.get(photoAdapter.getSelectedPosition());
        pi.compressPath = localCompressFile;
        int[] wh = ImageUtils.getImageSize(localCompressFile);
        pi.compressWidth = wh[0];
        pi.compressHeight = wh[1];
        photoAdapter.notifyDataSetChanged();
    }


    /**
     * Receives the file paths chosen in the photo picker when the send button is pressed.
     */
    public interface PhotoSendListener {
		void onPhotosSelected(ArrayList<String> paths);
	}

	public void setPhtoSendListener(PhotoSendListener photoSendListener) {
		this.photoSendListener = photoSendListener;
	}

}
