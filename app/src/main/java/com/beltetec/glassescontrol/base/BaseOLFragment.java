/*
 * Builds a settings page entirely in code. onCreateView makes a white scroll view holding one
 * vertical list, adds a title bar named after the concrete subclass, and then calls the subclass's
 * initData, which fills the list through addSwitch and addLine. openFragment places the page over
 * the activity's content.
 */
package com.beltetec.glassescontrol.base;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.beltetec.glassescontrol.R;

/**
 * A page of options built in code: a title bar, then the rows that initData adds.
 */
public abstract class BaseOLFragment extends Fragment {
    private LinearLayout mList;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView root = new ScrollView(getContext());
        root.setBackgroundColor(Color.WHITE);
        // the page covers the one below it, so touches must not fall through
        root.setClickable(true);
        // mList must exist before addTitleBar and initData run, because every add method appends
        // to it; calling one of them before onCreateView throws a NullPointerException.
        mList = new LinearLayout(getContext());
        mList.setOrientation(LinearLayout.VERTICAL);
        root.addView(mList);
        addTitleBar(getClass().getSimpleName());
        initData();
        return root;
    }

    public abstract void initData();

    public void addTitleBar(String name) {
        TextView title = newText(name, 20);
        title.setTextColor(getResources().getColor(R.color.black, null));
        mList.addView(title);
        addLine();
    }

    public void addSwitch(String text, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        Switch row = new Switch(getContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Padding goes through dp, so at density 2.75 a 16 dp side becomes (int)(16*2.75) = 44
        // pixels.
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        row.setChecked(checked);
        row.setOnCheckedChangeListener(listener);
        mList.addView(row);
    }

    public void addLine() {
        View line = new View(getContext());
        line.setBackgroundColor(Color.LTGRAY);
        // The divider is one physical pixel tall, not 1 dp.
        mList.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    public void openFragment(FragmentActivity activity) {
        // add, rather than replace, leaves the page below in place, and addToBackStack lets Back
        // remove this page again.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, this)
                .addToBackStack(null)
                .commit();
    }

    private TextView newText(String text, int sp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setPadding(dp(16), dp(16), dp(16), dp(16));
        return view;
    }

    private int dp(int value) {
        // The cast truncates, so 1 dp at density 1.5 becomes 1 pixel.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
