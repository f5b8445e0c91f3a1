/*
 * Shows six hold-to-run buttons for parts of a bed and turns their touch events into commands
 * through the hosting MainActivity, playing a GIF on a shared background view while a button is
 * held. onCreateView inflates the layout, resets the background and records the first button's
 * measured size on every pre-draw pass. onActivityCreated then attaches one shared ButtonListener
 * to all six buttons and caches the activity, so touch handling depends on both having run. A
 * press sends a hexadecimal key code with setContinueKeyCode and starts that button's GIF; a
 * release, a cancel or a finger sliding off the button calls buttonUp and restores the still
 * image.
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

public class BedSixButtonFragment extends Fragment {

    public static final String TAG = BedSixButtonFragment.class.getSimpleName();
    private ImageButton btnBedBackUp;
    private ImageButton btnBedBackDown;
    private ImageButton btnBedFootUp;
    private ImageButton btnBedFootDown;
    private ImageButton btnBedUnionUp;
    private ImageButton btnBedUnionDown;
    private ImageView bgImgView;

    /**
     * The one GIF drawn as the background of bgImgView, or null while the still image is shown;
     * showGifView and hideGifView keep it in step with the view.
     */
    private GifDrawable drawableGif;
    private MainActivity mainActivity;
    /**
     * Measured size of btnBedBackUp, refreshed on each pre-draw; both stay 0 until the first pass,
     * and these same bounds are used for the slide-off test of all six buttons.
     */
    private int height = 0;
    private int width = 0;
    /**
     * Kept in a field so onDestroyView can remove this exact listener instance.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * Cast from the activity's Application in onCreateView; its isFeedBack flag is read on every
     * touch to decide whether to vibrate.
     */
    App app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false, since the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.bed_six_button, container, false);
        btnBedBackUp = (ImageButton) view.findViewById(R.id.bedBackUp);
        btnBedBackDown = (ImageButton) view.findViewById(R.id.bedBackDown);
        btnBedFootUp = (ImageButton) view.findViewById(R.id.bedFootUp);
        btnBedFootDown = (ImageButton) view.findViewById(R.id.bedFootDown);
        btnBedUnionUp = (ImageButton) view.findViewById(R.id.bedUnionUp);
        btnBedUnionDown = (ImageButton) view.findViewById(R.id.bedUnionDown);
        bgImgView = (ImageView) view.findViewById(R.id.bgImgView);

        // Must run after bgImgView is found, because hideGifView writes to it; the view starts on
        // the still image.
        hideGifView();
        app = (App) getActivity().getApplication();

        //获取位置高度-----------------------------------
        ViewTreeObserver vto = btnBedBackUp.getViewTreeObserver();
        // Size is read in a pre-draw pass rather than here, because freshly inflated views have
        // not been measured yet and would report 0.
        vto.addOnPreDrawListener(preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                height = btnBedBackUp.getMeasuredHeight();
                width = btnBedBackUp.getMeasuredWidth();
                // Returning true lets the draw proceed; the listener is removed only in
                // onDestroyView, so it runs for the fragment's whole view life.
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

        // One listener serves all six buttons and tells them apart by view id in onTouch.
        ButtonListener listenr = new ButtonListener();
        btnBedBackUp.setOnTouchListener(listenr);
        btnBedBackDown.setOnTouchListener(listenr);
        btnBedFootUp.setOnTouchListener(listenr);
        btnBedFootDown.setOnTouchListener(listenr);
        btnBedUnionUp.setOnTouchListener(listenr);
        btnBedUnionDown.setOnTouchListener(listenr);
        // The cast requires the host to be MainActivity, and onTouch relies on this field for
        // every action it takes.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * 清除引用
     */
    private void destroyDrawable() {
        // recycle releases the GIF's decoded frames; nulling the field afterwards makes a second
        // call do nothing, so hide and show can both call this freely.
        if (drawableGif != null) {
            drawableGif.recycle();
        }
        drawableGif = null;
    }

    private void hideGifView() {
        // The still image and transparent background replace the GIF on the view before it is
        // recycled, so the view never draws a recycled drawable.
        bgImgView.setImageResource(R.drawable.bg_img_view);
        bgImgView.setBackgroundColor(Color.TRANSPARENT);
        destroyDrawable();
    }

    private void showGifView(int drawable) {
        try {
            // Clearing the foreground image lets the GIF, set as background, show through; the old
            // GIF is recycled before the new one is decoded, so at most one is held.
            bgImgView.setImageResource(0);
            destroyDrawable();
            drawableGif = new GifDrawable(getResources(), drawable);
            bgImgView.setBackground(drawableGif);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class so it can read the fragment's fields and call the private GIF helpers; each case
     * handles one button with the same press, slide and release steps.
     */
    class ButtonListener implements View.OnTouchListener {

        /**
         * Always returns true so the touched button consumes the gesture; otherwise the view would
         * not receive the MOVE, UP and CANCEL events that follow a DOWN.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Read again on each event, so a change to the feedback setting applies from the next
            // touch.
            boolean isFeedBack = app.isFeedBack();
            // While a Bluetooth scan is running every touch but a release or cancel is swallowed,
            // so no command is sent during discovery, yet a held motor still stops.
            if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscoverying
                    && MotionEvent.ACTION_UP != event.getAction() && MotionEvent.ACTION_CANCEL != event.getAction()) {
                return true;
            }

            if (MotionEvent.ACTION_DOWN == event.getAction()) {
                // Every press that passes the discovery gate asks the activity to connect, before
                // the connection check below, so a press while disconnected starts a connection
                // attempt but sends no key code.
                mainActivity.autoConnectedBluetooth();
            }

            // A release or cancel is always handled, even while disconnected or not initialised,
            // letting the motor stop and the GIF be cleared; presses and moves are ignored until
            // the link is ready.
            if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()
                    || mainActivity.ismConnected() && mainActivity.isInit()) {
                // Because && binds tighter than ||, a release or cancel passes the gate on its
                // own, while any other action needs both ismConnected and isInit; actions other
                // than DOWN, MOVE, UP and CANCEL match no branch and have no effect.
                switch (v.getId()) {
                    case R.id.bedBackUp:
                        // Release: stop the command, drop the GIF and put back the button's _on
                        // image; this runs even while disconnected, because the gate above lets it
                        // through.
                        if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedBackUp.setImageResource(R.drawable.btn_bed_back_up_on);
                        } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }

                            // Long.parseLong with radix 16 gives 1 here; the six buttons use 1, 2,
                            // 4, 8, 16 and 32, each a separate bit.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                            showGifView(R.drawable.bed_back_up);
                            // While held, the button shows its _off image; a release or a
                            // slide-off swaps it back to _on.
                            btnBedBackUp.setImageResource(R.drawable.btn_bed_back_up_off);
                        } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                            mainActivity.mPager.requestDisallowInterceptTouchEvent(true);//如果手指滑动，不切换页面
                            // Coordinates are relative to the touched button, so leaving its box
                            // counts as letting go: with width 120, a move to x = 130 or x = -5
                            // calls buttonUp and restores the image, while x = 120 still counts as
                            // inside.
                            if ((event.getX() > width)
                                    || (event.getY() > height) || (event.getX() < 0) || (event.getY() < 0)) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedBackUp.setImageResource(R.drawable.btn_bed_back_up_on);
                            }
                        }
                        break;
                    case R.id.bedFootUp:
                        if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedFootUp.setImageResource(R.drawable.btn_bed_foot_up_on);
                        } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }

                            // "00000004" parses to 4, the third bit.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                            showGifView(R.drawable.bed_foot_up);
                            btnBedFootUp.setImageResource(R.drawable.btn_bed_foot_up_off);
                        } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                            mainActivity.mPager.requestDisallowInterceptTouchEvent(true);//如果手指滑动，不切换页面
                            if ((event.getX() > width)
                                    || (event.getY() > height) || (event.getX() < 0) || (event.getY() < 0)) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedFootUp.setImageResource(R.drawable.btn_bed_foot_up_on);
                            }
                        }
                        break;
                    case R.id.bedBackDown:
                        if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedBackDown.setImageResource(R.drawable.btn_bed_back_down_on);
                        } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }

                            // "00000002" parses to 2, the bit between back-up and foot-up.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                            showGifView(R.drawable.bed_back_down);
                            btnBedBackDown.setImageResource(R.drawable.btn_bed_back_down_off);
                        } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                            mainActivity.mPager.requestDisallowInterceptTouchEvent(true);//如果手指滑动，不切换页面
                            if ((event.getX() > width)
                                    || (event.getY() > height) || (event.getX() < 0) || (event.getY() < 0)) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedBackDown.setImageResource(R.drawable.btn_bed_back_down_on);
                            }
                        }
                        break;
                    case R.id.bedFootDown:
                        if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedFootDown.setImageResource(R.drawable.btn_bed_foot_down_on);
                        } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // "00000008" parses to 8.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                            showGifView(R.drawable.bed_foot_down);
                            btnBedFootDown.setImageResource(R.drawable.btn_bed_foot_down_off);
                        } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                            mainActivity.mPager.requestDisallowInterceptTouchEvent(true);//如果手指滑动，不切换页面
                            if ((event.getX() > width)
                                    || (event.getY() > height) || (event.getX() < 0) || (event.getY() < 0)) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedFootDown.setImageResource(R.drawable.btn_bed_foot_down_on);
                            }
                        }
                        break;
                    case R.id.bedUnionUp:
                        if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedUnionUp.setImageResource(R.drawable.btn_bed_union_up_on);
                        } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // "00000010" is read in base 16, so this code is 16, not 10.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000010", 16));
                            showGifView(R.drawable.bed_union_up);
                            btnBedUnionUp.setImageResource(R.drawable.btn_bed_union_up_off);
                        } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                            mainActivity.mPager.requestDisallowInterceptTouchEvent(true);//如果手指滑动，不切换页面
                            if ((event.getX() > width)
                                    || (event.getY() > height) || (event.getX() < 0) || (event.getY() < 0)) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedUnionUp.setImageResource(R.drawable.btn_bed_union_up_on);
                            }
                        }
                        break;
                    case R.id.bedUnionDown:
                        if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedUnionDown.setImageResource(R.drawable.btn_bed_union_down_on);
                        } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // "00000020" in base 16 is 32, the highest of the six codes.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000020", 16));
                            showGifView(R.drawable.bed_union_down);
                            btnBedUnionDown.setImageResource(R.drawable.btn_bed_union_down_off);
                        } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                            mainActivity.mPager.requestDisallowInterceptTouchEvent(true);//如果手指滑动，不切换页面
                            if ((event.getX() > width)
                                    || (event.getY() > height) || (event.getX() < 0) || (event.getY() < 0)) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedUnionDown.setImageResource(R.drawable.btn_bed_union_down_on);
                            }
                        }
                        break;
                }
            }
            // Also reached when the event was ignored, so a press made while disconnected still
            // keeps the gesture and its later release is delivered here.
            return true;
        }

    }
}
