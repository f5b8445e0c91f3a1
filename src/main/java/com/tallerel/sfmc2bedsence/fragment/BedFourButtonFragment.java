/*
 * Drives four hold-to-run bed motions, back and foot, each up and down. Pressing a button vibrates
 * if feedback is on, hands the activity a continuous key code, plays a GIF in the background view
 * and shows the pressed image. Releasing, cancelling or sliding the finger off the button calls
 * buttonUp and restores the static background. Views and the app object come from onCreateView,
 * the shared touch listener and activity reference from onActivityCreated, so touches rely on both
 * having run. At most one GIF is held at a time; it is recycled before a new one is loaded or the
 * background is reset.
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

public class BedFourButtonFragment extends Fragment {
    public static final String TAG = BedFourButtonFragment.class.getSimpleName();
    private ImageButton btnBedBackUp, btnBedBackDown, btnBedFootUp, btnBedFootDown;
    private ImageView bgImgView;
    /**
     * Animation now playing in the background view, or null when the static image is shown.
     */
    private GifDrawable drawableGif;
    private MainActivity mainActivity;

    /**
     * Measured size of the back-up button only; the bounds check for all four buttons compares
     * against it.
     */
    private int height = 0;
    private int width = 0;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    App app = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bed_four_button, container, false);

        btnBedBackUp = (ImageButton) view.findViewById(R.id.bedBackUp);
        btnBedBackDown = (ImageButton) view.findViewById(R.id.bedBackDown);
        btnBedFootUp = (ImageButton) view.findViewById(R.id.bedFootUp);
        btnBedFootDown = (ImageButton) view.findViewById(R.id.bedFootDown);

        bgImgView = (ImageView) view.findViewById(R.id.bgImgView);
        // Starts from the static background with no GIF loaded.
        hideGifView();

        // Kept for the listener, which reads the feedback setting on every touch.
        app = (App) getActivity().getApplication();

        // Record the button size for the touch bounds check
        final ViewTreeObserver vto = btnBedBackUp.getViewTreeObserver();
        // The listener stays registered until onDestroyView and runs before every draw, so the
        // size tracks the latest measure; until the first draw both are 0 and any move counts as
        // outside.
        vto.addOnPreDrawListener(preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onPreDraw() {
                height = btnBedBackUp.getMeasuredHeight();
                width = btnBedBackUp.getMeasuredWidth();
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
        // One listener serves all four buttons and tells them apart by view id.
        ButtonListener listenr=new ButtonListener();
        btnBedBackUp.setOnTouchListener(listenr);
        btnBedBackDown.setOnTouchListener(listenr);
        btnBedFootUp.setOnTouchListener(listenr);
        btnBedFootDown.setOnTouchListener(listenr);

        // Read by the listener on every touch to send commands and update the pager.
        mainActivity = (MainActivity) getActivity();
    }

    class ButtonListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            // Read per event, so a change to the feedback setting applies from the next touch.
            boolean isFeedBack = app.isFeedBack();

            // While the Bluetooth service is discovering, touches are consumed and no command is
            // sent; a release or cancel still stops a held motor.
            if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscoverying
                    && event.getAction() != MotionEvent.ACTION_UP && MotionEvent.ACTION_CANCEL != event.getAction()){
                //正在查询，不能发指令
            } else {
                // The connect request comes before the connected check below, which decides
                // whether this same press sends its key code.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    //自动连接蓝牙
                    mainActivity.autoConnectedBluetooth();
                }

                //如果已连接或事件是UP时
                if (event.getAction()==MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()
                        || (mainActivity.ismConnected() && mainActivity.isInit())) {
                    // Release and cancel pass the check even when not connected, so buttonUp and
                    // the image reset run for every release.
                    switch (v.getId()) {
                        case R.id.bedBackUp:
                            if( event.getAction()==MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedBackUp.setImageResource(R.drawable.btn_bed_back_up_on);
                            } else if( event.getAction()==MotionEvent.ACTION_DOWN) {
                                if (isFeedBack) {
                                    mainActivity.vibrate();
                                }
                                // The four codes are 1, 2, 4 and 8, one distinct bit per button,
                                // parsed from hex strings.
                                mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                                showGifView(R.drawable.bed_back_up);
                                btnBedBackUp.setImageResource(R.drawable.btn_bed_back_up_off);
                            } else if( event.getAction()==MotionEvent.ACTION_MOVE) {
                                // 告訴組件的父視圖, 不要攔截觸摸事件
                                mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                                //release button when finger moves out
                                if (event.getX() > width || event.getY() > height
                                        || event.getX() < 0 || event.getY() < 0) {
                                    // Coordinates are relative to the touched button: with width
                                    // 120 and height 80, x = 130 or y = -5 counts as outside. Each
                                    // later move outside calls buttonUp again.
                                    mainActivity.buttonUp();
                                    hideGifView();
                                    btnBedBackUp.setImageResource(R.drawable.btn_bed_back_up_on);
                                }
                            }
                            break;
                        case R.id.bedBackDown:
                            if( event.getAction()==MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedBackDown.setImageResource(R.drawable.btn_bed_back_down_on);
                            } else if( event.getAction()==MotionEvent.ACTION_DOWN) {
                                if (isFeedBack) {
                                    mainActivity.vibrate();
                                }
                                mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                                showGifView(R.drawable.bed_back_down);
                                btnBedBackDown.setImageResource(R.drawable.btn_bed_back_down_off);
                            } else if( event.getAction()==MotionEvent.ACTION_MOVE) {
                                // 告訴組件的父視圖, 不要攔截觸摸事件
                                mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                                //release button when finger moves out
                                if (event.getX() > width || event.getY() > height
                                        || event.getX() < 0 || event.getY() < 0) {
                                    mainActivity.buttonUp();
                                    hideGifView();
                                    btnBedBackDown.setImageResource(R.drawable.btn_bed_back_down_on);
                                }
                            }
                            break;
                        case R.id.bedFootUp:
                            if( event.getAction()==MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedFootUp.setImageResource(R.drawable.btn_bed_foot_up_on);
                            } else if( event.getAction()==MotionEvent.ACTION_DOWN) {
                                if (isFeedBack) {
                                    mainActivity.vibrate();
                                }
                                mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                                showGifView(R.drawable.bed_foot_up);
                                btnBedFootUp.setImageResource(R.drawable.btn_bed_foot_up_off);
                            } else if( event.getAction()==MotionEvent.ACTION_MOVE) {
                                // 告訴組件的父視圖, 不要攔截觸摸事件
                                mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                                //release button when finger moves out
                                if (event.getX() > width || event.getY() > height
                                        || event.getX() < 0 || event.getY() < 0) {
                                    mainActivity.buttonUp();
                                    hideGifView();
                                    btnBedFootUp.setImageResource(R.drawable.btn_bed_foot_up_on);
                                }
                            }
                            break;
                        case R.id.bedFootDown:
                            if( event.getAction()==MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedFootDown.setImageResource(R.drawable.btn_bed_foot_down_on);
                            } else if( event.getAction()==MotionEvent.ACTION_DOWN) {
                                if (isFeedBack) {
                                    mainActivity.vibrate();
                                }
                                mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                                showGifView(R.drawable.bed_foot_down);
                                btnBedFootDown.setImageResource(R.drawable.btn_bed_foot_down_off);
                            } else if( event.getAction()==MotionEvent.ACTION_MOVE) {
                                // 告訴組件的父視圖, 不要攔截觸摸事件
                                mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                                //release button when finger moves out
                                if (event.getX() > width || event.getY() > height
                                        || event.getX() < 0 || event.getY() < 0) {
                                    mainActivity.buttonUp();
                                    hideGifView();
                                    btnBedFootDown.setImageResource(R.drawable.btn_bed_foot_down_on);
                                }
                            }
                            break;
                    }
                }
            }
            // Every event is consumed, during discovery too, so the button's own press handling
            // never runs and the whole gesture keeps coming here.
            return true;
        }
    }

    /**
     * Recycling frees the GIF's frame memory; the field is cleared because a recycled drawable
     * cannot be drawn again.
     */
    private void destroyDrawable() {
        // clean previous drawables
        if(null!=drawableGif) {
            drawableGif.recycle();
            drawableGif = null;
        }
    }

    private void hideGifView() {
        // Shows the static image with a transparent background, which replaces any GIF set as
        // background before it is recycled.
        bgImgView.setImageResource(R.drawable.bg_img_view);
        bgImgView.setBackgroundColor(Color.TRANSPARENT);
        destroyDrawable();
    }

    private void showGifView(int drawable) {
        try {
            // The foreground image is cleared so the GIF, set as background, is not covered.
            bgImgView.setImageResource(0);
            destroyDrawable();
            // If the resource is missing or cannot be decoded, the exception is printed and the
            // view stays blank with no GIF held.
            drawableGif = new GifDrawable(getResources(), drawable);
            bgImgView.setBackground(drawableGif);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch ( IOException e) {
            e.printStackTrace();
        }
    }
}
