/*
 * Shows the launchable apps in a RecyclerView built from fragment_select_app, with one
 * item_app_info row per app. A tap calls onAppClick, which reports the app to the listener, if one
 * is set, and then pops the top back stack entry. The picker must therefore be opened as its own
 * back stack transaction for that pop to close it.
 */
package com.beltetec.glassescontrol.other_3d_app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltetec.glassescontrol.R;

import java.util.List;

/**
 * The picker of the MR app: lists the launchable apps; a tap hands the app to the listener and
 * closes the picker.
 */
public class SelectAppFragment extends Fragment {
    private OnAppItemClickListener mListener;

    public interface OnAppItemClickListener {
        void onAppItemClick(PackageInfo packageInfo);
    }

    public void setOnAppItemClickListener(OnAppItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_app, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.rv_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list is fetched from the package manager, on the main thread, every time the view is
        // created.
        recyclerView.setAdapter(new AppAdapter(MRAppHelper.getLaunchableApps(requireContext())));
        return view;
    }

    private void onAppClick(PackageInfo packageInfo) {
        if (mListener != null) {
            mListener.onAppItemClick(packageInfo);
        }
        // The pop runs even when no listener is set, so a tap always closes the picker.
        getParentFragmentManager().popBackStack();
    }

    private class AppAdapter extends RecyclerView.Adapter<AppHolder> {
        private final List<PackageInfo> mApps;

        AppAdapter(List<PackageInfo> apps) {
            mApps = apps;
        }

        @NonNull
        @Override
        public AppHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AppHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_app_info, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull AppHolder holder, int position) {
            PackageInfo app = mApps.get(position);
            PackageManager pm = holder.itemView.getContext().getPackageManager();
            // Icon and label are loaded from the package manager at bind time, so a row that
            // scrolls back into view loads them again.
            holder.icon.setImageDrawable(app.applicationInfo.loadIcon(pm));
            holder.name.setText(app.applicationInfo.loadLabel(pm));
            holder.pkgName.setText(app.packageName);
            // The click listener is replaced on every bind, so a recycled row reports the app it
            // currently shows.
            holder.itemView.setOnClickListener(v -> onAppClick(app));
        }

        @Override
        public int getItemCount() {
            return mApps.size();
        }
    }

    /**
     * Holds the three views of one row so that binding does not search the layout again.
     */
    private static class AppHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView pkgName;

        AppHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            name = itemView.findViewById(R.id.tv_name);
            pkgName = itemView.findViewById(R.id.tv_pkg_name);
        }
    }
}
