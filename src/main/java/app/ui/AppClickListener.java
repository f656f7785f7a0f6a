/*
 * Forwards a click on a list row to the adapter's item listener, passing the App and holder
 * captured when the row was bound; the clicked View itself is unused.
 */
package app.ui;

import android.view.View;

import app.db.App;

public final class AppClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View it) {
        adapter.listener.onItemClick(app, holder);
    }

    public final AppListAdapter adapter;
    public final App app;
    public final AppListAdapter.AppViewHolder holder;



    public AppClickListener(AppListAdapter adapter,
             App app, AppListAdapter.AppViewHolder holder){
        super();
        this.adapter=adapter;
        this.app=app;
        this.holder=holder;
    }
}
