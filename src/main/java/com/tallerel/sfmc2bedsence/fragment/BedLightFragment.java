/*
 * Toggles the bed light with one button. A press vibrates if feedback is on and shows the pressed
 * image; the release flips isLightOn, sends one single message for on or off and swaps the
 * background lamp image. Sliding off the button only restores its image; the toggle still happens
 * on the release. Views and the app come from onCreateView, the listener and activity reference
 * from onActivityCreated.
 */
package com.tallerel.sfmc2bedsence.fragment;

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

public class BedLightFragment extends Fragment {
    public static final String TAG = BedLightFragment.class.getSimpleName();
    private ImageButton btnBedLight;
    private ImageView bgImgView;
    private MainActivity mainActivity;
    /**
     * Lamp state as this fragment last set it, not read back from the bed; a new instance starts
     * at false, so its first release sends the on command.
     */
    private boolean isLightOn = false;

    private int height = 0;
    private int width = 0;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    App app = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bed_light, container, false);

        bgImgView = (ImageView) view.findViewById(R.id.bgImgView);
        btnBedLight = (ImageButton) view.findViewById(R.id.bedLight);

        app = (App) getActivity().getApplication();

        // Record the button size for the touch bounds check
        final ViewTreeObserver vto = btnBedLight.getViewTreeObserver();
        // Same size tracking as on the four-button page: the size follows each measure, and both
        // stay 0 before the first draw.
        vto.addOnPreDrawListener(preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onPreDraw() {
                height = btnBedLight.getMeasuredHeight();
                width = btnBedLight.getMeasuredWidth();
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
        btnBedLight.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ButtonListener listenr=new ButtonListener();
        btnBedLight.setOnTouchListener(listenr);

        mainActivity = (MainActivity) getActivity();
    }

    class ButtonListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            boolean isFeedBack = app.isFeedBack();

            // During discovery every action is ignored, release included, so no toggle is sent and
            // the button image is not reset then.
            if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscoverying){
                //正在查询，不能发指令
            } else {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    //自动连接蓝牙
                    mainActivity.autoConnectedBluetooth();
                }

                //如果已连接或事件是UP时
                if ((mainActivity.ismConnected() && mainActivity.isInit()) || event.getAction() == MotionEvent.ACTION_UP) {
                    switch (v.getId()) {
                        case R.id.bedLight:
                            // A release anywhere toggles, including after the finger slid off the
                            // button.
                            if (event.getAction() == MotionEvent.ACTION_UP)//當放開時
                            {
                                btnBedLight.setImageResource(R.drawable.btn_bed_light_on);
                                if (isLightOn) {
                                    // The hex strings give 0x31000000 (822083584) for off and
                                    // 0x31000001 (822083585) for on; the two differ only in the
                                    // lowest bit.
                                    mainActivity.sendSingleMessage(Long.parseLong("31000000", 16));
                                    isLightOn = false;
                                    bgImgView.setImageResource(R.drawable.img_lampcolor1_view);
                                } else {
                                    mainActivity.sendSingleMessage(Long.parseLong("31000001", 16));
                                    isLightOn = true;
                                    bgImgView.setImageResource(R.drawable.img_lampcolor5_view);
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_DOWN)//當按下時
                            {
                                if (isFeedBack) {
                                    mainActivity.vibrate();
                                }
                                btnBedLight.setImageResource(R.drawable.btn_bed_light_off);
                            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                // 告訴組件的父視圖, 不要攔截觸摸事件
                                mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                                //reset button image when finger moves out
                                if (event.getX() > width || event.getY() > height
                                        || event.getX() < 0 || event.getY() < 0) {
                                    // Only the image is reset; nothing is sent while the finger is
                                    // down, so there is no motion to stop.
                                    btnBedLight.setImageResource(R.drawable.btn_bed_light_on);
                                }
                            }
                            break;
                    }
                }
            }
            // Consumes every event so the whole gesture stays with this listener.
            return true;
        }
    }

}
