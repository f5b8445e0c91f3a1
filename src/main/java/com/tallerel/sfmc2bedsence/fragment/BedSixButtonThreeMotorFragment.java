/*
 * Turns six image buttons into press-and-hold controls, each tied to one bed movement. One shared
 * touch listener sends that button's key code to the hosting MainActivity on press and plays a GIF
 * in the background image view. On release, cancel or a drag outside the button, it calls buttonUp
 * and restores the static background. A pre-draw listener keeps the measured size of one button,
 * which the drag test uses. onCreateView must fill the view fields before onActivityCreated
 * attaches the listener and caches the activity, and onDestroyView detaches the pre-draw listener.
 */
package com.tallerel.sfmc2bedsence.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.tallerel.sfmc2bedsence.R;
import com.tallerel.sfmc2bedsence.activity.MainActivity;
import com.tallerel.sfmc2bedsence.util.App;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Every press sends its code through mainActivity, so the fragment only works inside MainActivity;
 * the cast in onActivityCreated fails in any other activity.
 */
public class BedSixButtonThreeMotorFragment extends Fragment {
    public static final String TAG = BedSixButtonThreeMotorFragment.class.getSimpleName();
    /** Button **/
    private ImageButton btnBedBackUp;
    private ImageButton btnBedBackDown;
    private ImageButton btnBedFootUp;
    private ImageButton btnBedFootDown;
    private ImageButton btnBedHeadUp;
    private ImageButton btnBedHeadDown;
    /**
     * Cast from the activity's Application and read on each touch event for the vibration setting.
     */
    App app;
    /** 底下顯示按鈕的圖片 **/
    private ImageView bgImgView;
    private MainActivity mainActivity;
    /**
     * Holds the GIF now playing, or null; only destroyDrawable clears it, so an old GIF is
     * recycled before a new one replaces it.
     */
    private GifDrawable drawableGif;
    /** 按鈕的高度 **/
    private int height = 0;
    /** 按鈕的寬度 **/
    private int width = 0;
    /**
     * Kept as a field so onDestroyView can remove this exact instance.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bed_six_button_three_motor, container, false);
        btnBedBackUp = (ImageButton) view.findViewById(R.id.bedBackUp);
        btnBedBackDown = (ImageButton) view.findViewById(R.id.bedBackDown);
        btnBedFootUp = (ImageButton) view.findViewById(R.id.bedFootUp);
        btnBedFootDown = (ImageButton) view.findViewById(R.id.bedFootDown);
        btnBedHeadUp = (ImageButton) view.findViewById(R.id.bedHeadUp);
        btnBedHeadDown = (ImageButton) view.findViewById(R.id.bedHeadDown);
        bgImgView = (ImageView) view.findViewById(R.id.bgImgView);
        // Sets the static background at once; on a recreated view this also recycles any GIF the
        // fragment instance still holds.
        hideGifView();
        // Must come after the view fields are set, since the touch listener reads app on every
        // event.
        app = (App) getActivity().getApplication();
        // 繪製前記錄按鈕的寬高
        ViewTreeObserver vto = btnBedBackUp.getViewTreeObserver();

        vto.addOnPreDrawListener(preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                height = btnBedBackUp.getMeasuredHeight();
                width = btnBedBackUp.getMeasuredWidth();
                // Returning true lets the draw go on; the callback runs on each pass, so width and
                // height follow any relayout.
                return true;
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener sits on the window's observer, so it goes with the view; else each
        // recreated view would add one more.
        btnBedBackUp.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // One listener for all six buttons; onTouch tells them apart by view id.
        final ButtonListener listenr = new ButtonListener();
        btnBedBackUp.setOnTouchListener(listenr);
        btnBedBackDown.setOnTouchListener(listenr);
        btnBedFootUp.setOnTouchListener(listenr);
        btnBedFootDown.setOnTouchListener(listenr);
        btnBedHeadUp.setOnTouchListener(listenr);
        btnBedHeadDown.setOnTouchListener(listenr);
        mainActivity = (MainActivity) getActivity();
    }
    private void destroyDrawable() {
        /** 防止GIF圖片佔到記憶體造成限制 **/
        if (drawableGif != null) {
            // recycle releases the GIF's frame buffers at once rather than waiting for garbage
            // collection.
            drawableGif.recycle();
        }
        // Nulling after recycle means a second call does nothing, as hideGifView and showGifView
        // may both call this in a row.
        drawableGif = null;
    }
    /** 關閉GIFE圖片 **/
    private void hideGifView() {
        // Restores the static image in the foreground, where the GIF in the background would
        // otherwise stay hidden behind it.
        bgImgView.setImageResource(R.drawable.bg_img_view);
        bgImgView.setBackgroundColor(Color.TRANSPARENT);
        destroyDrawable();
    }
    /** show GIFE圖片 **/
    private void showGifView(int drawable) {
        try {
            // Clears the foreground image so the GIF set as background is visible.
            bgImgView.setImageResource(0);
            destroyDrawable();
            // If loading throws, drawableGif stays null from destroyDrawable and the view shows no
            // image until hideGifView runs.
            drawableGif = new GifDrawable(getResources(), drawable);
            bgImgView.setBackground(drawableGif);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Inner class, so it reads the fragment's buttons, width, height, app and mainActivity
     * directly.
     */
    class ButtonListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Read once per event; only ACTION_DOWN branches use it, to decide whether to vibrate.
            boolean isFeedBack = app.isFeedBack();
            // While the Bluetooth service is discovering, every event but a release or cancel is
            // swallowed, so no motor command is sent, yet a held motor still stops.
            if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscoverying
                    && event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL)
                return true;
            // Asks for a connection on each press, before the connection check below, so a press
            // while disconnected still starts a connect attempt though the press itself is
            // dropped.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mainActivity.autoConnectedBluetooth();
            }
            // 確認藍芽狀態
            if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL
                    && (!mainActivity.ismConnected() || !mainActivity.isInit()))
                return true;
            // Each case has the same three branches: release or cancel stops, down starts, and
            // move stops once the finger leaves the button.
            switch (v.getId()) {
                // 後升
                case R.id.bedBackUp:
                    // Images named _on are the resting look and _off the pressed look, so release
                    // puts _on back.
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        hideGifView();
                        btnBedBackUp.setImageResource(R.drawable.btn_bed_back_up_on);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        // The six codes parse to single bits: "00000001" gives 1, and the others
                        // give 2, 4, 8, 16 and 32, so no two buttons share a code.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                        showGifView(R.drawable.bed_back_up);
                        btnBedBackUp.setImageResource(R.drawable.btn_bed_back_up_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Stops the pager from taking a sideways drag as a page swipe while a
                        // button is held.
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        // Coordinates are relative to the button; with width 200, x of -3 or 201
                        // ends the press. Each later move outside calls buttonUp again, and the
                        // final release calls it once more.
                        if (event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedBackUp.setImageResource(R.drawable.btn_bed_back_up_on);
                        }
                    }
                    break;
                // 足升
                case R.id.bedFootUp:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        hideGifView();
                        btnBedFootUp.setImageResource(R.drawable.btn_bed_foot_up_on);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        // "00000004" parses to 4.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                        showGifView(R.drawable.bed_foot_up);
                        btnBedFootUp.setImageResource(R.drawable.btn_bed_foot_up_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if (event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedFootUp.setImageResource(R.drawable.btn_bed_foot_up_on);
                        }
                    }
                    break;
                // 後降
                case R.id.bedBackDown:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        hideGifView();
                        btnBedBackDown.setImageResource(R.drawable.btn_bed_back_down_on);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        // "00000002" parses to 2.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                        showGifView(R.drawable.bed_back_down);
                        btnBedBackDown.setImageResource(R.drawable.btn_bed_back_down_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if (event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedBackDown.setImageResource(R.drawable.btn_bed_back_down_on);
                        }
                    }
                    break;
                // 足降
                case R.id.bedFootDown:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        hideGifView();
                        btnBedFootDown.setImageResource(R.drawable.btn_bed_foot_down_on);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        // "00000008" parses to 8.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                        showGifView(R.drawable.bed_foot_down);
                        btnBedFootDown.setImageResource(R.drawable.btn_bed_foot_down_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if (event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedFootDown.setImageResource(R.drawable.btn_bed_foot_down_on);
                        }
                    }
                    break;
                // 頭升
                case R.id.bedHeadUp:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        hideGifView();
                        btnBedHeadUp.setImageResource(R.drawable.btn_bed_head_up_on);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        // Hex "00000010" parses to 16, not 10.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000010", 16));
                        showGifView(R.drawable.bed_head_up);
                        btnBedHeadUp.setImageResource(R.drawable.btn_bed_head_up_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if (event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedHeadUp.setImageResource(R.drawable.btn_bed_head_up_on);
                        }
                    }
                    break;
                // 頭降
                case R.id.bedHeadDown:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        hideGifView();
                        btnBedHeadDown.setImageResource(R.drawable.btn_bed_head_down_on);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        // Hex "00000020" parses to 32.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000020", 16));
                        showGifView(R.drawable.bed_head_down);
                        btnBedHeadDown.setImageResource(R.drawable.btn_bed_head_down_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if (event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedHeadDown.setImageResource(R.drawable.btn_bed_head_down_on);
                        }
                    }
                    break;
                // No other view has this listener, so this only ends the switch; the event is
                // still consumed.
                default:
                    break;
            }

            // Returning true for every event, ignored ones included, keeps the gesture on this
            // button, so its later MOVE and UP events still arrive here.
            return true;
        }

    }
}
