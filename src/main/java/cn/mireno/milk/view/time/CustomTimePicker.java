/*
 * Time picker that switches to 24-hour display on every API level. On API level 10 and below it
 * also restyles its first two columns with the same fixed pixel sizes and drawables that
 * CustomDatePicker uses.
 */
package cn.mireno.milk.view.time;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import cn.mireno.milk.R;

public class CustomTimePicker extends TimePicker {
	 
    public CustomTimePicker (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        changeTimePickerButtons();
    }
     
    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeTimePickerButtons();
    }
     
    public CustomTimePicker(Context context){
        super(context);
        changeTimePickerButtons();
    }
    
   
    public void changeTimePickerButtons(){
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        super.setLayoutParams(lp);
        // Set before the restyling, so the picker shows hours 0 to 23, matching the HH:mm text
        // built by CustomDateTimeDialog.
        setIs24HourView(true);
        // This cast runs on every API level, so the picker's first child must be a LinearLayout.
        LinearLayout parent = (LinearLayout)super.getChildAt(0);
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) { 
            // Only two children are visited, where CustomDatePicker visits three; any child that
            // is not a LinearLayout is skipped. Within a column the children must be ImageButton,
            // EditText, ImageButton in that order, or the casts throw.
            for(int i=0;i<2;i++){
                if( parent.getChildAt(i) instanceof LinearLayout ){
                	LinearLayout ll = ((LinearLayout)parent.getChildAt(i));
                    ll.getLayoutParams().height=192;
                    ll.getLayoutParams().width=100;
                    ImageButton up = (ImageButton)ll.getChildAt(0);
                    up.getLayoutParams().height=64;
                    up.getLayoutParams().width = 84;
                    up.setBackgroundResource(R.drawable.picker_up);
                    // 87 by 64 pixels with -3 margins on each side; three 64-pixel rows fill the
                    // 192-pixel column.
                    LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(87,64);
                    lp2.setMargins(-3, 0, -3, 0);
                    EditText timeEt = (EditText)ll.getChildAt(1);
                    timeEt.setLayoutParams(lp2);
                    timeEt.setFocusable(false);
                    timeEt.setFocusableInTouchMode(false);
                    timeEt.setTextSize(20);
                    timeEt.setBackgroundColor(getResources().getColor(R.color.timeValue));
                    ImageButton down = (ImageButton)ll.getChildAt(2);
                    down.getLayoutParams().height=64;
                    down.getLayoutParams().width = 84;
                    down.setBackgroundResource(R.drawable.picker_down);
               }
            }
        }
    }
}
