/*
 * onCreateView inflates the two buttons and the background image and records the up button's
 * measured size before each frame; onActivityCreated then attaches one shared touch listener and
 * keeps the MainActivity that holds the Bluetooth link. A DOWN starts auto-connecting. Once the
 * activity reports both connected and initialised, a DOWN also hands it a continuous key code,
 * vibrates when feedback is on and shows a GIF behind the buttons. UP, CANCEL or a MOVE outside
 * the recorded size calls buttonUp, restores the static background and recycles the GIF. While the
 * service is discovering, only UP and CANCEL are acted on, so a press already under way can still
 * be ended.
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
 * Page with the waist motor's two hold-to-move buttons: pressing starts a repeating key code, and
 * releasing, cancelling or sliding off stops it.
 */
public class BedWaistButtonFragment extends Fragment {
    public static final String TAG = BedWaistButtonFragment.class.getSimpleName();
    private ImageButton btnBedWaistUp, btnBedWaistDown;
    private ImageView bgImgView;
    /**
     * The GIF now shown, kept so it can be recycled before a new one is made or when the view is
     * hidden.
     */
    private GifDrawable drawableGif;
    private MainActivity mainActivity;

    /**
     * Measured size of the up button, used as the touch bounds for both buttons. Until the first
     * pre-draw both are 0, so any MOVE with a positive x counts as leaving the button.
     */
    private int height = 0;
    private int width = 0;
    /**
     * Kept so onDestroyView removes the same listener instance that was added.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * Read on each touch for the vibration setting.
     */
    App app = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bed_waist_button, container, false);

        btnBedWaistUp = (ImageButton) view.findViewById(R.id.bedWaistUp);
        btnBedWaistDown = (ImageButton) view.findViewById(R.id.bedWaistDown);

        bgImgView = (ImageView) view.findViewById(R.id.bgImgView);
        // The page starts with the static background and no GIF held.
        hideGifView();

        app = (App) getActivity().getApplication();

        // Record the button size for the touch bounds check
        final ViewTreeObserver vto = btnBedWaistUp.getViewTreeObserver();
        vto.addOnPreDrawListener(preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                height = btnBedWaistUp.getMeasuredHeight();
                width = btnBedWaistUp.getMeasuredWidth();
                // Runs before every frame, so the size follows later layout changes; returning
                // true lets the frame draw.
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
        btnBedWaistUp.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One listener serves both buttons and tells them apart by view id.
        ButtonListener listenr = new ButtonListener();
        btnBedWaistUp.setOnTouchListener(listenr);
        btnBedWaistDown.setOnTouchListener(listenr);

        // The listener is attached in this same method, so no touch reaches it before this field
        // is set.
        mainActivity = (MainActivity) getActivity();
    }

    class ButtonListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            // Read on every touch, so a change to the feedback option applies from the next press.
            boolean isFeedBack = app.isFeedBack();

            // UP and CANCEL pass this check even during discovery, so a press in progress still
            // reaches buttonUp.
            if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscoverying
                    && event.getAction() != MotionEvent.ACTION_UP && MotionEvent.ACTION_CANCEL != event.getAction()){
                //正在查询，不能发指令
            } else {
                // A DOWN asks for a connection whether or not one exists; the key code below is
                // only set once the activity reports both connected and initialised.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    //自动连接蓝牙
                    mainActivity.autoConnectedBluetooth();
                }

                //如果已连接或事件是UP时
                if (event.getAction()==MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()
                        || (mainActivity.ismConnected() && mainActivity.isInit())) {
                    // UP and CANCEL reach this switch even without a connection, so buttonUp runs
                    // for them in every state.
                    switch (v.getId()) {
                        case R.id.bedWaistUp:
                            if( event.getAction()==MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedWaistUp.setImageResource(R.drawable.btn_bed_waist_up_on);
                            } else if( event.getAction()==MotionEvent.ACTION_DOWN) {
                                if (isFeedBack) {
                                    mainActivity.vibrate();
                                }
                                // The waist motor takes the bits after back, foot and union:
                                // 0x40 up, 0x80 down.
                                mainActivity.setContinueKeyCode(Long.parseLong("00000040", 16));
                                showGifView(R.drawable.bed_waist_up);
                                btnBedWaistUp.setImageResource(R.drawable.btn_bed_waist_up_off);
                            } else if( event.getAction()==MotionEvent.ACTION_MOVE) {
                                // Keeps the pager from taking a drag that began on a button as a
                                // page swipe.
                                mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                                //release button when finger moves out
                                if (event.getX() > width || event.getY() > height
                                        || event.getX() < 0 || event.getY() < 0) {
                                    // Coordinates are relative to the touched button: with a width
                                    // of 120, x = 130 or x = -5 is outside. Each further MOVE
                                    // outside calls buttonUp again.
                                    mainActivity.buttonUp();
                                    hideGifView();
                                    btnBedWaistUp.setImageResource(R.drawable.btn_bed_waist_up_on);
                                }
                            }
                            break;
                        case R.id.bedWaistDown:
                            if( event.getAction()==MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                                mainActivity.buttonUp();
                                hideGifView();
                                btnBedWaistDown.setImageResource(R.drawable.btn_bed_waist_down_on);
                            } else if( event.getAction()==MotionEvent.ACTION_DOWN) {
                                if (isFeedBack) {
                                    mainActivity.vibrate();
                                }
                                mainActivity.setContinueKeyCode(Long.parseLong("00000080", 16));
                                showGifView(R.drawable.bed_waist_down);
                                btnBedWaistDown.setImageResource(R.drawable.btn_bed_waist_down_off);
                            } else if( event.getAction()==MotionEvent.ACTION_MOVE) {
                                mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                                //release button when finger moves out
                                if (event.getX() > width || event.getY() > height
                                        || event.getX() < 0 || event.getY() < 0) {
                                    mainActivity.buttonUp();
                                    hideGifView();
                                    btnBedWaistDown.setImageResource(R.drawable.btn_bed_waist_down_on);
                                }
                            }
                            break;
                    }
                }
            }
            // Always consuming the event keeps the MOVE and UP events coming to this listener.
            return true;
        }
    }

    /**
     * Recycling frees the GIF's memory; the field is cleared so a second call does nothing.
     */
    private void destroyDrawable() {
        // clean previous drawables
        if(null!=drawableGif) {
            drawableGif.recycle();
            drawableGif = null;
        }
    }

    private void hideGifView() {
        // Restores the static image and clears the background that held the GIF.
        bgImgView.setImageResource(R.drawable.bg_img_view);
        bgImgView.setBackgroundColor(Color.TRANSPARENT);
        destroyDrawable();
    }

    private void showGifView(int drawable) {
        try {
            // Resource 0 removes the foreground image so the GIF set as background can be seen.
            bgImgView.setImageResource(0);
            // The previous GIF is recycled first, so at most one is held at a time.
            destroyDrawable();
            drawableGif = new GifDrawable(getResources(), drawable);
            bgImgView.setBackground(drawableGif);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch ( IOException e) {
            e.printStackTrace();
        }
    }
}
