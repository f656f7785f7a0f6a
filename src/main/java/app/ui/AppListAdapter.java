/*
 * Shows a list of App records in a RecyclerView, one inflated list_item row per entry, with the
 * package's installed icon, name, size and package name. The apps list starts empty and is
 * replaced through its public field. getItemCount and onBindViewHolder both read that field, and
 * the adapter itself never notifies the RecyclerView of changes. Each bind attaches a fresh
 * AppClickListener that hands the row's App and holder back to the listener given at construction.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.App;

import com.fentavik.apkx.R;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Adapter binding a list of {@link App} to a {@link RecyclerView}.
 */
public final class AppListAdapter extends RecyclerView.Adapter {
    public final Context context;

    /**
     * Positions passed to onBindViewHolder index into this list, so a position past its end
     * throws.
     */
    public List<App> apps;
    public final OnItemClickListener listener;
    public final LayoutInflater inflater;


    @Override
    @SuppressWarnings("unchecked")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View itemView =
                inflater.inflate(R.layout.list_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
        return new AppViewHolder(itemView);
    }

    @SuppressWarnings({"ConstantConditions", "unchecked"})
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int index) {
        // The cast holds because onCreateViewHolder creates only AppViewHolder instances.
        AppViewHolder viewHolder = (AppViewHolder) holder;
        Intrinsics.checkNotNullParameter(viewHolder, "holder");
        App current = apps.get(index);

        Drawable appIcon;
        try {
            // If the package was uninstalled after the list was built, this throws
            // NameNotFoundException and the row shows the default icon.
            appIcon = packageManager.getApplicationIcon(current.pkg);
        } catch (PackageManager.NameNotFoundException e) {
            appIcon = packageManager.getDefaultActivityIcon();
        }
        Intrinsics.checkNotNullExpressionValue(appIcon, "pm.getApplicationIcon(current.pkg)");
        viewHolder.icon.setImageDrawable(appIcon);
        viewHolder.nameView.setText(current.name);
        viewHolder.sizeView.setText(current.size);
        viewHolder.pkgView.setText(current.pkg);
        // A new listener is set on each bind, so a recycled row's click reports the App bound most
        // recently, not the one it first showed.
        viewHolder.itemView.setOnClickListener(new AppClickListener(this, current, viewHolder));
    }

    @Override
    public int getItemCount() {
        // This is zero until apps is replaced, so a new adapter shows no rows.
        return this.apps.size();
    }

    /**
     * View to display individual {@link App} pojo
     */
    public static final class AppViewHolder extends RecyclerView.ViewHolder {

        public final ImageView icon;
        public final TextView nameView;
        public final TextView sizeView;
        public final TextView pkgView;

        /**
         * The four views are looked up once per row, so binding does not search the layout again.
         * Each id must exist in list_item, or the null check throws.
         */
        public AppViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View view = itemView.findViewById(R.id.imageView);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.imageView)");
            this.icon = (ImageView) view;
            view = itemView.findViewById(R.id.appName);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.appName)");
            this.nameView = (TextView) view;
            view = itemView.findViewById(R.id.appSize);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.appSize)");
            this.sizeView = (TextView) view;
            view = itemView.findViewById(R.id.appPkg);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.appPkg)");
            this.pkgView = (TextView) view;
        }
    }

    /**
     * Interface to dispatch {@link RecyclerView} item click events
     */
    public interface OnItemClickListener {
        void onItemClick(App item, AppListAdapter.AppViewHolder holder);
    }

    /**
     * Primary constructor
     * @param context context to use for accessing package manager, layout inflation
     * @param listener to read and handle item click callbacks
     */
    public AppListAdapter(Context context,
                          OnItemClickListener listener) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.context = context;
        this.listener = listener;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        Intrinsics.checkNotNullExpressionValue(layoutInflater, "LayoutInflater.from(context)");
        this.inflater = layoutInflater;
        this.apps = CollectionsKt.emptyList();
        // Fetched once and reused for every icon lookup in onBindViewHolder.
        this.packageManager = context.getPackageManager();
    }

    public final PackageManager packageManager;

}
