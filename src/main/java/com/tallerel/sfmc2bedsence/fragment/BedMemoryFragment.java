/*
 * Drives a screen of four image buttons that send command codes through MainActivity and play a
 * GIF on a background view while a press is pending. ButtonListener handles each touch. On press
 * it shows the button's GIF and pressed image; on release it sends the button's code, or a zero
 * code when that button was the last one sent, and schedules the GIF to hide. LongListener sends a
 * separate code when a press is held and hides the GIF at once. Both listeners share lastButton,
 * isLongPress and isCancelled, and btnBedZg's measured size bounds the slide-off test for every
 * button.
 */
package com.tallerel.sfmc2bedsence.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import com.tallerel.sfmc2bedsence.util.CustomToast;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class BedMemoryFragment extends Fragment {
    public static final String TAG = BedMemoryFragment.class.getSimpleName();
    /**
     * Id of the button whose code was last sent and not yet toggled off, or 0 for none. While a
     * button matches it, pressing that button shows no GIF, and releasing it sends the zero code
     * and resets this to 0.
     */
    private int lastButton;
    private ImageButton btnBedMemoryA;
    private ImageButton btnBedMemoryB;
    private ImageButton btnBedZg;
    private ImageButton btnBedFlat;
    private ImageView bgImgView;
    /**
     * GIF currently set as bgImgView's background, or null; destroyDrawable recycles and clears
     * it.
     */
    private GifDrawable drawableGif;
    private MainActivity mainActivity;
    App app;
    /**
     * Created in onCreateView, so it is bound to the thread that builds the view, and runnableUi
     * posted to it runs there even when posted from another thread.
     */
    private Handler handler = null;
    /**
     * Set by LongListener once a held press has fired; the next ACTION_UP then sends nothing and
     * clears it.
     */
    private boolean isLongPress = false;
    /**
     * Set when the press began without a link or slid off its button: its release sends nothing.
     */
    private boolean isCancelled = false;
    /**
     * Measured size of btnBedZg, refreshed before each draw and used as the bounds for every
     * button's slide-off test; both stay 0 until the first draw.
     */
    private int height = 0;
    private int width = 0;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bed_memory, container, false);
        btnBedMemoryA = (ImageButton) view.findViewById(R.id.bedMemoryA);
        btnBedMemoryB = (ImageButton) view.findViewById(R.id.bedMemoryB);
        btnBedZg = (ImageButton) view.findViewById(R.id.bedZg);
        btnBedFlat = (ImageButton) view.findViewById(R.id.bedFlat);
        bgImgView = (ImageView) view.findViewById(R.id.bgImgView);
        // Starts in the idle look, with no GIF and all buttons enabled.
        hideGifView();
        app = (App) getActivity().getApplication();
        ViewTreeObserver vto = btnBedZg.getViewTreeObserver();
        // Returning true lets the frame draw. The listener stays until onDestroyView, so the size is
        // re-read before every draw rather than once.
        vto.addOnPreDrawListener(preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                height = btnBedZg.getMeasuredHeight();
                width = btnBedZg.getMeasuredWidth();
                return true;
            }
        });
        handler = new Handler();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener sits on the window's observer, so it goes with the view; else each
        // recreated view would add one more.
        btnBedZg.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One instance of each listener serves all four buttons, telling them apart by view id;
        // both read mainActivity, which is assigned at the end of this method.
        ButtonListener listenr = new ButtonListener();
        LongListener longListener = new LongListener();
        btnBedMemoryA.setOnTouchListener(listenr);
        btnBedMemoryB.setOnTouchListener(listenr);
        btnBedZg.setOnTouchListener(listenr);
        btnBedFlat.setOnTouchListener(listenr);

        btnBedMemoryA.setOnLongClickListener(longListener);
        btnBedMemoryB.setOnLongClickListener(longListener);
        btnBedZg.setOnLongClickListener(longListener);
        btnBedFlat.setOnLongClickListener(longListener);
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * recycle frees the GIF's decoding resources; nulling the field makes a repeated call a no-op,
     * since showGifView and hideGifView both call this.
     */
    private void destroyDrawable() {
        if (drawableGif != null) {
            drawableGif.recycle();
        }
        drawableGif = null;
    }


    /**
     * Disables all four buttons now and restores them, with the idle image, 300 ms later through
     * runnableUi. The worker thread only posts to handler, so the view change still runs on
     * handler's thread. Until then the GIF keeps playing, and a disabled button passes no touches
     * to its listener.
     */
    private void delayHideGifView() {
        btnBedMemoryA.setEnabled(false);
        btnBedMemoryB.setEnabled(false);
        btnBedZg.setEnabled(false);
        btnBedFlat.setEnabled(false);
        Thread t = new Thread() {
            @Override
            public void run() {
                handler.postDelayed(runnableUi, 300);
            }
        };
        t.start();
    }


    /**
     * Setting a transparent colour replaces the GIF background, so the view no longer holds the
     * drawable when destroyDrawable recycles it. The buttons that delayHideGifView disabled are
     * then re-enabled.
     */
    private void hideGifView() {
        bgImgView.setImageResource(R.drawable.bg_img_view);
        bgImgView.setBackgroundColor(Color.TRANSPARENT);
        destroyDrawable();
        btnBedMemoryA.setEnabled(true);
        btnBedMemoryB.setEnabled(true);
        btnBedZg.setEnabled(true);
        btnBedFlat.setEnabled(true);
    }


    /**
     * Clears the foreground image so the GIF, set as background, shows through, and recycles any
     * previous GIF first. If the resource is missing or unreadable, the error is printed and
     * drawableGif stays null, so the view shows nothing until hideGifView.
     */
    private void showGifView(int drawable) {
        try {
            bgImgView.setImageResource(0); //初始化clear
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
     * Posted by delayHideGifView; running hideGifView from here keeps the view change on handler's
     * thread.
     */
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            //update ui
            hideGifView();
        }
    };


    /**
     * DOWN and UP return false, so the button's own touch handling also sees them; that handling
     * starts and stops the platform long-press timer which triggers LongListener. MOVE reaches the
     * final return true and is kept from the button, so this listener cancels the long press
     * itself when the finger leaves the button.
     */
    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isFeedBack = app.isFeedBack();
            // While the Bluetooth service reports discovery, every event is consumed with no
            // image, GIF or message change.
            if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscoverying)
                return true;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Each new press calls autoConnectedBluetooth and starts uncancelled; the check
                // below decides whether it stays so.
                mainActivity.autoConnectedBluetooth();
                isCancelled = false;
            }
            // Without a connected and initialised link the press is cancelled, and every action
            // except UP returns here. UP falls through to the switch, so a lifted finger still
            // restores the button image, but sends no message.
            if (!mainActivity.ismConnected() || !mainActivity.isInit()) {
                isCancelled = true;
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
            }
            switch (v.getId()) {
                case R.id.bedMemoryA:
                    // On press: optional vibration, the GIF only when this button is not
                    // lastButton, then the pressed image.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        if (R.id.bedMemoryA != lastButton) showGifView(R.drawable.memory);
                        btnBedMemoryA.setImageResource(R.drawable.btn_memorya_off);
                        return false;
                    }
                    // After a tap, a cancelled press only hides the GIF it showed. A new button
                    // sends its code and becomes lastButton, and a repeat of lastButton sends the
                    // zero code and resets it. So tapping A twice sends A's code, then zero, while
                    // tapping A then B sends both codes. Each string is parsed as hex, so
                    // "01000008" becomes 16777224. After a long press, LongListener has already
                    // sent and hidden everything, so only lastButton is cleared.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!isLongPress) {
                            btnBedMemoryA.setImageResource(R.drawable.btn_memorya_on);
                            if (isCancelled) {
                                if (R.id.bedMemoryA != lastButton) delayHideGifView();
                            } else if (R.id.bedMemoryA != lastButton) {
                                delayHideGifView();
                                mainActivity.sendSingleMessage(Long.parseLong("01000008", 16));
                                lastButton = R.id.bedMemoryA;
                            } else {
                                mainActivity.sendSingleMessage(Long.parseLong("00000000", 16));
                                lastButton = 0;
                            }
                        } else {
                            lastButton = 0;
                        }
                        isLongPress = false;
                        return false;
                    }

                    // mPager and its parents stop intercepting for the rest of the gesture, so a
                    // drag on a button is not taken by them. Leaving the bounds counts as a
                    // cancel: with width 120, x = 130 or x = -5 trips it, restoring the image,
                    // hiding the GIF and stopping the pending long press.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if (event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0) { //增加偏移量判断
                            if (R.id.bedMemoryA != lastButton) delayHideGifView(); //比较上个是同个按钮，是的话就不用隐藏gifview
                            btnBedMemoryA.setImageResource(R.drawable.btn_memorya_on);
                            isCancelled = true;
                            v.cancelLongPress();
                        }
                    }
                    break;
                // Same flow as bedMemoryA, with the same GIF but its own images and codes.
                case R.id.bedMemoryB:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        if (R.id.bedMemoryB != lastButton) showGifView(R.drawable.memory);
                        btnBedMemoryB.setImageResource(R.drawable.btn_memoryb_off);
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!isLongPress) {
                            btnBedMemoryB.setImageResource(R.drawable.btn_memoryb_on);
                            if (isCancelled) {
                                if (R.id.bedMemoryB != lastButton) delayHideGifView();
                            } else if (R.id.bedMemoryB != lastButton) {
                                delayHideGifView();
                                mainActivity.sendSingleMessage(Long.parseLong("01000009", 16));
                                lastButton = R.id.bedMemoryB;
                            } else {
                                mainActivity.sendSingleMessage(Long.parseLong("00000000", 16));
                                lastButton = 0;
                            }
                        } else {
                            lastButton = 0;
                        }
                        isLongPress = false;
                        return false;
                    }

                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if (event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0) { //增加偏移量判断
                            if (R.id.bedMemoryB != lastButton) delayHideGifView(); //比较上个是同个按钮，是的话就不用隐藏gifview
                            btnBedMemoryB.setImageResource(R.drawable.btn_memoryb_on);
                            isCancelled = true;
                            v.cancelLongPress();
                        }
                    }
                    break;
                // Same flow as bedMemoryA, with the zg GIF and its own images and codes.
                case R.id.bedZg:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        if (R.id.bedZg != lastButton) showGifView(R.drawable.zg);
                        btnBedZg.setImageResource(R.drawable.btn_zg_off);
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!isLongPress) {
                            btnBedZg.setImageResource(R.drawable.btn_zg_on);
                            if (isCancelled) {
                                if (R.id.bedZg != lastButton) delayHideGifView();
                            } else if (R.id.bedZg != lastButton) {
                                delayHideGifView();
                                mainActivity.sendSingleMessage(Long.parseLong("01000001", 16));
                                lastButton = R.id.bedZg;
                            } else {
                                mainActivity.sendSingleMessage(Long.parseLong("00000000", 16));
                                lastButton = 0;
                            }
                        } else {
                            lastButton = 0;
                        }
                        isLongPress = false;
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if (event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0) { //增加偏移量判断
                            if (R.id.bedZg != lastButton) delayHideGifView(); //比较上个是同个按钮，是的话就不用隐藏gifview
                            btnBedZg.setImageResource(R.drawable.btn_zg_on);
                            isCancelled = true;
                            v.cancelLongPress();
                        }
                    }
                    break;
                // Same flow as bedMemoryA, with the flat GIF and its own images and codes.
                case R.id.bedFlat:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) mainActivity.vibrate();
                        if (R.id.bedFlat != lastButton) showGifView(R.drawable.flat);
                        btnBedFlat.setImageResource(R.drawable.btn_flat_off);
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!isLongPress) {
                            btnBedFlat.setImageResource(R.drawable.btn_flat_on);
                            if (isCancelled) {
                                if (R.id.bedFlat != lastButton) delayHideGifView();
                            } else if (R.id.bedFlat != lastButton) {
                                delayHideGifView();
                                mainActivity.sendSingleMessage(Long.parseLong("01000002", 16));
                                lastButton = R.id.bedFlat;
                            } else {
                                mainActivity.sendSingleMessage(Long.parseLong("00000000", 16));
                                lastButton = 0;
                            }
                        } else {
                            lastButton = 0;
                        }
                        isLongPress = false;
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if (event.getX() > width || event.getY() > height || event.getX() < 0 || event.getY() < 0) { //增加偏移量判断
                            if (R.id.bedFlat != lastButton) delayHideGifView(); //比较上个是同个按钮，是的话就不用隐藏gifview
                            btnBedFlat.setImageResource(R.drawable.btn_flat_on);
                            isCancelled = true;
                            v.cancelLongPress();
                        }
                    }
                    break;
            }
            // Reached for MOVE and for any id outside the four; true keeps the event from the
            // button's own handling.
            return true;
        }
    }


    /**
     * Fires from the button's long-press timer while it is still held, which cannot happen after a
     * slide-off or an unconnected press, since both stop the timer. It sends that button's
     * long-press code and sets isLongPress so the following release sends nothing. It then hides
     * the GIF at once and shows a toast for 1000 ms. Returning true marks the long click as
     * handled.
     */
    class LongListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.bedMemoryA:
                    btnBedMemoryA.setImageResource(R.drawable.btn_memorya_on);
                    mainActivity.sendSingleMessage(Long.parseLong("20000008", 16));
                    break;
                case R.id.bedMemoryB:
                    btnBedMemoryB.setImageResource(R.drawable.btn_memoryb_on);
                    mainActivity.sendSingleMessage(Long.parseLong("20000009", 16));
                    break;
                case R.id.bedZg:
                    btnBedZg.setImageResource(R.drawable.btn_zg_on);
                    mainActivity.sendSingleMessage(Long.parseLong("20000001", 16));
                    break;
                case R.id.bedFlat:
                    btnBedFlat.setImageResource(R.drawable.btn_flat_on);
                    mainActivity.sendSingleMessage(Long.parseLong("20000002", 16));
                    break;
            }
            isLongPress = true;
            hideGifView();
            CustomToast.showToast(mainActivity.getBaseContext(), R.string.sav_memory_success, 1000);
            return true;
        }
    }


}
