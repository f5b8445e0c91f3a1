/*
 * Controls a bed's massage from one screen: three buttons start the massage, step a
 * 10/20/30-minute timer and stop it, while three seek bars set wave, head intensity and foot
 * intensity. Each action becomes a numeric command handed to MainActivity.sendSingleMessage, with
 * a seek bar's level folded into the command as progress divided by 10. Seek-bar progress is read
 * from the "enso_config" preferences when the view is built and written back when a drag ends.
 * Listeners are attached in onActivityCreated, after onCreateView has restored progress. The
 * button listener compares touches against bedStart's size, captured by a pre-draw listener.
 */
package com.tallerel.sfmc2bedsence.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.tallerel.sfmc2bedsence.R;
import com.tallerel.sfmc2bedsence.activity.MainActivity;
import com.tallerel.sfmc2bedsence.util.App;

public class BedMassageFragment extends Fragment {

	public static final String TAG = BedMassageFragment.class.getSimpleName();

	private ImageButton bedStart;
	private ImageButton bedStop;
	private ImageButton bedTimer;
	private ImageView img10min;
	private ImageView img20min;
	private ImageView img30min;
	private ImageView bgImgView;
	private SeekBar waveSeekBar;
	private SeekBar headIntensitySeekBar;
	private SeekBar footIntensitySeekBar;
	/**
	 * Measured size of bedStart, refreshed before every draw; the move checks of all three buttons
	 * compare touch coordinates against it.
	 */
	private int height = 0;
	private int width = 0;
	private ViewTreeObserver.OnPreDrawListener preDrawListener;
	/**
	 * Timer step: 0 means no timer chosen; taps cycle 1 (10 min), 2 (20 min), 3 (30 min), then
	 * back to 1, and stop resets it to 0.
	 */
	private int masTimeStatus;
	private MainActivity mainActivity;
	/**
	 * Application object, read on each touch for the vibration-feedback setting.
	 */
	App app;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.bed_massage, container, false);
		
		//绑定组件
		bedStart = (ImageButton) view.findViewById(R.id.bedStart);
		bedTimer = (ImageButton) view.findViewById(R.id.bedTimer);
		bedStop = (ImageButton) view.findViewById(R.id.bedStop);
		img10min = (ImageView) view.findViewById(R.id.img10min);
		img20min = (ImageView) view.findViewById(R.id.img20min);
		img30min = (ImageView) view.findViewById(R.id.img30min);
		bgImgView = (ImageView) view.findViewById(R.id.bgImgView);
		//加载背景图片
		bgImgView.setImageResource(R.drawable.bg_img_view);
		waveSeekBar = (SeekBar) view.findViewById(R.id.waveSeekBar);
		headIntensitySeekBar = (SeekBar) view.findViewById(R.id.headIntensitySeekBar);
		footIntensitySeekBar = (SeekBar) view.findViewById(R.id.footIntensitySeekBar);
		
		// The cast requires the host to be MainActivity; both listeners reuse this reference for
		// sending commands and for preferences.
		mainActivity = (MainActivity)this.getActivity();
		//加载保存的数据
		SharedPreferences pres = mainActivity.getSharedPreferences("enso_config", Context.MODE_PRIVATE);
		//如果拿不到值  则用默认值 10
		int progress = pres.getInt("wave", 10);
		// No seek-bar listener is attached yet, so restoring progress here sends no command.
		waveSeekBar.setProgress(progress);
		progress = pres.getInt("headIntensity", 10);
		headIntensitySeekBar.setProgress(progress);
		progress = pres.getInt("footIntensity", 10);
		footIntensitySeekBar.setProgress(progress);

		app = (App)getActivity().getApplication();
		ViewTreeObserver vto = bedStart.getViewTreeObserver();
		// The reference is kept so onDestroyView can remove this listener; returning true lets
		// each draw proceed.
		vto.addOnPreDrawListener(preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				height = bedStart.getMeasuredHeight();
				width = bedStart.getMeasuredWidth();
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
		bedStart.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// One listener instance serves all three buttons and dispatches on view id; the seek bars
		// share one listener the same way.
		ButtonListener listenr = new ButtonListener();
		bedStart.setOnTouchListener(listenr);
		bedTimer.setOnTouchListener(listenr);
		bedStop.setOnTouchListener(listenr);
		SeekBarChangeListener seekBarChangeListener = new SeekBarChangeListener();
		waveSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		headIntensitySeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		footIntensitySeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
	}
	
	class ButtonListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			//获取当前震动的状态
			boolean isFeedBack = app.isFeedBack();
			//如果当前蓝牙正在联接时  则不再响应蓝牙按钮事件
			if(mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscoverying) {
				// Returning true consumes the event, so during discovery the buttons neither
				// change image nor send anything.
				return true;
			}
			
			//判断 如果点下按钮时，如果当前蓝牙未连接  则进行连接操作
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				// A connection attempt happens on every press, before the state check below; since
				// && binds tighter than ||, the switch runs when connected and initialised, or for
				// any ACTION_UP whatever the connection state.
				mainActivity.autoConnectedBluetooth();
			}
			//如果蓝牙设备已经连接成功 并且初始化成功后  才会进行按钮点击操作
			if(mainActivity.ismConnected()&&mainActivity.isInit() || event.getAction() == MotionEvent.ACTION_UP) {
				//分别处理的按钮点击的不同
				switch (v.getId()) {
					case R.id.bedStart:
						//点击松开
						if(event.getAction() == MotionEvent.ACTION_UP) {
							//波形控制
							int progress = waveSeekBar.getProgress();
							// The level is progress / 10, so progress 35 gives num 3 and command
							// 0x10000021 + 3 - 1 = 0x10000023; the hex-string round trip yields
							// the same value as a long. Head and foot use bases 0x10000011 and
							// 0x11000011 the same way.
							int num = progress / 10;
							mainActivity.sendSingleMessage(Long.parseLong(Integer.toHexString(0x10000021+num-1), 16));
							
							//头力度
							num = headIntensitySeekBar.getProgress();
							num = num / 10;
							mainActivity.sendSingleMessage(Long.parseLong(Integer.toHexString(0x10000011+num-1), 16));
							
							//腿力度
							num = footIntensitySeekBar.getProgress();
							num = num / 10;
							mainActivity.sendSingleMessage(Long.parseLong(Integer.toHexString(0x11000011+num-1), 16));
							
							//按钮长亮
							bedStart.setImageResource(R.drawable.btn_start_on);

						} else if(event.getAction() == MotionEvent.ACTION_DOWN) {
							
							//判断是否震动
							if(isFeedBack) {
								mainActivity.vibrate();
							}
							
							//按钮变暗
							bedStart.setImageResource(R.drawable.btn_start_off);
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
							//如果界面滑动就到下一页了  则获取不到ACTION_UP回调  手动把按钮恢复
							mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
							//偏离button高  则恢复
							if(event.getX()>width||event.getY()>height||event.getX()<0||event.getY()<0) {
								// Coordinates are relative to the touched button, so a point
								// outside 0..width by 0..height means the finger left it, and the
								// _on image is restored.
								bedStart.setImageResource(R.drawable.btn_start_on);
							}
						}
						break;
					case R.id.bedTimer:
						if(event.getAction() == MotionEvent.ACTION_UP) {
							
							//循环显示按钮
							switch (masTimeStatus) {
							case 0:
								// Each step shows the newly chosen duration with its _off image
								// and puts the previous one back to _on.
								masTimeStatus = 1;
								img10min.setImageResource(R.drawable.img_10min_off);
								//按摩10分钟
								mainActivity.sendSingleMessage(Long.parseLong("10000030", 16));
								break;
							case 1:
								masTimeStatus = 2;
								img10min.setImageResource(R.drawable.img_10min_on);
								img20min.setImageResource(R.drawable.img_20min_off);
								//按摩20分钟
								mainActivity.sendSingleMessage(Long.parseLong("10000031", 16));
								break;
							case 2:
								masTimeStatus = 3;
								img20min.setImageResource(R.drawable.img_20min_on);
								img30min.setImageResource(R.drawable.img_30min_off);
								//按摩30分钟
								mainActivity.sendSingleMessage(Long.parseLong("10000032", 16));
								break;
							case 3:
								// From 30 minutes the cycle wraps to 10 minutes, not back to the
								// idle state 0.
								masTimeStatus = 1;
								img30min.setImageResource(R.drawable.img_30min_on);
								img10min.setImageResource(R.drawable.img_10min_off);
								//按摩10分钟
								mainActivity.sendSingleMessage(Long.parseLong("10000030", 16));
								break;
							}
							
							// The timer button returns to its _on image after the tap, undoing the
							// _off image set on ACTION_DOWN.
							bedTimer.setImageResource(R.drawable.btn_timer_on);
						} else if(event.getAction() == MotionEvent.ACTION_DOWN) {
							if(isFeedBack) {
								mainActivity.vibrate();
							}
							bedTimer.setImageResource(R.drawable.btn_timer_off);
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
							//如果界面滑动就到下一页了  则获取不到ACTION_UP回调  手动把按钮恢复
							mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
							//偏离button高  则恢复
							if(event.getX()>width||event.getY()>height||event.getX()<0||event.getY()<0) {
								bedTimer.setImageResource(R.drawable.btn_timer_on);
							}
						}
						break;
					case R.id.bedStop:
						if(event.getAction() == MotionEvent.ACTION_UP) {
							//什么强度也没有
							mainActivity.sendSingleMessage(Long.parseLong("10000010", 16));
							//腿停止
							mainActivity.sendSingleMessage(Long.parseLong("11000010", 16));
							
							// Stop puts all three duration images back to _on, matching the idle
							// state.
							img10min.setImageResource(R.drawable.img_10min_on);
							img20min.setImageResource(R.drawable.img_20min_on);
							img30min.setImageResource(R.drawable.img_30min_on);
							
							// Resetting to 0 makes the next timer tap start again at 10 minutes.
							masTimeStatus = 0;
							
							bedStop.setImageResource(R.drawable.btn_stop_on);
						} else if(event.getAction() == MotionEvent.ACTION_DOWN) {
							if(isFeedBack) {
								mainActivity.vibrate();
							}
							bedStop.setImageResource(R.drawable.btn_stop_off);
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
							mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
							//偏离button高  则恢复
							if(event.getX()>width||event.getY()>height||event.getX()<0||event.getY()<0) {
								bedStop.setImageResource(R.drawable.btn_stop_on);
							}
						}
						break;
	
					default:
						break;
				}
			}
			// Every event is consumed, so each button receives the full down, move and up
			// sequence.
			return true;
		}

	}
	
	class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			//只在整十的进度上发送
			int num = progress / 10;
			// This fires for user drags and programmatic changes alike; only multiples of 10 are
			// sent here, so dragging from 25 to 42 sends at 30 and 40 only.
			switch (seekBar.getId()) {
				case R.id.waveSeekBar:
					if(progress % 10 == 0) {
						mainActivity.sendSingleMessage(Long.parseLong(Integer.toHexString(0x10000021+num-1), 16));
					}
					break;
				case R.id.headIntensitySeekBar:
					if(progress % 10 == 0) {
						mainActivity.sendSingleMessage(Long.parseLong(Integer.toHexString(0x10000011+num-1), 16));
					}
					break;
				case R.id.footIntensitySeekBar:
					if(progress % 10 == 0) {
						mainActivity.sendSingleMessage(Long.parseLong(Integer.toHexString(0x11000011+num-1), 16));
					}
					break;
	
				default:
					break;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			//整十的进度已在onProgressChanged中发送过
			if(seekBar.getProgress() % 10 == 0) {
				return;
			}
			// A drag that starts between multiples of 10 re-sends the current floored level, so
			// progress 47 sends level 4.
			int num = seekBar.getProgress() / 10;
			switch (seekBar.getId()) {
				case R.id.waveSeekBar:
					mainActivity.sendSingleMessage(Long.parseLong(Integer.toHexString(0x10000021+num-1), 16));
					break;
				case R.id.headIntensitySeekBar:
					mainActivity.sendSingleMessage(Long.parseLong(Integer.toHexString(0x10000011+num-1), 16));
					break;
				case R.id.footIntensitySeekBar:
					mainActivity.sendSingleMessage(Long.parseLong(Integer.toHexString(0x11000011+num-1), 16));
					break;
	
				default:
					break;
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			//停止滚动事件中 直接保存数据到sp
			int progress = seekBar.getProgress();
			int num = progress / 10;
			//加载保存的数据
			SharedPreferences pres = mainActivity.getSharedPreferences("enso_config", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pres.edit();
			switch (seekBar.getId()) {
				case R.id.waveSeekBar:
					// A stop between multiples of 10 sends the floored level, which
					// onProgressChanged skipped; the raw progress, not the level, is what gets
					// saved.
					if(progress % 10 != 0) {
						mainActivity.sendSingleMessage(Long.parseLong(Integer.toHexString(0x10000021+num-1), 16));
					}
					editor.putInt("wave", progress);
					break;
				case R.id.headIntensitySeekBar:
					if(progress % 10 != 0) {
						mainActivity.sendSingleMessage(Long.parseLong(Integer.toHexString(0x10000011+num-1), 16));
					}
					editor.putInt("headIntensity", progress);
					break;
				case R.id.footIntensitySeekBar:
					if(progress % 10 != 0) {
						mainActivity.sendSingleMessage(Long.parseLong(Integer.toHexString(0x11000011+num-1), 16));
					}
					editor.putInt("footIntensity", progress);
					break;
	
				default:
					break;
			}
			// commit writes synchronously, and onCreateView reads the saved values the next time
			// the view is built.
			editor.commit();
		}

	}
	
}
