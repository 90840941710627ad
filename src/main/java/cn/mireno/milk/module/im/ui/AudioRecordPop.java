/*
 * Shows a centered popup that plays a short start sound while a loading animation spins, then
 * records speech to the file set by setSpeexFilePath and displays a level meter. show sizes the
 * window in preShow, prepares and starts the sound, and the sound's completion callback starts a
 * SpeexRecorder on a new thread and swaps the loading panel for the recording panel. Level
 * callbacks from the recorder pass through setDB into a Handler that picks the meter image.
 * Dismissing the popup by an outside touch, dismiss, close or cancleRecord releases the player and
 * clears the recorder's recording flag.
 */
package cn.mireno.milk.module.im.ui;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mireno.milk.R;
import cn.mireno.milk.module.im.xmpp.utils.audio.SpeexRecorder;
import cn.mireno.milk.utils.FilePathUtil;

import java.io.IOException;

public class AudioRecordPop {
  private static final String TAG =
      AudioRecordPop.class.getSimpleName();
  private Context mContext;

  private PopupWindow mPopupWindow;
  private WindowManager mWindowManager;

  /**
   * Width in density-independent units; preShow multiplies it by scaledDensity, so setWidth takes
   * effect only at the next show.
   */
  private int mWidth = 240;

  private LayoutInflater mInflater;
  private View mContentView;
  private ImageView loading;
  private TextView startNotice;
  private ImageView audio_record_db;
  private RelativeLayout relativeLayout_loding,
      relativeLayout_audio, relativeLayout_cancleNotice;

  /**
   * Start-sound player; show recreates it, and it is released when playback completes or the popup
   * is dismissed.
   */
  private MediaPlayer mediaPlayer;

  /**
   * Recorder of the current take, replaced by each startRecord call and stopped only by setting
   * its recording flag to false.
   */
  SpeexRecorder recorderInstance;
  /**
   * Output path given to each new SpeexRecorder and deleted by cancleRecord; set it before show,
   * since recording begins as soon as the sound ends.
   */
  String fileName;

  private float mScale;

  public AudioRecordPop(Context context) {
    mContext = context;
    mInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mWindowManager = (WindowManager) context
        .getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    mWindowManager.getDefaultDisplay().getMetrics(metrics);
    mScale = metrics.scaledDensity;
    mPopupWindow = new PopupWindow(context);
    mPopupWindow
        .setTouchInterceptor(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            // Outside touches reach this interceptor because preShow makes the window
            // outside-touchable; consuming one stops the player and the recorder, and the dismiss
            // call also fires the dismiss listener.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
              mPopupWindow.dismiss();
              mediaPlayer.release();
              if (recorderInstance != null
                  && recorderInstance.isRecording()) {
                recorderInstance.setRecording(false);
              }
              return true;
            }
            return false;
          }
        });
    mPopupWindow
        .setOnDismissListener(new PopupWindow.OnDismissListener() {
          @Override
          public void onDismiss() {
            mediaPlayer.release();
            if (recorderInstance != null
                && recorderInstance.isRecording()) {
              recorderInstance.setRecording(false);
            }
            // Restores the loading image so the next show starts from the same background.
            loading.setBackgroundResource(R.drawable.chat_audio_record_loading);

          }
        });
    setContentView(mInflater.inflate(
        R.layout.audio_record_pop, null));

  }

  private void setContentView(View contentView) {
    mContentView = contentView;
    mPopupWindow.setContentView(contentView);
    loading = (ImageView) contentView.findViewById(R.id.loadingOrDb);
    startNotice = (TextView) contentView
        .findViewById(R.id.startNotice);
    relativeLayout_loding =
        (RelativeLayout) contentView
            .findViewById(R.id.relativeLayout_loding);
    relativeLayout_audio =
        (RelativeLayout) contentView
            .findViewById(R.id.relativeLayout_audio);
    relativeLayout_cancleNotice =
        (RelativeLayout) contentView
            .findViewById(R.id.relativeLayout_cancleNotice);
    audio_record_db =
        (ImageView) contentView
            .findViewById(R.id.audio_record_db);

  }

  /**
   * 指定路径
   *
   * @param fileName
   */
  public void setSpeexFilePath(String fileName) {
    this.fileName = fileName;
  }

  public void show(View anchor) {
    preShow();
    loading.setBackgroundResource(R.drawable.chat_audio_record_loading);
    loading.clearAnimation();
    // 启动动画
    Animation anim = AnimationUtils.loadAnimation(mContext,
        R.anim.loading);
    relativeLayout_loding.setVisibility(View.VISIBLE);
    relativeLayout_audio.setVisibility(View.INVISIBLE);
    relativeLayout_cancleNotice
        .setVisibility(View.INVISIBLE);
    LinearInterpolator lir = new LinearInterpolator();
    anim.setInterpolator(lir);
    loading.startAnimation(anim);
    boolean createState = false;
    // A fresh player is made when none exists or the popup is hidden; createLocalMp3 hands it back
    // stopped, so prepare must run before start can play it.
    if (mediaPlayer == null
        || !mPopupWindow.isShowing()) {
      mediaPlayer = createLocalMp3();
      createState = true;
    }
    try {
      if (createState) {
        mediaPlayer.prepare();
      }
      mediaPlayer.start();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // On completion the player releases itself and recording begins, so the start sound precedes
    // recording and the meter panel replaces the loading panel.
    mediaPlayer
        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            mp.release();
            startRecord();
            relativeLayout_loding.setVisibility(View.INVISIBLE);
            relativeLayout_audio.setVisibility(View.VISIBLE);
            relativeLayout_cancleNotice
                .setVisibility(View.INVISIBLE);
          }
        });

    // Only a null anchor shows the window, centered over the activity's decor view; the cast needs
    // the constructing context to be an Activity.
    if (anchor == null) {
      View parent = ((Activity) mContext).getWindow()
          .getDecorView();
      mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }
  }

  public void show() {
    show(null);
  }

  public void showCancleNotice() {
    relativeLayout_cancleNotice
        .setVisibility(View.VISIBLE);
    relativeLayout_audio.setVisibility(View.INVISIBLE);
    relativeLayout_loding.setVisibility(View.INVISIBLE);
  }

  public void showRecording() {
    relativeLayout_cancleNotice
        .setVisibility(View.INVISIBLE);
    relativeLayout_audio.setVisibility(View.VISIBLE);
    relativeLayout_loding.setVisibility(View.INVISIBLE);
  }

  public void close() {
    dismiss();
  }

  private void preShow() {
    // Pixel width, e.g. 240 at scaledDensity 2.0 gives 480; the height is a fixed 400 px.
    // Focusable plus outside-touchable lets outside taps reach the touch interceptor.
    int i = (int) (mWidth * mScale);
    mPopupWindow.setWidth(i);
    mPopupWindow.setHeight(400);
    mPopupWindow.setTouchable(true);
    mPopupWindow.setFocusable(true);
    mPopupWindow.setOutsideTouchable(true);
    mPopupWindow
        .setAnimationStyle(android.R.style.Animation_Dialog);
    mPopupWindow.setBackgroundDrawable(null);
  }

  public void dismiss() {
    if (mPopupWindow != null && mPopupWindow.isShowing()) {
      mPopupWindow.dismiss();
    }
  }

  public void setWidth(int width) {
    mWidth = width;
  }

  public MediaPlayer createLocalMp3() {
    // MediaPlayer.create returns a prepared player; stop moves it to the stopped state, which is
    // why show calls prepare before start.
    MediaPlayer mp = MediaPlayer.create(mContext, R.raw.on);
    mp.stop();

    return mp;
  }

  public void deleteFile(String filePath) {
    FilePathUtil.deleteFile(filePath);
  }

  public void cancleRecord() {
    // Deletes the file at fileName, then closing dismisses the popup, whose listener clears the
    // recorder's flag.
    deleteFile(fileName);
    close();
  }

  public void startRecord() {
    // 创建语音实例
    recorderInstance = new SpeexRecorder(fileName);
    recorderInstance.setRecording(true);
    recorderInstance.setOnDBComputeListener(dBComputeListener);
    Thread th = new Thread(recorderInstance);
    th.start();
  }

  public void setDB(double dB) {
    Message msg = handler.obtainMessage();
    // Negative values (stop sends -1) reach the handler's default and show the lowest image.
    // Otherwise the level is bucketed by 16: 0–15 gives 1, 16–31 gives 2, up to 80–95 giving 6; 96
    // or more leaves what at the obtained message's 0, which also shows the lowest image.
    if (dB < 0) {
      msg.what = (int) dB;
      handler.sendMessage(msg);
    } else {
      int db = (int) dB;
      int r = 16;
      int rr = db / r;
      if (rr < 1) {
        msg.what = 1;
      } else if (rr < 2) {
        msg.what = 2;
      } else if (rr < 3) {
        msg.what = 3;
      } else if (rr < 4) {
        msg.what = 4;
      } else if (rr < 5) {
        msg.what = 5;
      } else if (rr < 6) {
        msg.what = 6;
      }
      handler.sendMessage(msg);
    }
  }

  SpeexRecorder.OnDBComputeListener dBComputeListener =
      new SpeexRecorder.OnDBComputeListener() {
        @Override
        public void stop() {
          // Called by the recorder when it stops; -1 resets the meter to its lowest image.
          setDB(-1);
        }

        @Override
        public void computerDb(double dB) {
          Log.i(TAG, dB + "");
          setDB(dB);
        }
      };

  /**
   * Built with no Looper argument, so it delivers on the thread that constructs this popup, which
   * needs a Looper; meter updates sent from the recorder's callbacks are applied to the views
   * there.
   */
  Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      Log.i(TAG, "msg.what=" + msg.what);
      // Values 1 to 6 select the matching chat_voice image; every other value, including -1 and 0,
      // shows chat_voice1.
      switch (msg.what) {
      case 1:
        audio_record_db
            .setBackgroundResource(R.drawable.chat_voice1);
        break;
      case 2:
        audio_record_db
            .setBackgroundResource(R.drawable.chat_voice2);
        break;
      case 3:
        audio_record_db
            .setBackgroundResource(R.drawable.chat_voice3);
        break;
      case 4:
        audio_record_db
            .setBackgroundResource(R.drawable.chat_voice4);
        break;
      case 5:
        audio_record_db
            .setBackgroundResource(R.drawable.chat_voice5);
        break;
      case 6:
        audio_record_db
            .setBackgroundResource(R.drawable.chat_voice6);
        break;
      default:
        audio_record_db
            .setBackgroundResource(R.drawable.chat_voice1);
        break;
      }
    }
  };

  /**
   * Null until the first recording starts; setRecorderInstance swaps in the recorder that outside
   * touches and dismissal will stop.
   */
  public SpeexRecorder getRecorderInstance() {
    return this.recorderInstance;
  }

  public void setRecorderInstance(SpeexRecorder recorderInstance) {
    this.recorderInstance = recorderInstance;
  }

}
