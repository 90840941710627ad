/*
 * Shows one date and/or time picking dialog, keeps its text preview in step with the pickers, and
 * copies the chosen text into a caller's TextView on confirm. createDailog builds the dialog and
 * stores it, its pickers, the preview view and the mode in static fields. The picker listeners
 * call setTimeTitle, which reads those fields, and the dismiss listener clears them so the next
 * createDailog builds a fresh dialog. The mode must be stored before getInitTime runs, because
 * parsing follows it.
 */
package cn.mireno.milk.view.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.minovel.lib.utils.StringUtil;
import cn.mireno.milk.R;

import java.util.Calendar;

public class CustomDateTimeDialog extends Dialog {

	private  static AlertDialog customAlterDialog = null;
	private  static CustomDatePicker customDatePicker = null;
	private  static CustomTimePicker customTimePicker = null;
	private static TextView timeTv = null;
	private Context context = null;
	
	/**
	 * Mode shared by parsing and formatting: 1 is date only, 2 is 24-hour time only, 3 is both.
	 */
	private static int mType = 1;
	
	public CustomDateTimeDialog(Context context) {
		super(context);
		this.context = context;
	}

	public CustomDateTimeDialog(Context context, int theme) {
		super(context, theme);
	}
	
	static DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {
		
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			setTimeTitle();
		}
	};
	
	static TimePicker.OnTimeChangedListener timeListener = new TimePicker.OnTimeChangedListener() {	
		
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			setTimeTitle();
		}
	};
	/**
	 * 
	 * @param context
	 * @param onDailogListener 确定取消监听接口
	 * @param initTime 初始化时间 yyyy-MM-dd、HH:mm 或 yyyy-MM-dd HH:mm
	 * @param type 日期类型 1为年月日，2为24时分，3为年月日时分
	 */
	public static void createDailog(Context context ,final cn.mireno.milk.view.OnDailogListener onDailogListener,
			 String initTime ,int type ,final TextView textView) {
		// A call while a dialog is still showing skips the build below, so it only changes this
		// mode, which setTimeTitle then uses for the open dialog.
		mType = type;
		// Starts at the current time; getInitTime overwrites the fields it parses.
		Calendar calendar = Calendar.getInstance();
		getInitTime(initTime ,calendar);
		if (customAlterDialog == null || !customAlterDialog.isShowing()) {
			customAlterDialog = new AlertDialog.Builder(context).create();
			customAlterDialog.show();
			Window window = customAlterDialog.getWindow();
			// The layout is set after show(), once the AlertDialog has installed its own content,
			// so the custom layout replaces it.
			window.setContentView(R.layout.custom_datetime);
			timeTv = (TextView)window.findViewById(R.id.timeTv);
			Button lBtn = (Button)window.findViewById(R.id.cancelBtn);
			Button rBtn = (Button)window.findViewById(R.id.okBtn);
			
			customDatePicker = (CustomDatePicker)window.findViewById(R.id.datepicker);
			customTimePicker = (CustomTimePicker)window.findViewById(R.id.timepicker);
			// Passing dateListener through init makes each date change rebuild the preview text.
			customDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), dateListener);
			customTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			customTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			customTimePicker.setOnTimeChangedListener(timeListener);
			
			// The initial preview is padded by hand: MONTH 8 becomes 9 and is written "09", and
			// hour 7 with minute 5 becomes "07:05". A type other than 1 to 3 sets no text and
			// leaves both pickers as the layout declares them.
			if (type == 1) {
				String initDateTime = new StringBuilder()
				.append(calendar.get(Calendar.YEAR)).append("-")
				.append(calendar.get(Calendar.MONTH)+ 1 > 9 ? calendar.get(Calendar.MONTH)+ 1 : "0"+ (calendar.get(Calendar.MONTH)+ 1))
				.append("-")
				.append((calendar.get(Calendar.DAY_OF_MONTH) > 9 ? calendar.get(Calendar.DAY_OF_MONTH) : "0" + calendar.get(Calendar.DAY_OF_MONTH))).toString();
				timeTv.setText(initDateTime);
				customDatePicker.setVisibility(View.VISIBLE);
				customTimePicker.setVisibility(View.GONE);
			}else if(type == 2){
				String initTimeDay = new StringBuilder()
				.append(calendar.get(Calendar.HOUR_OF_DAY) > 9 ? calendar.get(Calendar.HOUR_OF_DAY) : "0" + calendar.get(Calendar.HOUR_OF_DAY))
				.append(":")
				.append(calendar.get(Calendar.MINUTE) > 9 ? calendar.get(Calendar.MINUTE) : "0" + calendar.get(Calendar.MINUTE)).toString();
				timeTv.setText(initTimeDay);
				customDatePicker.setVisibility(View.GONE);
				customTimePicker.setVisibility(View.VISIBLE);

			}else if (type == 3) {
				String initDateTime = new StringBuilder()
				.append(calendar.get(Calendar.YEAR)).append("-")
				.append(calendar.get(Calendar.MONTH)+ 1 > 9 ? calendar.get(Calendar.MONTH)+ 1 : "0"+ (calendar.get(Calendar.MONTH)+ 1))
				.append("-")
				.append((calendar.get(Calendar.DAY_OF_MONTH) > 9 ? calendar.get(Calendar.DAY_OF_MONTH) : "0" + calendar.get(Calendar.DAY_OF_MONTH))).append(" ")
				.append(calendar.get(Calendar.HOUR_OF_DAY) > 9 ? calendar.get(Calendar.HOUR_OF_DAY) : "0" + calendar.get(Calendar.HOUR_OF_DAY))
				.append(":")
				.append(calendar.get(Calendar.MINUTE) > 9 ? calendar.get(Calendar.MINUTE) : "0" + calendar.get(Calendar.MINUTE)).toString();
				timeTv.setText(initDateTime);
				customDatePicker.setVisibility(View.VISIBLE);
				customTimePicker.setVisibility(View.VISIBLE);
			}
			lBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onDailogListener.onNegativeButton();
					customAlterDialog.dismiss();
				}
			});
			rBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The confirmed text is taken from the preview, not read back from the
					// pickers.
					textView.setText(timeTv.getText());
					onDailogListener.onPositiveButton();
					customAlterDialog.dismiss();
				}
			});
			customAlterDialog.setCancelable(true);
			customAlterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Clearing the statics lets the next createDailog build a new dialog.
					customAlterDialog = null;
					customDatePicker = null;
					customTimePicker = null;
					timeTv = null;
				}
			});
		}

	}
	
	/**
	 * Reformats the preview from the static pickers with %02d padding, so month index 0 prints as
	 * 01. Mode values other than 1 to 3 leave the text unchanged.
	 */
	public static void setTimeTitle(){
		StringBuffer sb = new StringBuffer();
		if(1 == mType){
			sb.append(String.format("%d-%02d-%02d", 
					customDatePicker.getYear(), (customDatePicker.getMonth() + 1),customDatePicker.getDayOfMonth()));
			timeTv.setText(sb.toString());
		}else if(2 == mType){
			sb.append(String.format("%02d:%02d", 
					customTimePicker.getCurrentHour(), customTimePicker.getCurrentMinute()));
			timeTv.setText(sb.toString());
		}else if (3 == mType) {
			sb.append(String.format("%d-%02d-%02d", 
					customDatePicker.getYear(), (customDatePicker.getMonth() + 1),customDatePicker.getDayOfMonth()));
			sb.append(" ");
			sb.append(String.format("%02d:%02d", 
					customTimePicker.getCurrentHour(), customTimePicker.getCurrentMinute()));
			timeTv.setText(sb.toString());
		}
	}

	/**
	 * Parses initTime into calendar according to mType. Input must match yyyy-MM-dd for mode 1,
	 * HH:mm for mode 2, and yyyy-MM-dd HH:mm for any other mode. Otherwise valueOf throws
	 * NumberFormatException, or a missing part throws ArrayIndexOutOfBoundsException.
	 */
	static void getInitTime(String initTime ,Calendar calendar) {
		if (!StringUtil.isNullOrEmpty(initTime)) {
			if (mType == 1) {
				String[] date = initTime.split("-");
				int year = Integer.valueOf(date[0]);
				// Text months are 1-based and Calendar months 0-based: "09" parses to 9 and is
				// stored as 8.
				int month = Integer.valueOf(date[1]) - 1;
				int day = Integer.valueOf(date[2]);
				calendar.set(year, month, day);
			} else if (mType == 2) {
				String[] time = initTime.split(":");
				int hourOfDay = Integer.valueOf(time[0]);
				int minute = Integer.valueOf(time[1]);
				// Year, month and day are set to 0; only hour and minute matter to mode 2, e.g.
				// "08:30" gives hour 8, minute 30.
				calendar.set(0, 0, 0, hourOfDay, minute);
			} else {
				// Any mode other than 1 or 2 expects a date and a time separated by a single
				// space.
				String[] allTime = initTime.split(" ");
				String[] date = allTime[0].split("-");
				String[] time = allTime[1].split(":");
				int year = Integer.valueOf(date[0]);
				int month = Integer.valueOf(date[1]) - 1;
				int day = Integer.valueOf(date[2]);
				int hourOfDay = Integer.valueOf(time[0]);
				int minute = Integer.valueOf(time[1]);
				calendar.set(year, month, day, hourOfDay, minute);
			}
		}
	}
}
