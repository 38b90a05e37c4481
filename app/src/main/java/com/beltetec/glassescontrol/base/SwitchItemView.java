/*
 * A row with a title, a description and an on/off image that toggles on tap and reports its new
 * state together with its key. XML attributes set the initial title, description and checked
 * state. setChecked changes the state without a callback. A tap flips the state, redraws the image
 * and then calls the listener.
 */
package com.beltetec.glassescontrol.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltetec.glassescontrol.R;

public class SwitchItemView extends RelativeLayout {
    private TextView tvTitle;
    private TextView tvDesc;
    private ImageView ivSwitch;
    private boolean isChecked;
    /**
     * Passed back unchanged in every callback; it is null until setSpKey is called.
     */
    private String spKey;
    private OnSwitchClickListener mListener;
    private boolean iconSwitch;

    public interface OnSwitchClickListener {
        void onSwitchClick(String key, boolean isChecked);
    }

    public SwitchItemView(Context context) {
        this(context, null);
    }

    public SwitchItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Attaches the layout to this view, so the lookups below find the title, the description
        // and the switch image.
        LayoutInflater.from(getContext()).inflate(R.layout.switch_item_view, this, true);

        tvTitle = findViewById(R.id.tv_switch_title);
        tvDesc = findViewById(R.id.tv_switch_desc);
        ivSwitch = findViewById(R.id.iv_switch);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.SwitchItemView);
        tvTitle.setText(ta.getString(R.styleable.SwitchItemView_switch_title));
        tvDesc.setText(ta.getString(R.styleable.SwitchItemView_switch_desc));
        // The switch_icon attribute is read as a boolean and sets the initial checked state, which
        // defaults to off.
        isChecked = ta.getBoolean(R.styleable.SwitchItemView_switch_icon, false);
        ta.recycle();
        updateSwitchImage();
        setupClickListeners();
    }


    private void setupClickListeners() {
        View.OnClickListener clickListener = v -> {
            // With no listener set, a tap leaves the state and the image unchanged, so the row
            // stays inert until setOnSwitchClickListener is called.
            if (mListener != null) {
                isChecked = !isChecked;
                updateSwitchImage();
                // The listener gets the value after the flip: a tap on an off switch reports true.
                mListener.onSwitchClick(spKey, isChecked);
            }
        };
        this.setOnClickListener(clickListener);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setTitle(int resId) {
        tvTitle.setText(resId);
    }

    public void setDesc(String desc) {
        tvDesc.setText(desc);
    }

    public void setDesc(int resId) {
        tvDesc.setText(resId);
    }

    /**
     * Unlike a tap, this never calls the listener, so code can sync the state without causing a
     * callback.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
        updateSwitchImage();
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setSpKey(String spKey) {
        this.spKey = spKey;
    }

    public String getSpKey() {
        return spKey;
    }

    private void updateSwitchImage() {
        if (isChecked) {
            ivSwitch.setImageResource(R.drawable.switch_on);
        } else {
            ivSwitch.setImageResource(R.drawable.switch_off);
        }
    }

    public void setOnSwitchClickListener(OnSwitchClickListener listener) {
        mListener = listener;
    }
}
